package app.analysis;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the JSON bodies exchanged with the servers, plus the connection settings and
 * spectrum type names the app shares.
 * Scheme: AES/CBC/PKCS5Padding, key = first 16 bytes of SHA-256(AppConstants.cryptoKey),
 * a random 16-byte IV prepended to the cipher text, the whole as Base64 text without line breaks.
 */
public class AesCrypto {

    /** true while the device is online (kept by InternetConnectionMonitorService). */
    public static volatile boolean flagSet = false;

    // connection timeouts in ms
    public static int timeoutTen = 10000;
    public static int timeoutTenAlt = 10000;
    public static int timeoutOne = 60000;
    public static int timeoutOneAlt = 60000;
    public static int timeoutFour = 4000;
    public static int timeoutFourAlt = 4000;
    public static int connectTimeout = 10000;
    public static int readTimeout = 10000;

    // spectrum types of a sample record (SampleRecord.getX())
    public static final String darkSpectrumType = "DARK";
    public static final String refSpectrumType = "REF";
    public static final String blankSpectrumType = "BLANK";
    public static final String sampleSpectrumType = "SAMPLE";
    public static final String darkSandboxType = "DARK_SANDBOX";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String plainText) {
        try {
            byte[] iv = new byte[16];
            // A fresh random IV for every call means the same text never encrypts to the same
            // output twice. The IV travels in front of the cipher text, so decrypt needs only the
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // Layout is the IV, then the cipher text. A 20-byte UTF-8 text pads to 32 cipher
            // bytes, 48 bytes in all, which Base64 turns into 64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    public static String decrypt(String cipherText) {
        try {
            // The basic decoder rejects line breaks inside the text; trim removes only those
            // around it.
            byte[] in = Base64.getDecoder().decode(cipherText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A too short input, a wrong key or bad padding all end as IllegalStateException
            // through the catch.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOfRange(in, 0, 16)));
            byte[] plain = cipher.doFinal(in, 16, in.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot decrypt", e);
        }
    }

    private static SecretKeySpec key() throws Exception {
        // cryptoKey is read on every call, and a text encrypted under an earlier value no longer
        // decrypts. Only the first 16 of the 32 hash bytes are kept, which gives an AES-128 key.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(AppConstants.cryptoKey.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
