package com.allevel.tembanking.ui.menu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import app.ui.LoggedInActivity;
import app.ui.callbacks.AutoLogoutOptionClickListener;
import app.ui.guard.ThemeColors;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.util.TimerApplication;

import java.util.Timer;

/**
 * Lets the user pick the idle time after which the app logs out. The choice is stored under
 * "AutoLogoutTime", which TimerApplication reads when it starts its timer.
 */
public class AutoLogoutActivity extends LoggedInActivity
{
    // Minutes offered; TimerApplication's default of 5 is among them.
    public int[] minuteOptions = {1, 2, 5, 10, 15};
    public final Options options = new Options();
    public final Callback callback = new Callback();

    /**
     * Told by AutoLogoutOptionClickListener after a new time has been stored.
     */
    public interface OnTimeChangedListener
    {
        void onTimeChanged();
    }

    public static class Callback
    {
        public OnTimeChangedListener listener;
    }

    /**
     * One row per entry of minuteOptions; the stored time is checked.
     */
    public class Options extends BaseAdapter
    {
        public final AutoLogoutActivity activity = AutoLogoutActivity.this;

        public class Option
        {
            public final Options options = Options.this;
        }

        @Override
        public int getCount()
        {
            return minuteOptions.length;
        }

        @Override
        public Object getItem(int position)
        {
            return minuteOptions[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, parent, false);
            }
            CheckedTextView row = (CheckedTextView) convertView;
            row.setText(getString(R.string.AutoLogout_MinutesOption, minuteOptions[position]));
            // Without a stored value TimerApplication uses 5 minutes.
            long selected = TbPreferences.contains("AutoLogoutTime") ? TbPreferences.integerForKey("AutoLogoutTime") : 5;
            row.setChecked(minuteOptions[position] == selected);
            row.setOnClickListener(new AutoLogoutOptionClickListener(new Option(), position));
            return row;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (locked)
        {
            return;
        }
        setContentView(R.layout.activity_auto_logout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.MoreMenu_Entry_AutoLogout);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        ((ListView) findViewById(R.id.auto_logout_listView)).setAdapter(options);

        callback.listener = new OnTimeChangedListener()
        {
            @Override
            public void onTimeChanged()
            {
                // A cancelled Timer takes no new tasks, so a fresh one runs the new time.
                TimerApplication application = TimerApplication.instance;
                if (application != null)
                {
                    application.logoutTimer.cancel();
                    application.logoutTimer = new Timer();
                    application.startLogoutTimer();
                }
                options.notifyDataSetChanged();
            }
        };
    }
}
