package com.calsanor.calsanor.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The transport cipher for the server exchange and the local files: AES with a 128-bit key taken
 * from the SHA-256 of the key string, the cipher text written as Base64.
 */
public abstract class CryptoUtil {
    public static String encrypt(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec(key));
            // The plain text is encoded as UTF-8. Any failure gives "" instead of throwing.
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Text that is not this cipher's output under this key decrypts to "".
     */
    public static String decrypt(String cipherText, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
            // Surrounding whitespace is trimmed before Base64 decoding. Bad Base64, a wrong key
            // and bad padding all end in "".
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec keySpec(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are used, which makes an AES-128 key.
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
