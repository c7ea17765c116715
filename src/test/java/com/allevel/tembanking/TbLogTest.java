/*
 * Calls TbLog.logError without the native library and requires ShadowLog, which records
 * android.util.Log calls under Robolectric, to hold an ERROR entry with exactly that message; any
 * other entries are ignored.
 */
package com.allevel.tembanking;

import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.allevel.tembanking.tlib.TbLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TbLogTest {

    @Test
    public void logErrorFallsBackToAndroidLogWithoutTheNativeLibrary() {
        TbLog.logError("disk full");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.type == Log.ERROR && "disk full".equals(item.msg);
        }
        assertTrue(logged);
    }
}
