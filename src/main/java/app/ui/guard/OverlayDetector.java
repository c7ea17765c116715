package app.ui.guard;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.allevel.tembanking.tlib.TbLog;

public abstract class OverlayDetector {

    /**
     * Shared by all watched activities. It is set when an alert is queued and cleared only by
     * OverlayDialogClickListener, so only one alert shows at a time.
     */
    public static boolean overlayAlertShown = false;

    // Watch for overlay attacks
    public static void watchForOverlay(Activity activityToWatch)
    {
        // This replaces any earlier touch listener on the root view.
        activityToWatch.findViewById(android.R.id.content).getRootView().setOnTouchListener(
            new View.OnTouchListener(){
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // The full flag is tested first, so an event carrying both flags is logged as
                    // a full overlay.
                    if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
                        TbLog.logError("Full Overlay detected");

                        // prevent the alert to be shown more than one time
                        // resetting of overlayAlertShown occurs when one of the
                        // buttons of the alert is pressed.
                        if(!overlayAlertShown)
                        {
                            overlayAlertShown = true;
                            activityToWatch.runOnUiThread(new TapjackWarningTask(activityToWatch));
                        }

                        // Returning false lets the root view still handle the obscured touch.
                        // Unobscured touches return true and are consumed here.
                        return false;
                    } else if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0) {
                        TbLog.logError("Partial overlay detected");

                        // prevent the alert to be shown more than one time
                        // resetting of overlayAlertShown occurs when one of the
                        // buttons of the alert is pressed.
                        if(!overlayAlertShown)
                        {
                            overlayAlertShown = true;
                            activityToWatch.runOnUiThread(new TapjackWarningTask(activityToWatch));
                        }


                        return false;
                    }

                    return true;
                }
            }
        );
    }
}
