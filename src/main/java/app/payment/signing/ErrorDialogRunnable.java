/*
 * Builds and shows a non-cancelable error alert for a SigningActionMode host and stores it in the
 * host's dialog field. Its OK button ends the payment list selection and reloads the orders.
 * SigningActionMode.showErrorDialog posts it to the UI thread.
 */
package app.payment.signing;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.ui.guard.ThemeColors;

public class ErrorDialogRunnable implements Runnable {
    public final SigningActionMode host;

    public ErrorDialogRunnable(SigningActionMode host) {
        this.host = host;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(host.context, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(R.string.Files_ErrorMessage);
        // host.context must be a PaymentListActivity, or these casts throw a ClassCastException
        // when OK is pressed.
        builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((PaymentListActivity) host.context).finishSelection();
                ((PaymentListActivity) host.context).reloadOrders();
            }
        });
        // Dialog is not cancelable.
        builder.setCancelable(false);

        host.dialog = builder.create();
        host.dialog.show();
        ThemeColors.styleAlertDialogTitle(host.dialog);
    }
}
