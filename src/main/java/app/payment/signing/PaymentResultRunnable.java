/*
 * Closes a payment screen after an action succeeds. It clears the NotificationBadge preferences,
 * drops the cached order list for the activity's mode, and returns RESULT_OK with a success
 * message chosen from the SignAction. The activity's order and mode are read when run executes,
 * not when the runnable is built.
 */
package app.payment.signing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.session.SessionState;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.main.PhysicalPaymentActivity;

public class PaymentResultRunnable implements Runnable {
    public final PhysicalPaymentActivity activity;

    public final PhysicalPaymentActivity.SignAction mode;

    @Override
    public void run() {
        SharedPreferences prefs = this.activity.getApplicationContext().getSharedPreferences("NotificationBadge", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear followed by apply removes every key in the NotificationBadge file; apply writes to
        // disk asynchronously.
        editor.clear();
        editor.apply();

        // Only SIGN and SEND modes drop a model list; any other mode leaves the model unchanged.
        if (this.activity.mode == PhysicalPaymentActivity.PaymentMode.SIGN) {
            SessionState.getCommunicator().getModel().clearOrdersToBeSigned();
        } else if (this.activity.mode == PhysicalPaymentActivity.PaymentMode.SEND) {
            SessionState.getCommunicator().getModel().clearOrdersToBeSent();
        }

        Intent intent = new Intent();
        String message = "";
        // Ordinal 0 picks one of three messages from the order's state. A canceled order gives the
        // storno text; otherwise a send-allowed order gives the sign text, and any other order the
        // VEU-sign text. Ordinals 1 to 4 map to fixed messages. Any other ordinal leaves the
        // message empty, but it is still returned.
        int modeOrdinal = this.mode.ordinal();
        if (modeOrdinal == 0) {
            if (this.activity.order.isCanceled()) {
                message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_VeuStorno);
            } else {
                if (this.activity.order.isSendAllowed()) {
                    message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_Sign);
                } else {
                    message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_VeuSign);
                }
            }
        } else if (modeOrdinal == 1) {
            message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_SignAndSent);
        } else if (modeOrdinal == 2) {
            message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_Sent);
        } else if (modeOrdinal == 3) {
            message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_VeuSign);
        } else if (modeOrdinal == 4) {
            message = this.activity.getResources().getString(R.string.Payment_SuccessMessage_VeuStorno);
        }
        intent.putExtra("message", message);
        // setResult must come before finish, or the caller would not receive RESULT_OK and the
        // message extra.
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }

    public PaymentResultRunnable(PhysicalPaymentActivity physicalPaymentActivity, PhysicalPaymentActivity.SignAction resultMode) {
        this.activity = physicalPaymentActivity;
        this.mode = resultMode;
    }
}
