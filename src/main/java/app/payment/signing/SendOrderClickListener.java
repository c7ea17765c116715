/*
 * Dialog button handler that submits a send request for the activity's current order and makes the
 * activity the receiver of the response.
 */
package app.payment.signing;

import android.content.DialogInterface;

import app.util.ViewUtils;
import app.session.SessionState;

import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;

public class SendOrderClickListener implements DialogInterface.OnClickListener {

    public final PhysicalPaymentActivity activity;

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The order is read when the button is pressed, so the request uses whatever order the
        // activity holds at that moment.
        WebserviceOperation operation = SessionState.getCommunicator().createSendOrderOperation(this.activity.order);
        operation.receiver = this.activity;
        ViewUtils.submitOperation(operation);
    }

    public SendOrderClickListener(PhysicalPaymentActivity physicalPaymentActivity) {
        this.activity = physicalPaymentActivity;
    }
}
