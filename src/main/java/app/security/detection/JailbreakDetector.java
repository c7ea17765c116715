package app.security.detection;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Tells whether the device looks rooted: a build signed with test keys, or a su binary or
 * Superuser app in the places an Android device keeps them.
 */
public class JailbreakDetector {

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su",
            "/system/app/Superuser.apk"
    };

    public final Context context;

    public JailbreakDetector(Context context) {
        this.context = context;
    }

    public boolean isJailbroken() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
