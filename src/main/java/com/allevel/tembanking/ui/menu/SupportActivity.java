/*
 * Builds the support screen for a logged-in user from values in the session model. After the base
 * class setup it stops when `locked` is set; otherwise it inflates the layout and colors the
 * toolbar, status bar and labels from ThemeColors. It then fills the content fields once with the
 * support phone, support mail, app and server version, a shortened server URL and the user name.
 */
package com.allevel.tembanking.ui.menu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.guard.ThemeColors;
import app.ui.LoggedInActivity;

import com.allevel.sbusiness.R;

public class SupportActivity extends LoggedInActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class has flagged the activity as locked, no layout or content is set up
		// at all.
		if (locked) {
			return;
		}

		setContentView(R.layout.activity_support);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setTitle("");
		// back button in toolbar
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// Same toolbar view as above, looked up again only to apply the theme colors.
		Toolbar toolbarToColorize = (Toolbar) findViewById(R.id.toolbar);
		toolbarToColorize.setBackgroundColor(ThemeColors.secondaryColor);
		toolbarToColorize.setTitleTextColor(ThemeColors.infoColor);
		Window window = this.getWindow();
		window.setStatusBarColor(ThemeColors.dividerColor);

		TextView supportEmailTextView = (TextView) findViewById(R.id.support_email_textView);
		supportEmailTextView.setTextColor(ThemeColors.primaryColor);

		TextView supportPhoneTextView = (TextView) findViewById(R.id.support_phone_textView);
		supportPhoneTextView.setTextColor(ThemeColors.primaryColor);

		TextView supportAppVersionTextView = (TextView) findViewById(R.id.support_app_version_textView);
		supportAppVersionTextView.setTextColor(ThemeColors.primaryColor);

		TextView supportPairingInfoTextView = (TextView) findViewById(R.id.support_pairing_info_textView);
		supportPairingInfoTextView.setTextColor(ThemeColors.primaryColor);

		String phone = SessionState.getCommunicator().getModel().getSupportPhoneWithCharges();
		TextView phoneField = (TextView) findViewById(R.id.support_phone_content_textView);
		phoneField.setText(phone);

		String email = SessionState.getCommunicator().getModel().getSupportMail();
		TextView emailField = (TextView) findViewById(R.id.support_email_content_textView);
		emailField.setText(email);

		String version = "4.1.12-159";
		String serverVersion = SessionState.getCommunicator().getModel().getServerVersion();

		// Example: a server version "S" gives "4.1.12-159 (S)".
		String appVersion = version + " (" + serverVersion + ")";
		TextView appVersionField = (TextView) findViewById(R.id.support_app_version_content_textView);
		appVersionField.setText(appVersion);

		// Server URL gets merely shown as info, hence we delete the webservice paths, for convenience.
		String serverUrl = SessionState.getCommunicator().getModel().getUrl();
		String appPart = "/fiku/webservice-api/";
		String oldPart = "/webservice-api/app/";
		// Each replace removes every occurrence, in this order, so "base/fiku/webservice-api/"
		// shows as "base" and "base/webservice-api/app/" also shows as "base".
		String filteredUrl = serverUrl.replace(appPart, "");
		filteredUrl = filteredUrl.replace(oldPart, "");

		TextView urlField = (TextView) findViewById(R.id.support_pairing_info_content_textView);
		urlField.setText(filteredUrl);

		String username = SessionState.getCommunicator().getModel().getUser();
		TextView usernameField = (TextView) findViewById(R.id.support_pairing_user_content_textView);
		usernameField.setText(username);
	}
}
