/*
 * Runnable that calls the activity's postHideViews and then postShowFields helpers, then enables
 * the replace/suspend button, without filling any text.
 */
package app.ui.callbacks;

import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceEnableButtonTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;

    public ReplaceDeviceEnableButtonTask(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        ReplaceDeviceSuspendSubscriberActivity.postHideViews(activity);
        ReplaceDeviceSuspendSubscriberActivity.postShowFields(activity);

        activity.replaceSuspendButton.setEnabled(true);
    }
}
