/*
 * Static native key-value preferences that set and read booleans, strings and integers by name,
 * with contains testing whether a name is defined. Integer values are passed as long.
 */
package com.allevel.tembanking.tlib;

public class TbPreferences {

    public static native boolean contains(String preferenceName);          // Tests if the preference with the name preferenceName is defined.
    public static native void setBoolean(boolean value, String preferenceName);
    public static native void setString(String value, String preferenceName);
    public static native void setInteger(long value, String preferenceName);
    public static native boolean booleanForKey(String preferenceName);
    public static native String stringForKey(String preferenceName);
    public static native long integerForKey(String preferenceName);

}
