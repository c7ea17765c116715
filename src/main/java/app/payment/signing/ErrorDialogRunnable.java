package app.payment.signing;

import android.content.DialogInterface;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.ui.guard.ThemeColors;

/**
 * Shows the generic error dialog for a failed signing step. host.context must be a
 * PaymentListActivity, because the OK handler casts it.
 */
public class ErrorDialogRunnable implements Runnable {
    public final SigningActionMode host;

    public ErrorDialogRunnable(SigningActionMode instance) {
        host = instance;
    }

    @Override
    public void run() {
        a.b.h.a.f.a_2 builder = new a.b.h.a.f.a_2(host.context, R.style.AppCompatAlertDialogStyle);
        builder.b(R.string.Files_ErrorMessage);
        // OK ends the selection and reloads the orders. Since the dialog cannot be cancelled, this
        // button is the only way to leave it.
        builder.e(R.string.Button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((PaymentListActivity) host.context).finishSelection();
                ((PaymentListActivity) host.context).reloadOrders();
            }
        });
        // Dialog is not cancelable.
        builder.a_5.m = false;

        host.dialog = builder.a();
        host.dialog.show();
        ThemeColors.applyDialogTheme(host.dialog);
    }
}
