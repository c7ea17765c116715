/*
 * Base screen for the logged-in part of the app. On creation it checks that the encrypted database
 * is unlocked; if it is not, it sends the user back to login and finishes. Unlocked screens
 * register in SessionState.activities, block screen capture and start overlay watching, and
 * onDestroy removes them again. onStart bumps SessionState.activityCount, onStop calls
 * SessionState.onAppBackground, and each user interaction restarts the application's logout timer.
 */
package app.ui;

import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import app.ui.guard.OverlayDetector;
import app.session.SessionState;

import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.LoginActivity;
import com.allevel.tembanking.util.TimerApplication;

import java.util.Timer;

/**
 * Base class for Activities that are available after the user has logged in
 */
public class LoggedInActivity extends AppCompatActivity {

    /**
     * Set once in onCreate. It is true when the database status was anything but DB_UNLOCKED, and
     * then this screen is finishing and was never registered.
     */
    public boolean locked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TbLog.logDebug(getClass().getSimpleName() + " created. savedInstanceState=" + savedInstanceState);

        super.onCreate(savedInstanceState);

        locked = EncryptedDatabase.getStatus() != EncryptedDatabase.Status.DB_UNLOCKED;
        if (locked)
        {
            TbLog.logWarning("Locked database in LoggedInActivity: " + getLocalClassName() + ". Returning to Login.");
            final Intent loginPage = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP and SINGLE_TOP, a login screen already in the task is brought forward
            // with the screens above it removed, instead of a second copy being stacked.
            loginPage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginPage.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginPage);
            finish();
        }

        // finish() does not end onCreate, so this return keeps a locked screen out of the session
        // list and skips the window setup.
        if (locked)
            return;

        SessionState.activities.add(this);

        // FLAG_SECURE keeps the window out of screenshots, screen recordings and the recent-apps
        // preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        OverlayDetector.watchForOverlay(this);

    }

    @Override
    public void onDestroy() {
        TbLog.logDebug(getClass().getSimpleName() + " destroyed.");
        super.onDestroy();

        SessionState.activities.remove(this);
    }

    @Override
    public void onStart() {
        TbLog.logDebug(getClass().getSimpleName() + " started.");
        super.onStart();

        SessionState.activityCount++;
    }

    @Override
    public void onUserInteraction()  {
        super.onUserInteraction();

        // Each interaction restarts the timer. A cancelled Timer takes no new tasks, so a fresh
        // one replaces it before startLogoutTimer. Errors are logged and swallowed so input handling
        // carries on.
        try{
            TimerApplication application = TimerApplication.instance;
            application.logoutTimer.cancel();
            application.logoutTimer = new Timer();
            application.startLogoutTimer();
            TbLog.logInfo("Timer reset through user Interaction");
        } catch (Exception e) {
            TbLog.logDebug("Exception occurred on timer reset: "+e.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up button just closes this screen, going back to whatever is below it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        TbLog.logDebug(getClass().getSimpleName() + " stopped.");
        super.onStop();

        // onStop also fires when another screen of the app covers this one, so this call comes on
        // in-app navigation too.
        SessionState.onAppBackground();
    }
}
