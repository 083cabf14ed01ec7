/*
 * Runs the ToughSwitch client against one local StandInSwitch SSH server started once for the
 * whole class on a free port. Each test connects through connect, checks what it reads or sets,
 * and disconnects. The server's port states and host key are shared by every test; the tests that
 * change ports end with them Off. user.home points into a temporary folder, so the known_hosts
 * file the client writes lands there and not in the real home.
 */
package at.wellaza.util.toughswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import at.wellaza.util.toughswitch.standin.StandInSwitch;

/**
 * Tests the client against the stand-in switch, with user.home in a temporary folder.
 */
public class ToughSwitchTest {

    /**
     * The folder and everything in it, including the host key and known_hosts files, is deleted
     * after the last test of the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static StandInSwitch standIn;

    private static int port;

    private static String userHome;

    @BeforeClass
    public static void startStandIn() throws Exception {
        userHome = System.getProperty("user.home");
        // The real value is saved first so stopStandIn can put it back; otherwise later test
        // classes would see the temporary home.
        System.setProperty("user.home", folder.newFolder().getPath());
        // Port 0 lets the server pick a free port, read back from start. The host key is kept in
        // the folder root, so every connection in this run sees the same key and the known_hosts
        // check keeps passing.
        standIn = new StandInSwitch(0, "ubnt", "ubnt", new File(folder.getRoot(), "hostkey.ser").toPath(), "Küche", "02:00:00:00:00:01");
        port = standIn.start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
        System.setProperty("user.home", userHome);
    }

    private static ToughSwitch connect(String password) throws ToughSwitchException {
        // The host is padded with spaces, and the assertion below still requires the connection to
        // succeed.
        ToughSwitch toughSwitch = new ToughSwitchBuilder(" 127.0.0.1 ", port).setUsername("ubnt").setPassword(password).build();
        assertTrue(toughSwitch.connect());
        return toughSwitch;
    }

    @Test
    public void readsNameMacAndConfig() throws Exception {
        ToughSwitch toughSwitch = connect("ubnt");
        assertTrue(toughSwitch.isConnected());
        // the platform charset of the tests is US-ASCII (pom.xml), so this fails if output isn't decoded as UTF-8
        assertEquals("Küche", toughSwitch.getName());
        assertEquals("02:00:00:00:00:01", toughSwitch.getMAC());
        assertTrue(toughSwitch.getConfig().startsWith("hostname=Küche\n"));
        toughSwitch.disconnect();
    }

    @Test
    public void setsOnePortAndReadsItBack() throws Exception {
        ToughSwitch toughSwitch = connect("ubnt");
        assertTrue(toughSwitch.setPortPOE(3, PortPOEStatus.ON_48V));
        assertEquals(PortPOEStatus.ON_48V, toughSwitch.getPortPOE(3));
        assertTrue(toughSwitch.getConfig().contains("port.3.poe=48V"));
        // already set: answered without the poe command
        assertTrue(toughSwitch.setPortPOE(3, PortPOEStatus.ON_48V));
        assertTrue(toughSwitch.setPortPOE(3, PortPOEStatus.OFF));
        assertEquals(PortPOEStatus.OFF, toughSwitch.getPortPOE(3));
        toughSwitch.disconnect();
    }

    @Test
    public void setsEveryPort() throws Exception {
        ToughSwitch toughSwitch = connect("ubnt");
        assertTrue(toughSwitch.setPortsPOE(PortPOEStatus.ON_24V));
        for (int i = 1; i <= ToughSwitch.MAX_PORTS; i++) {
            assertEquals(PortPOEStatus.ON_24V, toughSwitch.getPortPOE(i));
        }
        assertTrue(toughSwitch.setPortsPOEOff());
        for (int i = 1; i <= ToughSwitch.MAX_PORTS; i++) {
            assertEquals(PortPOEStatus.OFF, toughSwitch.getPortPOE(i));
        }
        toughSwitch.disconnect();
    }

    @Test
    public void disconnects() throws Exception {
        ToughSwitch toughSwitch = connect("ubnt");
        assertTrue(toughSwitch.disconnect());
        assertFalse(toughSwitch.isConnected());
        // Once disconnected, reads return null instead of throwing.
        assertNull(toughSwitch.getName());
        // the status reads as null and the poe command isn't run: reported as a failure
        assertFalse(toughSwitch.setPortPOE(1, PortPOEStatus.ON_24V));
        // A second disconnect reports false because nothing is connected.
        assertFalse(toughSwitch.disconnect());
    }

    @Test
    public void refusesEmptyHostAndWrongPassword() throws Exception {
        try {
            // A builder with no host must fail with an exception, while a wrong password below
            // only makes connect return false.
            new ToughSwitchBuilder().build().connect();
            fail("an empty host must throw");
        } catch (ToughSwitchException expected) {
            // expected
        }
        ToughSwitch toughSwitch = new ToughSwitchBuilder("127.0.0.1", port).setUsername("ubnt").setPassword("wrong").build();
        assertFalse(toughSwitch.connect());
        assertFalse(toughSwitch.isConnected());
    }

    @Test
    public void recordsKeyAndRefusesChangedKey() throws Exception {
        String home = System.getProperty("user.home");
        // A fresh home starts with no known_hosts file, so the first connect must create it with
        // exactly one line.
        System.setProperty("user.home", folder.newFolder().getPath());
        try {
            File knownHosts = new File(System.getProperty("user.home"), ".toughswitch/known_hosts");
            connect("ubnt").disconnect();
            List<String> lines = Files.readAllLines(knownHosts.toPath(), StandardCharsets.UTF_8);
            assertEquals(1, lines.size());
            // The key is recorded under the host written as [address]:port, the same form
            // ServerKeyVerifierImpl builds from the remote address.
            assertTrue(lines.get(0).startsWith("[127.0.0.1]:" + port + " "));
            connect("ubnt").disconnect();
            // The second connect finds a matching key, so nothing is appended.
            assertEquals(lines, Files.readAllLines(knownHosts.toPath(), StandardCharsets.UTF_8));

            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            String otherKey = PublicKeyEntry.toString(generator.generateKeyPair().getPublic());
            // Overwrites the recorded line with a newly generated EC key, so the server's real key
            // no longer matches and the connection must be refused.
            Files.write(knownHosts.toPath(), Collections.singletonList("[127.0.0.1]:" + port + " " + otherKey), StandardCharsets.UTF_8);
            assertFalse(new ToughSwitchBuilder("127.0.0.1", port).setUsername("ubnt").setPassword("ubnt").build().connect());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void portNumbersOutsideOneToEightAreInvalid() throws Exception {
        ToughSwitch toughSwitch = connect("ubnt");
        // 0 and MAX_PORTS + 1 lie just outside the valid range; both must read as null and fail to
        // set.
        for (int portNumber : new int[] { 0, ToughSwitch.MAX_PORTS + 1 }) {
            assertNull(toughSwitch.getPortPOE(portNumber));
            assertFalse(toughSwitch.setPortPOE(portNumber, PortPOEStatus.ON_24V));
        }
        toughSwitch.disconnect();
    }

    @Test
    public void portStatusMatchesOnlyExactTexts() {
        assertEquals(PortPOEStatus.OFF, PortPOEStatus.getPortStatus("Off"));
        assertEquals(PortPOEStatus.ON_24V, PortPOEStatus.getPortStatus("24V"));
        assertEquals(PortPOEStatus.ON_48V, PortPOEStatus.getPortStatus("48V"));
        // Matching is case-sensitive, does not trim, and gives null for null, so "off", "48v" and
        // " 24V" are all unknown.
        assertNull(PortPOEStatus.getPortStatus("off"));
        assertNull(PortPOEStatus.getPortStatus("48v"));
        assertNull(PortPOEStatus.getPortStatus(" 24V"));
        assertNull(PortPOEStatus.getPortStatus(null));
    }
}
