package at.wellaza.util.toughswitch;

/**
 * Class for constants
 */
public class Constants {

    /** default charset */
    protected static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Private constructor
     */
    private Constants() {

    }
}
