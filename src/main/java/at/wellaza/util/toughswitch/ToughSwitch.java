package at.wellaza.util.toughswitch;

import at.wellaza.util.toughswitch.util.KnownHostsManager;
import at.wellaza.util.toughswitch.util.ServerKeyVerifierImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.future.ConnectFuture;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;

public class ToughSwitch {

    private final static Logger log = Logger.getLogger(ToughSwitch.class);

    private final static int MAX_RETRIES = 5;

    public final static int MAX_PORTS = 8;

    /**
     * The client builder
     */
    private final ToughSwitchBuilder builder;

    /**
     * The current state
     */
    protected State state = State.DISCONNECTED;

    private SshClient sshClient;

    private ClientSession sshSession;

    /**
     * Contructor
     */
    protected ToughSwitch(ToughSwitchBuilder builder) {
        super();
        this.builder = builder;

    }

    /**
     * Asks if we're already connected to the ToughSwitch
     *
     * @return true if connected, false otherwise
     */
    public Boolean isConnected() {
        return State.CONNECTED.equals(state);
    }

    /**
     * Create a connection to the ToughSwitch
     *
     * @return successful or not, indicated with a boolean value
     * @throws ToughSwitchException
     */
    @SuppressWarnings("deprecation")
    public boolean connect() throws ToughSwitchException {
        // The builder turns null into an empty host, so both checks are needed before any client
        // is started.
        if (builder.host == null || builder.host.isEmpty()) {
            throw new ToughSwitchException("Can't connect to invalid host");
        }

        log.debug("Connect");
        // A fresh client is created on every call, including reconnects from execute, and the
        // earlier one is stopped first.
        if (sshClient != null) {
            sshClient.stop();
        }
        sshClient = SshClient.setUpDefaultClient();
        // Server keys are checked against a known_hosts file under the user's home directory, in
        // the .toughswitch folder.
        KnownHostsManager knownHostsManager = new KnownHostsManager(new File(System.getProperty("user.home"), ".toughswitch/known_hosts"));
        ServerKeyVerifier serverKeyVerifier = new ServerKeyVerifierImpl(knownHostsManager);
        sshClient.setServerKeyVerifier(serverKeyVerifier);

        log.debug("Created client: " + sshClient.toString());
        sshClient.start();
        try {
            sshSession = connectWithRetries(sshClient, builder.user, builder.host, builder.port, MAX_RETRIES);

            // The builder starts the password as an empty string, so an empty password identity is
            // still added unless the field was set to null.
            if (builder.pass != null) {
                // Add password identity for session
                sshSession.addPasswordIdentity(builder.pass);
            }
            AuthFuture auth = sshSession.auth();
            // Wait for login
            auth.verify();

            log.debug("Connected");
            state = State.CONNECTED;
            return true;

        } catch (InterruptedException ex) {
            log.error("Error while connecting", ex);
            state = State.DISCONNECTED;
        } catch (Exception ex) {
            log.error("Error while connecting", ex);
            state = State.DISCONNECTED;
        }
        // Stopping the client also closes the session it opened.
        sshClient.stop();
        return false;
    }

    /**
     * @param client
     * @param user
     * @param host
     * @param port
     * @param retries
     * @return the connected session
     * @throws Exception
     * @throws InterruptedException
     */
    private static ClientSession connectWithRetries(SshClient client, String user, String host, int port, int retries) throws Exception,
                    InterruptedException {
        ClientSession session = null;
        int count = 0;
        // Loops until a session is obtained; a failed attempt waits two seconds and tries again,
        // giving up to retries + 1 attempts before the last exception is rethrown.
        do {
            ConnectFuture connectFuture = client.connect(user, host, port);
            connectFuture.await();
            try {
                session = connectFuture.getSession();
            } catch (Exception e) {
                // With retries 5, attempts 1 to 5 fail and retry, and the sixth failure is thrown.
                if (count++ < retries) {
                    Thread.sleep(2 * 1000);
                    log.info("Retrying connect (attempt " + count + ") ...");
                    continue;
                }
                throw e;
            }
        } while (session == null);
        return session;
    }

    /**
     * Close connection
     *
     * @return true if disconnected, false otherwise
     */
    public Boolean disconnect() {
        log.debug("Disconnect");
        if (isConnected()) {
            state = State.DISCONNECTED;

            sshSession.close(false);
            sshSession = null;
            sshClient.stop();
            sshClient = null;
            log.debug("Disconnected");
            return true;
        }
        return false;
    }

    /**
     * return the configuration
     *
     * @return the ToughSwitch configuration
     */
    public String getConfig() throws ToughSwitchException {
        return execute("getconfig");
    }

    /**
     * return the name of ToughSwitch
     *
     * @return the ToughSwitch hostname
     */
    public String getName() throws ToughSwitchException {
        return execute("uname -n");
    }

    /**
     * returns the MAC address of eth0
     *
     * @return the MAC address of eth0
     */
    public String getMAC() throws ToughSwitchException {
        return execute("cat /sys/class/net/eth0/address");
    }

    /**
     * Returns null when not connected, when reconnecting fails, or on any error; callers that
     * dereference the result must allow for that.
     */
    private String execute(String command) {

        if (state != State.CONNECTED) {
            return null;
        }

        // A session closed by the peer is rebuilt before the channel is opened; if reconnecting
        // fails the client is disconnected and null is returned.
        if (sshSession.isClosed() || sshSession.isClosing()) {
            try {
                if (!connect()) {
                    disconnect();
                    return null;
                }
            } catch (ToughSwitchException ex) {
                log.error("Error", ex);
            }
        }

        try (ChannelExec channel = sshSession.createExecChannel(command)) {
            // Create a stream for the out
            final ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            channel.setOut(outStream);
            channel.setErr(System.err);
            // Waits up to 11 seconds for the channel to open, then up to one minute for the
            // command to finish before reading output.
            channel.open().verify(11, TimeUnit.SECONDS);
            channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), TimeUnit.MINUTES.toMillis(1));
            String out = new String(outStream.toByteArray(), Constants.DEFAULT_CHARSET);
            // trim and remove traling \n if exists.
            return stripNewLines(out);

        } catch (Throwable ex) {
            log.error("Error", ex);
        }
        return null;
    }

    /**
     * Method to get the Port POE status
     *
     * @param portNumber
     * @return Object with POE status, null if POE status ist invalid
     * @throws ToughSwitchException
     */
    @SuppressWarnings("restriction")
    public PortPOEStatus getPortPOE(int portNumber) throws ToughSwitchException {

        PortPOEStatus portPOEStatus = null;
        if (isPortValid(portNumber)) {
            // Ports are numbered from 1 here but the device files from 0, so port 1 reads port_0.
            portPOEStatus = PortPOEStatus.getPortStatus(execute("cat /sys/devices/ubnt-poe/port_" + (portNumber - 1)));
        }

        return portPOEStatus;
    }

    /**
     * Set the POE status of the specified port (off, 24V or 48V).
     *
     * @param portNumber port the poe should be set on
     * @param newPortStatus off, 24V, 48V
     * @return true if the port has the requested status afterwards
     * @throws ToughSwitchException
     */
    public Boolean setPortPOE(int portNumber, PortPOEStatus newPortStatus) throws ToughSwitchException {

        Boolean success = false;
        if (isPortValid(portNumber) && newPortStatus != null) {

            PortPOEStatus status = getPortPOE(portNumber);
            // Returns null for an invalid or unreadable status, which never equals the new one.
            if (newPortStatus.equals(status)) {
                return true;
            }

            switch (newPortStatus) {
                case ON_24V:
                    // An empty output from the poe command is taken as success, and no output (null)
                    // as failure; the port is not read back afterwards. The poe command takes the
                    // 1-based port number as is.
                    success = "".equals(execute("poe " + portNumber + " 24"));
                    break;
                case ON_48V:
                    success = "".equals(execute("poe " + portNumber + " 48"));
                    break;
                case OFF:
                    success = "".equals(execute("poe " + portNumber + " 0"));
                    break;

                default:
                    break;
            }

        }
        return success;
    }

    public Boolean setPortsPOE(PortPOEStatus newPortStatus) throws ToughSwitchException {

        boolean error = false;
        // Every port is attempted even after one fails; the result is true only if all eight
        // succeed.
        for (int i = 1; i <= MAX_PORTS; i++) {
            if (!setPortPOE(i, newPortStatus)) {
                error = true;
            }
        }
        return !error;
    }

    public Boolean setPortsPOEOff() throws ToughSwitchException {
        return setPortsPOE(PortPOEStatus.OFF);
    }

    // Util methods
    /**
     * Strip unwanted new lines on connections
     *
     * @return cleaned content.
     */
    private String stripNewLines(String content) {
        String tempContent = content.trim();

        // Checks for the two literal characters backslash and n, not a newline; real newlines have
        // already been removed by trim.
        if (tempContent.endsWith("\\n")) {
            tempContent = tempContent.substring(0, tempContent.length() - 2);
        }
        return tempContent;
    }

    //Validators

    public Boolean isPortValid(int portNumber) {
        // Valid ports run from 1 to MAX_PORTS inclusive, so 1 to 8.
        if (portNumber < 1 || portNumber > MAX_PORTS) {
            return false;
        }
        return true;
    }
}
