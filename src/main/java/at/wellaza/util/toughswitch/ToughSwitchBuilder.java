package at.wellaza.util.toughswitch;

/**
 * <b>Class:</b> ToughSwitchBuilder
 */
public class ToughSwitchBuilder {

    /** Default connection port */
    public static int DEFAULT_PORT = 22;

    /** connection hostname or IP address */
    protected String host = "";

    /** connection port, 22 as default */
    protected int port = DEFAULT_PORT;

    /** ToughSwitch username */
    protected String user = "";

    /** ToughSwitch password */
    protected String pass = "";

    /**
     * Constructor
     *
     */
    public ToughSwitchBuilder() {
        // A null host leaves the host field as the empty string, which connect rejects.
        this(null, DEFAULT_PORT);
    }

    /**
     * Constructor
     *
     * @param hostname or IP address
     */
    public ToughSwitchBuilder(String host) {
        this(host, DEFAULT_PORT);

    }

    /**
     * Constructor
     *
     * @param hostname or IP address
     * @param port, default is 22
     */
    public ToughSwitchBuilder(String host, int port) {
        // Host, user and password are trimmed, and null never overwrites a field, so a value once
        // set cannot be cleared back to null.
        if (host != null) {
            this.host = host.trim();
        }
        // The port is stored without a range check; 22 is used only when no port is given.
        this.port = port;

    }

    /**
     * Set host (hostname or IP address)
     *
     * @param host
     * @return builder
     */
    public ToughSwitchBuilder setHost(String host) {
        if (host != null) {
            this.host = host.trim();
        }
        return this;
    }

    /**
     * Set the port
     *
     * @param port
     * @return builder
     */
    public ToughSwitchBuilder setPort(int port) {
        this.port = port;
        return this;
    }

    /**
     * Set username
     *
     * @param user
     * @return builder
     */
    public ToughSwitchBuilder setUsername(String user) {
        if (user != null) {
            this.user = user.trim();
        }
        return this;
    }

    /**
     * Set password
     *
     * @param pass
     * @return builder
     */
    public ToughSwitchBuilder setPassword(String pass) {
        if (pass != null) {
            // Trimming also removes leading and trailing spaces that are part of the password
            // itself.
            this.pass = pass.trim();
        }
        return this;
    }

    /**
     * Builds a connection to the ToughSwitch
     *
     * @return a disconnected ToughSwitch client
     */
    public ToughSwitch build() {
        return new ToughSwitch(this);
    }

}
