package at.wellaza.util.toughswitch;

/**
 * Checked exception for client failures; it can carry a message, a cause or both.
 */
public class ToughSwitchException extends Exception {
    
    /** SVUID */
    private static final long serialVersionUID = -5501222839298171314L;

    /**
     * Constructor
     * 
     * @param message
     */
    public ToughSwitchException(String message) {
        super(message);
    }

    
    /**
     * Constructor
     * 
     * @param e
     */
    public ToughSwitchException(Throwable e) {
        super(e);
    }

    
    /**
     * Constructor
     * 
     * @param message
     * @param e
     */
    public ToughSwitchException(String message, Throwable e) {
        super(message, e);
    }

}
