/*
 * A stand-in for the switch: a small SSH server on 127.0.0.1 that answers the commands ToughSwitch
 * sends, each from its own state. It is not the device's software, and not part of the library.
 */
package at.wellaza.util.toughswitch.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.AbstractCommandSupport;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * <b>Class:</b> StandInSwitch
 * <p>
 * Stand-in switch with eight PoE ports, all Off at start, for the example and the tests.
 */
public class StandInSwitch {

    private static final Pattern READ_PORT = Pattern.compile("cat /sys/devices/ubnt-poe/port_([0-7])");

    private static final Pattern SET_PORT = Pattern.compile("poe ([1-8]) (0|24|48)");

    /** the SSH server */
    private final SshServer server = SshServer.setUpDefaultServer();

    /** host name */
    private final String name;

    /** MAC address of eth0 */
    private final String mac;

    /** PoE state of port_0 to port_7 */
    private final String[] ports = new String[8];

    /**
     * Constructor
     *
     * @param port port to listen on, 0 picks a free one
     * @param user user allowed to log in
     * @param password that user's password
     * @param hostKeyFile file keeping the host key, created when missing
     * @param name host name
     * @param mac MAC address of eth0
     */
    public StandInSwitch(int port, String user, String password, Path hostKeyFile, String name, String mac) {
        this.name = name;
        this.mac = mac;
        Arrays.fill(ports, "Off");
        server.setHost("127.0.0.1");
        server.setPort(port);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKeyFile));
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.setCommandFactory((channel, command) -> new AbstractCommandSupport(command, null) {
            @Override
            public void run() {
                String out = answer(getCommand());
                try {
                    OutputStream stream = out == null ? getErrorStream() : getOutputStream();
                    stream.write((out == null ? "unknown command: " + getCommand() + "\n" : out).getBytes(StandardCharsets.UTF_8));
                    stream.flush();
                    onExit(out == null ? 1 : 0);
                } catch (IOException ex) {
                    onExit(1, ex.toString());
                }
            }
        });
    }

    /**
     * Starts listening
     *
     * @return the port listened on
     * @throws IOException if the server can't start
     */
    public int start() throws IOException {
        server.start();
        return server.getPort();
    }

    /**
     * Stops listening
     *
     * @throws IOException if the server can't stop
     */
    public void stop() throws IOException {
        server.stop();
    }

    /**
     * Runs a command on the state
     *
     * @param command the command line
     * @return its output, null for an unknown command
     */
    private synchronized String answer(String command) {
        Matcher read = READ_PORT.matcher(command);
        Matcher set = SET_PORT.matcher(command);
        if ("uname -n".equals(command)) {
            return name + "\n";
        } else if ("cat /sys/class/net/eth0/address".equals(command)) {
            return mac + "\n";
        } else if (read.matches()) {
            return ports[Integer.parseInt(read.group(1))] + "\n";
        } else if (set.matches()) {
            ports[Integer.parseInt(set.group(1)) - 1] = "0".equals(set.group(2)) ? "Off" : set.group(2) + "V";
            return "";
        } else if ("getconfig".equals(command)) {
            StringBuilder config = new StringBuilder("hostname=" + name + "\n");
            for (int i = 0; i < ports.length; i++) {
                config.append("port.").append(i + 1).append(".poe=").append(ports[i]).append("\n");
            }
            return config.toString();
        }
        return null;
    }

    /**
     * Starts the stand-in until the process is ended
     *
     * @param args port, user, password, and optionally host name and MAC address
     * @throws Exception if it can't start
     */
    public static void main(String[] args) throws Exception {
        StandInSwitch standIn = new StandInSwitch(Integer.parseInt(args[0]), args[1], args[2], Paths.get("standin-hostkey.ser"),
                        args.length > 3 ? args[3] : "ToughSwitch", args.length > 4 ? args[4] : "02:00:00:00:00:01");
        System.out.println("Stand-in switch listening on 127.0.0.1:" + standIn.start());
        Thread.currentThread().join();
    }
}
