package codec;

import java.util.Base64;

/** Base64 encoding without line breaks (HTTP Basic credentials, backup records). */
public class Base64Codec {

    /**
     * Standard alphabet with padding and no line breaks; null data throws NullPointerException.
     */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
