package at.wellaza.util.toughswitch.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.log4j.Logger;

/**
 * <b>Class:</b> KnownHostsManager
 * <p>
 * Keeps the switches' server keys in a known_hosts file, one line a host in OpenSSH's form:
 * {@code host key-type base64-key}.
 */
public class KnownHostsManager {

    private final static Logger log = Logger.getLogger(KnownHostsManager.class);

    /** the known_hosts file */
    private final File file;

    /**
     * Constructor
     *
     * @param file the known_hosts file; it and its folder are created when a key is first recorded
     */
    public KnownHostsManager(File file) {
        this.file = file;
    }

    /**
     * Returns the key recorded for a host
     *
     * @param host the host as written in the file, such as [127.0.0.1]:22
     * @return the key as {@code key-type base64-key}, null if the host is not recorded
     * @throws IOException if the file can't be read
     */
    public String getKey(String host) throws IOException {
        // A missing file means no host is recorded yet, so every host reads as unknown instead of
        // raising an IOException.
        if (!file.exists()) {
            return null;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length == 2 && parts[0].equals(host)) {
                return parts[1].trim();
            }
        }
        return null;
    }

    /**
     * Records the key of a host, creating the folder and the file when they are missing
     *
     * @param host the host, such as [127.0.0.1]:22
     * @param key the key as {@code key-type base64-key}
     * @throws IOException if the file can't be written
     */
    public void addKey(String host, String key) throws IOException {
        // The absolute form gives a bare name like "known_hosts" the working directory as parent;
        // only a root path has none.
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null) {
            Files.createDirectories(folder.toPath());
        }
        // APPEND never rewrites the file, so an earlier line for the same host stays and still
        // wins in getKey.
        Files.write(file.toPath(), Collections.singletonList(host + " " + key), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        log.info("Recorded key of " + host + " in " + file);
    }
}
