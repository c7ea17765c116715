/*
 * Drives the send step of a batch. Each acceptance sends the order at signer.sendIndex through a
 * web-service operation whose result goes back to signer. Once the index reaches
 * sendOrders.length, it dismisses the progress dialog and shows the SEND result. The callback
 * reads sendIndex but never advances it.
 */
package app.payment.signing;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.session.SessionState;
import app.ui.guard.StepCallback;
import app.util.ViewUtils;

public class SendStepCallback implements StepCallback {
    public final SigningActionMode signer;

    @Override
    public void onAccepted() {
        // With sendIndex 2 and three orders, the third order is sent and the message shows 2 of 3;
        // with sendIndex 3 none remain and the result is shown. An empty array goes straight to
        // the result.
        boolean hasAnyJob = this.signer.sendIndex < this.signer.sendOrders.length;

        if (hasAnyJob) {
            ((PaymentListActivity) this.signer.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signer.progressDialog.setMessage(
                            signer.context.getString(R.string.ProgressAlert_StatusMessage_InProgress,
                                    signer.sendIndex,
                                    signer.sendOrders.length)
                    );
                }
            });

            WebserviceOperation operation = SessionState.getCommunicator().createSendOrderOperation(
                    this.signer.sendOrders[this.signer.sendIndex]);

            // The signer receives this operation's outcome.
            operation.receiver = signer;
            ViewUtils.submitOperation(operation);
        } else {
            ((PaymentListActivity) this.signer.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    signer.progressDialog.dismiss();
                    SigningActionMode.showResult(signer, SigningActionMode.SigningAction.SEND);
                }
            });
        }
    }

    @Override
    public void onRejected() {
        // A rejection submits no further orders, and the error dialog replaces the progress
        // dialog.
        this.signer.progressDialog.dismiss();
        SigningActionMode.showErrorDialog(this.signer);
    }

    public SendStepCallback(final SigningActionMode signer) {
        this.signer = signer;
    }
}
