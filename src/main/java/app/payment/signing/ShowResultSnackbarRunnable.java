/*
 * Reports the outcome of a signing action on the payment list. It builds an indefinite snackbar
 * and picks a success message from the action and from whether one or several orders were
 * involved. It then clears the list selection, reloads the orders and shows the bar with an OK
 * button. The signer's context must be a PaymentListActivity, since it is cast for the layout
 * lookup, finishSelection and reloadOrders.
 */
package app.payment.signing;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.ui.guard.ThemeColors;

public class ShowResultSnackbarRunnable implements Runnable {
    public final SigningActionMode signer;
    public final SigningActionMode.SigningAction result;

    @Override
    public void run() {
        Snackbar bar = Snackbar.make(((PaymentListActivity) this.signer.context).findViewById(R.id.paymentListLayout),
                "", Snackbar.LENGTH_INDEFINITE);
        // -1 marks that no case picked a message, and the bar then keeps its empty text.
        int resourceID = -1;

        switch (result) {
            case SIGN:
                // Exactly one order picks the Payment_ wording; any other length, including zero,
                // picks Files_. For example, two orders with sendBlocked give
                // Files_SuccessMessage_VeuSign.
                if (this.signer.signOrders.length == 1) {
                    if (this.signer.sendBlocked) {
                        resourceID = R.string.Payment_SuccessMessage_VeuSign;
                    } else {
                        resourceID = R.string.Payment_SuccessMessage_Sign;
                    }
                } else {
                    if (this.signer.sendBlocked) {
                        resourceID = R.string.Files_SuccessMessage_VeuSign;
                    } else {
                        resourceID = R.string.Files_SuccessMessage_Sign;
                    }
                }
                break;
            case VEU_SIGN:
                if (this.signer.signOrders.length == 1) {
                    resourceID = R.string.Payment_SuccessMessage_VeuSign;
                } else {
                    resourceID = R.string.Files_SuccessMessage_VeuSign;
                }
                break;
            case SEND:
                if (this.signer.sendOrders.length == 1) {
                    resourceID = R.string.Payment_SuccessMessage_Sent;
                } else {
                    resourceID = R.string.Files_SuccessMessage_Sent;
                }
                break;
            case SIGN_SEND:
                // SIGN_SEND and CANCEL_JOB count signOrders; only SEND counts sendOrders.
                if (this.signer.signOrders.length == 1) {
                    resourceID = R.string.Payment_SuccessMessage_SignAndSent;
                } else {
                    resourceID = R.string.Files_SuccessMessage_SignAndSent;
                }
                break;
            case CANCEL_JOB:
                if (this.signer.signOrders.length == 1) {
                    resourceID = R.string.Payment_SuccessMessage_VeuStorno;
                } else {
                    resourceID = R.string.Files_SuccessMessage_VeuStorno;
                }
                break;
        }
        if (resourceID != -1)
            bar.setText(resourceID);
        // The handler is empty; tapping a snackbar action dismisses the bar, so OK only closes it.
        bar.setAction(R.string.Button_OK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ((PaymentListActivity) this.signer.context).finishSelection();
        ((PaymentListActivity) this.signer.context).reloadOrders();

        bar.setActionTextColor(ThemeColors.primaryColor);

        bar.show();
    }

    public ShowResultSnackbarRunnable(final SigningActionMode signer, final SigningActionMode.SigningAction result) {
        this.signer = signer;
        this.result = result;
    }
}
