/*
 * Sets the enabled state of the start button on the setup-done screen to the flag given at
 * construction; as a Runnable it can be posted to that screen's UI thread.
 */
package app.setup.tasks;

import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.setup.SetupDoneActivity;

public class SetupDoneButtonTask implements Runnable {

    public final SetupDoneActivity setupDoneActivity;
    public final boolean enabled;

    public SetupDoneButtonTask(SetupDoneActivity setupDoneActivity, boolean buttonEnabled) {
        this.setupDoneActivity = setupDoneActivity;
        this.enabled = buttonEnabled;
    }

    @Override
    public void run() {
        View startButton = setupDoneActivity.findViewById(R.id.setup_done_start_button);
        startButton.setEnabled(enabled);
    }
}
