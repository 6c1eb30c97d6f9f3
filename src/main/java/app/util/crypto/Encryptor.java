/*
 * Encrypts report values with AES/CBC under the shared key. Each call uses a fresh random 16-byte
 * IV and emits the IV followed by the ciphertext as one unwrapped Base64 string, which ReportTest
 * decrypts by splitting off the first 16 bytes.
 */
package app.util.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 上报数据加密：AES/CBC，随机IV放在密文前，整体Base64
 */
public final class Encryptor {

    /**
     * The UTF-8 bytes of this string are the AES key, so it must be 16, 24 or 32 bytes long or
     * cipher init throws.
     */
    public static String key = "bhjReport2024Key";//上报密钥，16字节

    public static String getKey() {
        return key;
    }

    public static String encrypt(String key, String text) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        // Padding rounds up to whole 16-byte blocks. For example, "42" gives 16 bytes of
        // ciphertext, 32 bytes with the IV, and 44 Base64 characters.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
