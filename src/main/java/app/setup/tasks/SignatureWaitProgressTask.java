/*
 * Reveals the waiting progress bar and waiting text on the signature password screen. Both views
 * are looked up in that screen's layout when the task runs, so it must run on the UI thread after
 * the content view is set.
 */
package app.setup.tasks;

import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.setup.SignaturePasswordActivity;

public class SignatureWaitProgressTask implements Runnable {
    public final SignaturePasswordActivity signaturePasswordActivity;
    public SignatureWaitProgressTask(SignaturePasswordActivity signaturePasswordActivity) {
        this.signaturePasswordActivity = signaturePasswordActivity;
    }

    @Override
    public void run() {
        View progressBar = signaturePasswordActivity.findViewById(R.id.signature_password_waiting_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        View waitingText = signaturePasswordActivity.findViewById(R.id.password_creation_waiting_textView);
        waitingText.setVisibility(View.VISIBLE);
    }
}
