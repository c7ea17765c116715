/*
 * Shows the warning dialog about screen overlays on the given activity, with a single OK button
 * handled by OverlayDialogClickListener.
 */
package app.ui.guard;

import android.app.Activity;
import android.app.AlertDialog;

import com.allevel.sbusiness.R;

public final class TapjackWarningTask
        implements Runnable {

    public final Activity activity;

    public TapjackWarningTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        String title = activity.getString(R.string.Tapjack_Dialog_Title);
        builder.setTitle(title);
        String message = activity.getString(R.string.Tapjack_Dialog_Message);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Button_OK, new OverlayDialogClickListener(activity));

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();

        // The title and button views exist only once the dialog is shown, so styling happens after
        // show.
        ThemeColors.styleAlertDialogTitle(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.colorDialogPositiveColor));

        // The dialog is not cancelable, so Back or an outside tap cannot dismiss it; it can be
        // left only through the OK button.
        dialog.setCancelable(false);
    }
}
