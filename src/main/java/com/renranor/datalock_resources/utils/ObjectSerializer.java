package com.renranor.datalock_resources.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into text that fits in a preferences string, and back. The text is
 * the Java serialization stream encoded as Base64 without line breaks.
 */
public class ObjectSerializer {

    private ObjectSerializer() {
    }

    /**
     * Throws no checked exception; a failure to serialize (for example a field that is not
     * Serializable) is rethrown as a RuntimeException. A null object gives "".
     */
    public static String serialize(Serializable obj) {
        if (obj == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(obj);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            throw new RuntimeException("Serialization failed: " + e, e);
        }
    }

    /**
     * Returns null for null or empty text. Throws when the text is not Base64 or not a valid
     * serialization stream, or when a class in it cannot be found.
     */
    public static Object deserialize(String str) throws Exception {
        if (str == null || str.length() == 0) {
            return null;
        }
        byte[] data = Base64.decode(str, Base64.DEFAULT);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
