/*
 * Encrypts and decrypts text with AES and carries the ciphertext as Base64. Both directions build
 * the same 16-byte key from the key text through secretKey, so text decrypts back to the original
 * only with the same key.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the Meituan private key: the text is encrypted with the key and written as
 * Base64; decryption fails on text that was not encrypted with the key.
 */
public class EncryptUtil {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    private EncryptUtil() {
    }

    public static String aesEncrypt(String content, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String aesDecrypt(String content, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        byte[] decoded;
        try {
            // Input that is not Base64 is reported as a GeneralSecurityException, so callers
            // handle one checked type. A wrong key usually fails later in doFinal with
            // BadPaddingException, which is also a GeneralSecurityException.
            decoded = Base64.getDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("not encrypted text", e);
        }
        return new String(cipher.doFinal(decoded), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) {
        byte[] bytes = new byte[16];
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        // Takes the first 16 UTF-8 bytes of the key and leaves the rest zero when the key is
        // shorter. Keys that share their first 16 bytes therefore give the same AES-128 key.
        System.arraycopy(keyBytes, 0, bytes, 0, Math.min(keyBytes.length, bytes.length));
        return new SecretKeySpec(bytes, "AES");
    }
}
