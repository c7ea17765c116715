package app.payment.signing;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbVeuBank;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.PaymentListActivity;

import app.session.SessionState;
import app.ui.guard.StepCallback;
import app.util.ViewUtils;

/**
 * Signs VEU orders, or cancels them when isCancel is set, one per acceptance using password and
 * bank. When signIndex reaches the length of signOrders, it moves on to CANCEL_JOB or VEU_SIGN.
 */
public class VeuSignStepCallback implements StepCallback {
    public final SigningActionMode signer;

    public final boolean isCancel;

    @Override
    public void onAccepted() {
        // Nothing happens while the progress dialog is not showing.
        if (this.signer.progressDialog.isShowing()) {
            boolean hasAnyJob = this.signer.signIndex < this.signer.signOrders.length;

            if (hasAnyJob) {
                ((PaymentListActivity) this.signer.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cancel wording is used only with isCancel. Both strings take
                        // signIndex and the order count, e.g. 2 and 5.
                        signer.progressDialog.setMessage(
                                isCancel ?
                                        signer.context.getString(
                                                R.string.ProgressAlert_StatusMessage_CancelJobs_InProgress,
                                                signer.signIndex,
                                                signer.signOrders.length
                                        ) :
                                        signer.context.getString(
                                                R.string.ProgressAlert_StatusMessage_InProgress,
                                                signer.signIndex,
                                                signer.signOrders.length
                                        )
                        );
                    }
                });

                WebserviceOperation operation;

                // The key must be accepted for cancelling as well as signing. If
                // signWithSignatureKey returns false, no operation starts for this order and the
                // step is rejected: the progress dialog closes and the error dialog appears.
                if (signer.signOrders[signer.signIndex].signWithSignatureKey(password)) {
                    if (isCancel) {
                        // Cancel and sign use separate operations, but both get the same order and
                        // bank.
                        operation = SessionState.getCommunicator().createVeuCancelOrderOperation(
                                signer.signOrders[signer.signIndex], bank);
                    } else {
                        operation = SessionState.getCommunicator().createVeuSignOrderOperation(
                                signer.signOrders[signer.signIndex], bank);
                    }

                    // As in the other step callbacks, the signer receives the result.
                    operation.receiver = signer;
                    ViewUtils.submitOperation(operation);
                } else {
                    onRejected();
                }
            } else {
                ((PaymentListActivity) this.signer.context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        signer.progressDialog.dismiss();
                        // isCancel picks the follow-up step, which ShowResultSnackbarRunnable
                        // turns into the cancel or the VEU-sign message.
                        SigningActionMode.SigningAction nextAction = isCancel
                                ? SigningActionMode.SigningAction.CANCEL_JOB
                                : SigningActionMode.SigningAction.VEU_SIGN;
                        SigningActionMode.showResult(signer, nextAction);
                    }
                });
            }
        }
    }

    @Override
    public void onRejected() {
        // The progress dialog is closed before the error dialog is shown.
        this.signer.progressDialog.dismiss();
        SigningActionMode.showErrorDialog(this.signer);
    }

    /**
     * The signature password
     */
    public final String password;

    /**
     * The bank that is used for the VEU operations
     */
    public final TbVeuBank bank;

    /**
     * Constructor
     * @param signer The parent signing action mode
     * @param isCancel Value that indicates the orders are cancelled instead of signed
     * @param password The signature password
     * @param bank The bank that is used for the VEU operations
     */
    public VeuSignStepCallback(
            final SigningActionMode signer,
            boolean isCancel,
            final String password,
            TbVeuBank bank) {
        this.signer = signer;
        this.isCancel = isCancel;
        this.password = password;
        this.bank = bank;
    }

}
