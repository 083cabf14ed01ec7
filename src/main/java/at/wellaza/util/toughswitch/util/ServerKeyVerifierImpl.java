package at.wellaza.util.toughswitch.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.PublicKey;

import org.apache.log4j.Logger;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.PublicKeyEntry;

/**
 * <b>Class:</b> ServerKeyVerifierImpl
 * <p>
 * Checks a switch's server key against the known_hosts file: a host not recorded yet has its key
 * recorded and is accepted, a host whose recorded key matches is accepted, and one whose recorded
 * key differs is refused.
 */
public class ServerKeyVerifierImpl implements ServerKeyVerifier {

    private final static Logger log = Logger.getLogger(ServerKeyVerifierImpl.class);

    /** the known hosts */
    private final KnownHostsManager knownHostsManager;

    /**
     * Constructor
     *
     * @param knownHostsManager the known hosts the keys are checked against
     */
    public ServerKeyVerifierImpl(KnownHostsManager knownHostsManager) {
        this.knownHostsManager = knownHostsManager;
    }

    /**
     * Verifies the server key of a switch
     *
     * @param clientSession the session
     * @param remoteAddress the switch's address and port
     * @param serverKey the key the switch presents
     * @return true if the key is accepted, false otherwise
     */
    @Override
    public boolean verifyServerKey(ClientSession clientSession, SocketAddress remoteAddress, PublicKey serverKey) {
        // Addresses of other kinds keep their toString form and so match only lines written in
        // that same form.
        String host = remoteAddress.toString();
        if (remoteAddress instanceof InetSocketAddress) {
            InetSocketAddress address = (InetSocketAddress) remoteAddress;
            host = "[" + address.getHostString() + "]:" + address.getPort();
        }
        // This gives the same "key-type base64-key" text that addKey writes, so the stored and
        // offered keys compare as plain strings.
        String key = PublicKeyEntry.toString(serverKey);
        try {
            String knownKey = knownHostsManager.getKey(host);
            // The first key a host presents is recorded and trusted; every later connection must
            // show that same key.
            if (knownKey == null) {
                knownHostsManager.addKey(host, key);
                return true;
            }
            if (knownKey.equals(key)) {
                return true;
            }
            log.error("Server key of " + host + " differs from the known one: refused");
        } catch (IOException ex) {
            log.error("Can't check the server key of " + host, ex);
        }
        return false;
    }
}
