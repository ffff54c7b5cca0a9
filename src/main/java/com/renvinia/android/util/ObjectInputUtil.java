package com.renvinia.android.util;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Reads the values that writeExternal methods write with writeInt and writeObject(String).
 */
public class ObjectInputUtil {

    public static int readInt(ObjectInput in) throws IOException {
        return in.readInt();
    }

    public static String readString(ObjectInput in) throws IOException, ClassNotFoundException {
        return (String) in.readObject();
    }
}
