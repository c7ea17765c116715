package com.allevel.tembanking.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import app.session.SessionState;

import com.allevel.sbusiness.R;

public class QuitAppActivity extends Activity {
    // This activity quits the app: it is started in a cleared task, closes the connection and finishes.

    // Whether a first tap to quit is pending.
    public static boolean tapToQuitPending = false;

    /**
     * Starts this activity.
     *
     * @param context The context to start the activity.
     */
    public static void startQuitActivity(Context context) {
        // NEW_TASK allows starting from a non-Activity context and is required for CLEAR_TASK to
        // drop every other activity of the task.
        Intent intent = new Intent(context, QuitAppActivity.class);
        // Start in a new task and clear all existing activities
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


    /**
     * Shows a "Tap again to quit" toast if the user taps back for the first time.
     * The second tap has to be within 5 seconds to quit the app.
     *
     * @param context The context to start the activity or show the toast in.
     */
    public static void quitOnDoubleTap(Context context) {
        if (tapToQuitPending) {
            startQuitActivity(context);
        } else {
            // The short toast ends before the five-second window, so a second tap still quits
            // after the toast is gone.
            Toast quitToast = Toast.makeText(context, R.string.ToastMessage_TapAgainToQuit_Android, Toast.LENGTH_SHORT);
            quitToast.show();
            tapToQuitPending = true;

            // Set tapToQuitPending to false after 5 seconds
            Handler handler = new Handler();
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tapToQuitPending = false;
                }
            }, 5000);
        }
    }


    /**
     * Closes the connection and finishes the activity.
     *
     * @param savedInstanceState  The saved instance state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Close connection
        if(SessionState.getCommunicator() != null) {
            // The communicator may be absent, for example before a login, hence the null check.
            SessionState.getCommunicator().getClient().cancelAll();
        }
        // Finishing at once, with no layout set, leaves the cleared task with no activity.
        finish();
    }
}
