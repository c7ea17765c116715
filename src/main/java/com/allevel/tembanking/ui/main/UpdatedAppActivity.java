/*
 * Shows a post-update screen with the installed version name and a scrollable description rendered
 * from an HTML string resource. Its button restores the saved app state through
 * AppUtils.restoreAppState and then closes the screen. The back key is handed to QuitAppActivity
 * instead of the default back navigation.
 */
package com.allevel.tembanking.ui.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.LoggedInActivity;

import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.QuitAppActivity;

public class UpdatedAppActivity extends LoggedInActivity {
    public TextView descriptionTextView;
    public Button restartButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.locked) {
            return;
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            setContentView(R.layout.activity_updated_app);
            TextView versionTextView = (TextView)findViewById(R.id.version_textView);
            versionTextView.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            TbLog.logError("Could not fetch version number");
            e.printStackTrace();
        }

        descriptionTextView = (TextView)findViewById(R.id.textView_updated_description);
        // The movement method lets the text view scroll its own content, and Html.fromHtml turns
        // the markup in the string resource into styled text.
        descriptionTextView.setMovementMethod(new ScrollingMovementMethod());
        descriptionTextView.setText(Html.fromHtml(getString(R.string.UpdatedApp_Description)));

        restartButton = (Button)findViewById(R.id.button);
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue from the saved state and close this screen.
                AppUtils.restoreAppState(getBaseContext());
                finish();
            }
        });
    }

    /**
     * Hands the back key over to QuitAppActivity.
     */
    @Override
    public void onBackPressed() {
        QuitAppActivity.quitOnDoubleTap(this);
    }
}
