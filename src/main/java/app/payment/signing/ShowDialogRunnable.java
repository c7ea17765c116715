package app.payment.signing;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.MoreMenuActivity;

import app.ui.guard.ThemeColors;

/**
 * Shows a dialog from the given builder and stores it in activity.alertDialog first, so the theme
 * and button color apply to the shown instance.
 */
public final class ShowDialogRunnable implements Runnable {
    public final MoreMenuActivity activity;
    public final a.b.h.a.f.a_2 dialogBuilder;

    public ShowDialogRunnable(MoreMenuActivity instance, a.b.h.a.f.a_2 paramDialogBuilder) {
        activity = instance;
        dialogBuilder = paramDialogBuilder;
    }

    @Override
    public final void run() {
        (activity.alertDialog = dialogBuilder.a()).show();
        ThemeColors.applyDialogTheme(activity.alertDialog);
        // Color the positive button.
        activity.alertDialog.c(-1).setTextColor(activity.getColor(R.color.colorDialogPositiveColor));
    }
}
