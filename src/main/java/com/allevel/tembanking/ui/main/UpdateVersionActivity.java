/*
 * Shows an update prompt for an installed version the session model treats as deprecated. It first
 * reports the device model, the manufacturer and the app's version name to the service, ignoring
 * both the response and any error. It then asks the model whether the version is only deprecated
 * soon and picks the texts to match. Only in that case is the skip button active, handled by
 * UpdateVersionClickListener. The update button opens the app's store page through a market URI,
 * and the back key is routed to QuitAppActivity.
 */
package com.allevel.tembanking.ui.main;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.LoggedInActivity;
import app.payment.signing.UpdateVersionClickListener;
import app.session.SessionState;

import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.QuitAppActivity;

public class UpdateVersionActivity extends LoggedInActivity {
    public TextView titleTopTextView;
    public TextView titleBottomTextView;
    public TextView explanationTextView;
    public Button updateButton;
    public Button skipButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.locked) {
            return;
        }

        setContentView(R.layout.activity_update_version);

        titleTopTextView = (TextView)findViewById(R.id.deprecated_version_title_top_textView);
        titleBottomTextView = (TextView)findViewById(R.id.deprecated_version_title_bottom_textView);
        explanationTextView = (TextView)findViewById(R.id.deprecated_version_explanation_textView);
        updateButton = (Button)findViewById(R.id.deprecated_update_button);
        skipButton = (Button)findViewById(R.id.deprecated_skip_button);

        // Starts empty, so an empty version name is reported when the package lookup fails.
        String versionName = new String();

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            versionName = pInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            TbLog.logError("Current version number could not be fetched");
        }

        // Send the device information to the service.
        WebserviceOperation request = SessionState.getCommunicator().createServiceOperation("", "", Build.MODEL, Build.MANUFACTURER, versionName);
        // Both callbacks only log, so the outcome of the report never changes what this screen
        // shows.
        request.receiver = new TbResponseReceiver() {
            @Override
            public void receivedResponseForRequest(WebserviceOperation request) {
                TbLog.logVerbose("Response needs no special handling.");
            }

            @Override
            public void errorForRequest(WebserviceOperation request, String errorCode, String errorMessage) {
                TbLog.logVerbose("Error needs no special handling.");
            }
        };
        ViewUtils.submitOperation(request);

        // Stays false when the version cannot be read, which selects the fully deprecated texts
        // and hides the skip button.
        boolean deprecatedSoon = false;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            versionName = pInfo.versionName;
            deprecatedSoon = SessionState.getCommunicator().getModel().isMobileVersionDeprecated(versionName);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            TbLog.logError("Current version number could not be fetched");
        }

        if (deprecatedSoon) {
            titleTopTextView.setText(R.string.UpdateVersion_DeprecatedSoon_TopTitle);
            titleBottomTextView.setText(R.string.UpdateVersion_DeprecatedSoon_BottomTitle);
            explanationTextView.setText(R.string.UpdateVersion_DeprecatedSoon_Description_Android);
            skipButton.setOnClickListener(new UpdateVersionClickListener(this));
        } else {
            titleTopTextView.setText(R.string.UpdateVersion_Deprecated_TopTitle);
            titleBottomTextView.setText(R.string.UpdateVersion_Deprecated_BottomTitle);
            explanationTextView.setText(R.string.UpdateVersion_Deprecated_Description_Android);
            // INVISIBLE keeps the button's space in the layout, unlike GONE, so the update button
            // stays where it is.
            skipButton.setVisibility(View.INVISIBLE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Use market intent
                Intent appIntent = new Intent(Intent.ACTION_VIEW);
                // The market scheme with the package name is opened by whichever installed app
                // handles that scheme.
                appIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                startActivity(appIntent);
            }
        });
    }

    /**
     * Hands the back key over to QuitAppActivity.
     */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default back navigation does not run.
        QuitAppActivity.quitOnDoubleTap(this);
    }
}
