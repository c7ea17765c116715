/*
 * License acceptance step shown in a window that blocks screenshots. The description resource is
 * split into plain text and a clickable link part, the checkbox enables or disables the confirm
 * button, and confirming moves on to PasswordCreationActivity. Back opens the quit flow instead of
 * leaving.
 */
package com.allevel.tembanking.ui.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import app.setup.tasks.LicenseLinkSpan;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.ui.QuitAppActivity;

public class LicenseAcceptActivity extends Activity {

	public static final int REQUEST_CODE;

	static {
		// The constant is 0, assigned in the static initializer.
		REQUEST_CODE = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_accept);

		// FLAG_SECURE keeps the window out of screenshots and screen recordings.
		getWindow().setFlags((int) WindowManager.LayoutParams.FLAG_SECURE, (int) WindowManager.LayoutParams.FLAG_SECURE);

		String licenseDescription =
		getString(R.string.AcceptLicense_Description);

		//get views
		TextView description = (TextView) findViewById(R.id.license_accept_explanation_textview);

		// The text needs at least two "<a>" markers: "Read <a>terms<a> now" splits into "Read ",
		// "terms", " now"; with fewer markers the index accesses below throw
		// ArrayIndexOutOfBoundsException.
		String[] splittedLicenseDescription = licenseDescription.split("<a>");
		SpannableString spannableString = new SpannableString(splittedLicenseDescription[1]);
		LicenseLinkSpan linkSpan = new LicenseLinkSpan(this);

		description.setText(splittedLicenseDescription[0]);
		spannableString.setSpan(linkSpan, 0, splittedLicenseDescription[1].length(), 0);

		// Without LinkMovementMethod, taps would not reach the clickable span.
		description.setMovementMethod(LinkMovementMethod.getInstance());
		description.append(spannableString);
		description.append(splittedLicenseDescription[2]);


	}

	@Override
	public void onBackPressed() {
		QuitAppActivity.startQuitActivity(this);
	}

	public void tappedCheckbox(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		Button confirmButton = (Button) findViewById(R.id.license_accept_confirm_button);
		// The button is enabled exactly while the box is checked.
		confirmButton.setEnabled(checked);
	}

	public void tappedConfirm(View view){
		Intent intent = new Intent(this, PasswordCreationActivity.class);
		startActivity(intent);
		// Finishing keeps back presses in password creation from returning to this screen.
		finish();
	}
}
