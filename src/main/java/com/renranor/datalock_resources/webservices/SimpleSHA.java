package com.renranor.datalock_resources.webservices;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 helper for web service passwords.
 */
public class SimpleSHA {

    private SimpleSHA() {
    }

    /**
     * Returns the SHA-1 digest of the UTF-8 bytes of text, Base64 encoded with Base64.DEFAULT, so
     * the result ends with a line break that callers strip.
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(digest, Base64.DEFAULT);
    }
}
