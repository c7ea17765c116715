/*
 * Runnable that makes the same postHideViews and postShowFields calls, then writes the old and new
 * device descriptions from a TbPubData into the top and center text views, and finally enables the
 * replace/suspend button.
 */
package app.ui.callbacks;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbPubData;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceFillPubDataTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;
    public final TbPubData data;

    public ReplaceDeviceFillPubDataTask(ReplaceDeviceSuspendSubscriberActivity activity, TbPubData data)
    {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void run()
    {
        ReplaceDeviceSuspendSubscriberActivity.postHideViews(activity);
        ReplaceDeviceSuspendSubscriberActivity.postShowFields(activity);

        // old device
        if (data.getOldDeviceName().isEmpty())
        {
            activity.topTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_DeviceNameNotAvailable);
        }
        else
        {
            activity.topTextView.setText(data.getOldDeviceName() + " " + data.getOldDeviceType());
        }

        // new device
        if (data.getNewDeviceName().isEmpty())
        {
            activity.centerTextView.setText(R.string.ReplaceDeviceSuspendSubscriber_DeviceNameNotAvailable);
        }
        else
        {
            activity.centerTextView.setText(data.getNewDeviceName() + " " + data.getNewDeviceType());
        }

        activity.replaceSuspendButton.setEnabled(true);
    }
}
