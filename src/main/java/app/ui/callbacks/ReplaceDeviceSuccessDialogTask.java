/*
 * Runnable that shows a dialog reporting successful signing; its only button finishes the
 * activity. The dialog is stored in the activity's dialog field, so the activity keeps a reference
 * to it.
 */
package app.ui.callbacks;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;

import app.ui.guard.ThemeColors;

public class ReplaceDeviceSuccessDialogTask implements Runnable
{
    public final ReplaceDeviceSuspendSubscriberActivity activity;

    public ReplaceDeviceSuccessDialogTask(ReplaceDeviceSuspendSubscriberActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.ReplaceDeviceSuspendSubscriber_SigningSuccessful);
        builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                activity.finish();
            }
        });
        // Because the dialog can't be canceled, back presses and outside taps do not dismiss it,
        // and OK, which always finishes the activity, is the only way out.
        builder.setCancelable(false);
        activity.dialog = builder.create();
        activity.dialog.show();

        // This call comes after show(), once the dialog has been created and is on screen.
        ThemeColors.styleAlertDialogTitle(activity.dialog);
    }
}
