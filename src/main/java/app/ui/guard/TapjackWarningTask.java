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
        Activity activity = this.activity;

        a.b.h.a.f.a_2 builder = new a.b.h.a.f.a_2(activity, R.style.AppCompatAlertDialogStyle);
        String title = activity.getString(R.string.Tapjack_Dialog_Title);
        builder.a_5.d = title;
        String message = activity.getString(R.string.Tapjack_Dialog_Message);
        builder.a_5.f = message;
        builder.e(R.string.Button_OK, new OverlayDialogClickListener(activity));

        a.b.h.a.f dialog = builder.a();
        dialog.show();

        // Title styling and button color come after show(), since the dialog's views exist only
        // once it is shown.
        ThemeColors.styleAlertDialogTitle(dialog);
        dialog.c(AlertDialog.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.colorDialogPositiveColor));

        // Not cancelable, so only the OK button's listener closes it.
        dialog.setCancelable(false);
    }
}
