/*
 * Handles the positive button of the send confirmation dialog. It shows the owner's progress
 * dialog and submits a send-order request for the order at owner.sendIndex, with the owner
 * receiving the reply.
 */
package app.payment.signing;

import android.content.DialogInterface;

import com.allevel.tembanking.tlib.WebserviceOperation;

import app.session.SessionState;
import app.util.ViewUtils;

public class SendConfirmListener implements DialogInterface.OnClickListener {
    public final SigningActionMode owner;

    public SendConfirmListener(SigningActionMode owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        owner.showProgressDialog(false);
        // Set before submitting, because the owner's SEND_ORDER response and error handlers call
        // veuCallback.
        owner.veuCallback = new SendStepCallback(owner);

        WebserviceOperation operation = SessionState.getCommunicator().createSendOrderOperation(owner.sendOrders[owner.sendIndex]);
        operation.receiver = owner;
        ViewUtils.submitOperation(operation);
    }
}
