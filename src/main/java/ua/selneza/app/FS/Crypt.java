package ua.selneza.app.FS;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Makes the cache key that FileCache keeps.
 */
public class Crypt {
    /**
     * A 128-bit AES key: the first 16 bytes of the SHA-256 digest of the pass phrase.
     */
    public static byte[] generateKey(String password) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
        return Arrays.copyOf(digest, 16);
    }
}
