/*
 * Reveals the progress bar and the waiting text on the password creation screen. It only makes
 * them visible and never hides them; as a Runnable it can be posted to the UI thread.
 */
package app.setup.tasks;

import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.setup.PasswordCreationActivity;

public class ShowWaitingProgressTask implements Runnable {
    public final PasswordCreationActivity passwordCreationActivity;

    public ShowWaitingProgressTask(PasswordCreationActivity passwordCreationActivity) {
        this.passwordCreationActivity = passwordCreationActivity;
    }

    @Override
    public void run() {
        View progressBar = passwordCreationActivity.findViewById(R.id.password_creation_progressBar);
        progressBar.setVisibility(View.VISIBLE);

        View waitingText = passwordCreationActivity.findViewById(R.id.password_creation_waiting_textView);
        waitingText.setVisibility(View.VISIBLE);
    }
}
