/*
 * Exposes a native store's lifecycle to Java. Loading the tlibWrapper library when the class
 * initialises is followed by static native calls that create, unlock, lock and query the store
 * with a PIN and salt. Further natives manage a separate signature key and its PIN. lockApp is the
 * only Java logic: it clears the saved salt from SharedPreferences and deletes the log file
 * through TbLog, then hands the status name to the private native overload.
 */
package com.allevel.tembanking.tlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;

@Keep
public class EncryptedDatabase {

    @Keep
    public enum Status {
        DB_NOT_EXISTING,
        DB_LOCKED,
        DB_UNLOCKED,
        DB_UNLOCKED_READONLY,
        APP_LOCK_APP_PIN,
        APP_LOCK_SIGN_PIN,
        APP_LOCK_JAILBREAK
    }

    static {
        // Runs once when the class is initialised, before any of its native methods can be
        // reached; if the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the
        // class fails to initialise.
        System.loadLibrary("tlibWrapper");
    }

    public static native void init(String cacheDir, String filesDir);

    public static native boolean unlock(String pin, String salt);

    public static native boolean lock();

    public static native Status getStatus();

    public static native boolean create(String pin, String salt);

    public static native boolean changePwd(String oldPin, String newPin, String salt);

    public static native boolean checkPwd(String pin, String salt);

    public static native int getPwdCount();

    public static native boolean deleteSignatureKey();

    public static native boolean generateSignatureKey(String pin);

    public static native boolean changeSignaturePwd(String oldPin, String newPin);

    public static native boolean checkSignaturePwd(String pin);

    public static native int getSignPwdCount();

    // Removes the stored salt and the log file, then locks the app with the given status.
    public static boolean lockApp(Status initialStatus, Context context)
    {
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences("saltPreferencesName", context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("saltPreferencesKey");
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads no longer see the salt even before the write finishes.
        editor.apply();
        // delete the log file
        TbLog.deleteLogFile();

        // Status does not override toString, so the native side receives the enum constant's name,
        // e.g. "APP_LOCK_APP_PIN".
        return lockApp(initialStatus.toString());
    }

    private static native boolean lockApp(String initialStatus);

    public static native boolean existsSignatureKey();
}
