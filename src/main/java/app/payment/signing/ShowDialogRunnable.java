/*
 * Creates and shows a dialog from a prepared builder for a MoreMenuActivity and keeps it in the
 * activity's alertDialog field. It then styles the title and recolors the positive button.
 */
package app.payment.signing;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.MoreMenuActivity;

import app.ui.guard.ThemeColors;

public final class ShowDialogRunnable implements Runnable {
    public final MoreMenuActivity activity;
    public final AlertDialog.Builder dialogBuilder;

    public ShowDialogRunnable(MoreMenuActivity activity, AlertDialog.Builder dialogBuilder) {
        this.activity = activity;
        this.dialogBuilder = dialogBuilder;
    }

    @Override
    public final void run() {
        (activity.alertDialog = dialogBuilder.create()).show();
        ThemeColors.styleAlertDialogTitle(activity.alertDialog);
        // Color the positive button.
        activity.alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.colorDialogPositiveColor));
    }
}
