package at.wellaza.util.toughswitch.example;

import at.wellaza.util.toughswitch.PortPOEStatus;
import at.wellaza.util.toughswitch.ToughSwitch;
import at.wellaza.util.toughswitch.ToughSwitchBuilder;

/**
 * <b>Class:</b> Example
 * <p>
 * Connects to a switch, prints its name, MAC and configuration, sets one port's PoE and prints
 * every port's status.
 */
public class Example {

    /**
     * Runs the example
     *
     * @param args host, port, user, password, port number, PortPOEStatus name (OFF, ON_24V, ON_48V)
     * @throws Exception on a library error
     */
    public static void main(String[] args) throws Exception {
        // Integer.parseInt throws NumberFormatException on a port that is not a number, so a bad
        // second argument stops the run before any connection.
        ToughSwitch toughSwitch = new ToughSwitchBuilder(args[0], Integer.parseInt(args[1]))
                        .setUsername(args[2])
                        .setPassword(args[3])
                        .build();
        // connect reports failure by returning false, and exit code 1 lets a calling script tell
        // the run did nothing.
        if (!toughSwitch.connect()) {
            System.out.println("Can't connect to " + args[0] + ":" + args[1]);
            System.exit(1);
        }
        System.out.println("Name: " + toughSwitch.getName());
        System.out.println("MAC: " + toughSwitch.getMAC());
        System.out.println("Configuration:\n" + toughSwitch.getConfig());

        int port = Integer.parseInt(args[4]);
        // valueOf needs the exact constant name, such as ON_48V, not the switch's text "48V"; any
        // other text throws IllegalArgumentException.
        PortPOEStatus status = PortPOEStatus.valueOf(args[5]);
        System.out.println("Set port " + port + " to " + status + ": " + toughSwitch.setPortPOE(port, status));
        // Ports are numbered from 1 to MAX_PORTS inclusive.
        for (int i = 1; i <= ToughSwitch.MAX_PORTS; i++) {
            System.out.println("Port " + i + ": " + toughSwitch.getPortPOE(i));
        }
        toughSwitch.disconnect();
    }
}
