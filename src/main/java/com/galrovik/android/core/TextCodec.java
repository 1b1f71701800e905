package com.galrovik.android.core;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Text encodings used by the server calls: base64 (the e-mail travels in it)
 * and SHA-1 (the password hash).
 */
public final class TextCodec {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private TextCodec() {
    }

    /**
     * @return the UTF-8 bytes of the text in base64, on one line
     */
    public static String encodeBase64(String text) {
        // NO_WRAP leaves out the line breaks that would otherwise split long output.
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /**
     * @return the UTF-8 text of the base64 data
     */
    public static String decodeBase64(String data) {
        // Malformed base64 makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(data, Base64.NO_WRAP), UTF_8);
    }

    /**
     * @return the SHA-1 of the UTF-8 text in lower-case hex
     */
    public static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each byte gives two digits, high half first. The & 0xf drops the sign extension
                // of negative bytes, e.g. byte -91 (0xa5) gives "a5". The result is 40 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform requires SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
