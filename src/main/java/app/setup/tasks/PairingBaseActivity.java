/*
 * Base activity for the pairing screens that ties each one into the shared session state. Each
 * screen is registered in SessionState.activities from creation until destruction. Every start
 * bumps the activity count and every stop is reported to SessionState.onAppBackground. On creation
 * the window is marked secure and the overlay watch begins.
 */
package app.setup.tasks;

import android.os.Bundle;
import android.view.WindowManager;

import com.allevel.tembanking.tlib.TbLog;

import app.session.SessionState;
import app.ui.guard.OverlayDetector;

public class PairingBaseActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        TbLog.logDebug(getClass().getSimpleName() + " created. savedInstanceState=" + savedInstanceState);
        super.onCreate(savedInstanceState);

        SessionState.activities.add(this);

        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        OverlayDetector.watchForOverlay(this);
    }

    @Override
    public void onDestroy() {
        TbLog.logDebug(getClass().getSimpleName() + " destroyed");
        super.onDestroy();

        SessionState.activities.remove(this);
    }

    @Override
    public void onStart() {
        TbLog.logDebug(getClass().getSimpleName() + " started");
        super.onStart();

        SessionState.activityCount++;
    }

    @Override
    public void onStop() {
        TbLog.logDebug(getClass().getSimpleName() + " stopped");
        super.onStop();

        SessionState.onAppBackground();
    }

}
