package com.allevel.tembanking.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ui.LoggedInActivity;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.ui.LoginActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the single idle logout timer for the session. The static instance lets only one such
 * activity keep a timer.
 */
public class TimerApplication extends LoggedInActivity {

    // ------------------------------------------------------------------------
    // Instance Fields
    // ------------------------------------------------------------------------

    public static TimerApplication instance = null;
    public Timer logoutTimer = new Timer();

    // ------------------------------------------------------------------------
    // Instance Lifecycle Methods
    // ------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Be anal and don`t let the activity start if it the App is locked.
        if (locked) {
            return;
        }
        // Later instances finish immediately, so only one timer runs until logout or onDestroy
        // clears instance.
        if (instance == null) {

            TbLog.logDebug("LogoutTimer Instantiated");

            instance = this;
            startLogoutTimer();
        } else {

            TbLog.logVerbose("A LogoutTimer is already instantiated. This one gets finished.");

            this.finish();
        }



    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer dies with its screen; the next TimerApplication starts a fresh one.
        logoutTimer.cancel();
        if (instance == this) {
            instance = null;
        }
    }

    // ------------------------------------------------------------------------
    // Private Methods
    // ------------------------------------------------------------------------

    public final void startLogoutTimer() {
        Timer timer = this.logoutTimer;

        // java.util.Timer runs this on its own background thread, not the UI thread.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                TimerApplication.this.logout(TimerApplication.this);
            }
        };
        int selectedMinutes;

        if (TbPreferences.contains("AutoLogoutTime")){
            selectedMinutes = (int) TbPreferences.integerForKey("AutoLogoutTime");
            TbLog.logVerbose("The LogoutTimer has been set to the preset time of: " + selectedMinutes + " Minutes.");
        } else {
            selectedMinutes = 5;
            TbLog.logVerbose("The LogoutTimer has been set to the default time of: " + selectedMinutes + " Minutes.");
        }

        // Converts minutes to milliseconds: the default 5 gives 300000. A negative result makes
        // Timer.schedule throw IllegalArgumentException.
        int selectedMilliseconds = selectedMinutes * 60 * 1000;

        // schedule this task to run after the specified amount of milliseconds.
        timer.schedule(timerTask, selectedMilliseconds);
    }

    /**
     * If the user session has expired, return the user to the login screen.
     *
     */
    private void logout(Activity activity) {

        Intent intent = new Intent(activity.getBaseContext(), LoginActivity.class);

        // If LoginActivity is already in the stack, the activities above it are cleared and that
        // instance is reused.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        activity.startActivity(intent);

        TbLog.logInfo("Idle timer went down, logout was forced");

        // Cleared so that the next TimerApplication starts a fresh timer.
        TimerApplication.instance = null;
        activity.finish();

        // The database is locked only if it is still unlocked.
        EncryptedDatabase.Status state = EncryptedDatabase.getStatus();

        boolean databaseWasUnlocked = state == EncryptedDatabase.Status.DB_UNLOCKED;
        if (databaseWasUnlocked) {
            TbLog.logError("The Database was still unlocked. DB gets closed");
            EncryptedDatabase.lock();
        }
    }
}
