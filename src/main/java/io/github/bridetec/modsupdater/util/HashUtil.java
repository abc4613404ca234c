package io.github.bridetec.modsupdater.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * File hashing as Modrinth identifies files; not instantiable.
 */
public final class HashUtil {
    private HashUtil() {}

    /**
     * @return the lowercase hex SHA-1 of the file's bytes
     * @throws IOException when the file can't be read
     */
    public static String sha1(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
        // Streams the file through the digest, so a large jar is never held whole in memory; the
        // stream closes even when reading fails.
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        // Lowercase hex, 40 digits for SHA-1's 20 bytes.
        return HexFormat.of().formatHex(digest.digest());
    }
}
