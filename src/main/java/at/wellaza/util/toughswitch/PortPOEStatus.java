package at.wellaza.util.toughswitch;

/**
 * <b>Class:</b> PortPOEStatus
 */
public enum PortPOEStatus {

    /**
     * Each constant's value is the exact text read back from the port's POE status file, so
     * getPortStatus can only match these strings verbatim.
     */
    OFF ("Off"),
    ON_24V("24V"),
    ON_48V("48V");

    /** value of status */
    private final String value;

    /**
     * Constructor for POE status
     *
     * @param value
     */
    PortPOEStatus(String value) {
        this.value = value;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.name();
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns the POE status for a given value
     * 
     * @param value
     * @return the port POE status, null if no status matches
     */
    public static PortPOEStatus getPortStatus(String value) {
        // Matches by exact, case-sensitive equality; a null or unrecognised value returns null
        // rather than throwing.
        for (PortPOEStatus portStatus : PortPOEStatus.values()) {
            if (portStatus.getValue().equals(value)) {
                return portStatus;
            }
        }
        return null;
    }

}
