/*
 * Runnable that calls postHideViews and postShowFields, then fills the top, center and bottom text
 * views with the bank parameter name, customer id and host user id from a TbSprData, and enables
 * the button. Unlike the TbPubData task, it shows each value as given, including empty ones.
 */
package app.ui.callbacks;

import com.allevel.tembanking.tlib.TbSprData;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

public class ReplaceDeviceFillSprDataTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;
    public final TbSprData data;

    public ReplaceDeviceFillSprDataTask(ReplaceDeviceSuspendSubscriberActivity activity, TbSprData data)
    {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void run()
    {
        ReplaceDeviceSuspendSubscriberActivity.postHideViews(activity);
        ReplaceDeviceSuspendSubscriberActivity.postShowFields(activity);

        activity.topTextView.setText(data.getBankParameterName());

        activity.centerTextView.setText(data.getEbicsCustomerId());

        activity.bottomTextView.setText(data.getEbicsHostUserId());

        activity.replaceSuspendButton.setEnabled(true);
    }
}
