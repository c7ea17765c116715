/*
 * Runnable that hides the network text view and progress bar of the replace/suspend screen. It is
 * the counterpart of the task that shows these two views.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceHideViewsTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;

    public ReplaceDeviceHideViewsTask(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.networkTextView.setVisibility(View.INVISIBLE);
        activity.networkProgressBar.setVisibility(View.INVISIBLE);
    }
}
