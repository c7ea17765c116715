package app.payment.signing;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.session.SessionState;
import app.ui.guard.SignatureStepCallback;
import app.util.ViewUtils;

/**
 * Drives signing one order per acceptance. While orders remain, it marks signOrders[signIndex] for
 * signing. Once signIndex reaches the array length, it closes the progress dialog and runs the
 * follow-up step.
 */
public class SignStepCallback implements SignatureStepCallback {
    /**
     * The parent signing action mode
     */
    public final SigningActionMode signer;

    /**
     * Value that indicates the orders are sent after signing
     */
    public final boolean signAndSend;

    @Override
    public void onAccepted() {
        // If the progress dialog is no longer showing, the acceptance is ignored and no further
        // order is marked.
        if (this.signer.progressDialog.isShowing()) {
            // signIndex is never changed in this class. An index that is not advanced elsewhere
            // marks the same order again.
            if (this.signer.signIndex < this.signer.signOrders.length) {
                ((PaymentListActivity) this.signer.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signer.progressDialog.setMessage(
                                signer.context.getString(R.string.ProgressAlert_StatusMessage_InProgress,
                                        signer.signIndex,
                                        signer.signOrders.length)
                        );
                    }
                });

                WebserviceOperation operation = SessionState.getCommunicator().createMarkForSigningOperation(
                        this.signer.signOrders[this.signer.signIndex]);

                // The signer receives the operation's result.
                operation.receiver = this.signer;
                ViewUtils.submitOperation(operation);
            } else {
                ((PaymentListActivity) this.signer.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signer.progressDialog.dismiss();

                        // With signAndSend the orders are also sent after signing, so the follow-up step
                        // is SIGN_SEND instead of SIGN.
                        SigningActionMode.SigningAction nextAction = signAndSend
                                ? SigningActionMode.SigningAction.SIGN_SEND
                                : SigningActionMode.SigningAction.SIGN;
                        SigningActionMode.showResult(signer, nextAction);
                    }
                });
            }
        }
    }

    @Override
    public void onRejected() {
        // The progress dialog is not dismissed here; only the error dialog is shown.
        SigningActionMode.showErrorDialog(this.signer);
    }

    /**
     * The signature password
     */
    public final String password;

    /**
     * Constructor
     * @param signer The parent signing action mode
     * @param password The signature password
     * @param signAndSend Value that indicates the orders are sent after signing
     */
    public SignStepCallback(final SigningActionMode signer, final String password, final boolean signAndSend) {
        this.signer = signer;
        this.password = password;
        this.signAndSend = signAndSend;
    }
}
