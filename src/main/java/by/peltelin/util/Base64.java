package by.peltelin.util;

import java.io.IOException;

/**
 * Base64 decoding that ignores line breaks and other characters outside the alphabet.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String data) throws IOException {
        if (data == null) {
            throw new IOException("No Base64 data");
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 data: " + e.getMessage(), e);
        }
    }
}
