/*
 * Connection states; ToughSwitch sets CONNECTED only after authentication succeeds.
 */
package at.wellaza.util.toughswitch;

public enum State {

    DISCONNECTED, CONNECTED;

    /**
     * @return the name
     */
    public String getName() {
        // Gives the declared constant name, e.g. "CONNECTED".
        return this.name();
    }

}
