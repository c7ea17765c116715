/*
 * Saves the auto-logout time the user picked and tells the activity's listener that the timer
 * changed. Each option row gets its own listener, and its index selects that row's entry in the
 * activity's minuteOptions array.
 */
package app.ui.callbacks;

import android.view.View;

import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.ui.menu.AutoLogoutActivity;

public final class AutoLogoutOptionClickListener implements View.OnClickListener
{
    public final AutoLogoutActivity.Options.Option owner;
    public final int index;

    public AutoLogoutOptionClickListener(AutoLogoutActivity.Options.Option owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void onClick(View v)
    {
        // save preference
        int minutes = owner.options.activity.minuteOptions[index];
        TbPreferences.setInteger(minutes, "AutoLogoutTime");

        // log
        TbLog.logInfo("Automatic logout timer is now set to " + minutes + " minute(s)");

        // notify about the changed timer
        owner.options.activity.callback.listener.onTimeChanged();
    }
}
