/*
 * Shows the session model's password rules as a dimmed popup sized relative to the screen. Each
 * rule line follows one scheme: a value of 0 hides the line, 1 picks the singular string, and any
 * other value, negatives included, picks the plural string formatted with the number. When the
 * numbers-only flag is set, the two length lines use numbers-only wording, and the digit,
 * uppercase, lowercase and special-character lines are hidden. tappedDone closes the popup.
 */
package com.allevel.tembanking.ui.misc;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import app.session.SessionState;

import com.allevel.sbusiness.R;

public class PasswordPolicyPopupActivity extends Activity {

	public TextView minLengthTextView;
	public TextView maxLengthTextView;
	public TextView minDigitsTextView;
	public TextView minUppercaseTextView;
	public TextView minLowercaseTextView;
	public TextView minSpecialCharTextView;
	public TextView numbersOnlyTextView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//show layout first
		setContentView(R.layout.activity_popup_password_policy);

		//setup window size
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The casts truncate: a 1080 × 1920 px display gives an 810 × 1152 px window.
		int width = (int) (dm.widthPixels * 0.75);
		int height = (int) (dm.heightPixels * 0.6);
		getWindow().setLayout(width, height);

		//setup window dim
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// FLAG_DIM_BEHIND turns dimming on, and dimAmount sets how dark it is, from 0 for none to
		// 1 for fully dark.
		getWindow().getAttributes().dimAmount = 0.6f;

		//get views
		minLengthTextView = (TextView) findViewById(R.id.password_policy_min_length_textView);
		maxLengthTextView = (TextView) findViewById(R.id.password_policy_max_length_textView);
		minDigitsTextView = (TextView) findViewById(R.id.password_policy_min_digits_textView);
		minUppercaseTextView = (TextView) findViewById(R.id.password_policy_min_upcase_textView);
		minLowercaseTextView = (TextView) findViewById(R.id.password_policy_min_lowcase_textView);
		minSpecialCharTextView = (TextView) findViewById(R.id.password_policy_min_spec_textView);
		numbersOnlyTextView = (TextView) findViewById(R.id.password_policy_numbers_only_textView);

		//set visibility
		boolean numbersOnly = SessionState.getCommunicator().getModel().isPwdNumbersOnly();
		// The numbers-only hint stays visible only when the flag is set.
		if (!numbersOnly){
			numbersOnlyTextView.setVisibility(View.GONE);
		}



		//set text of length restriction views

		int minLength = SessionState.getCommunicator().getModel().getPwdMinLength();
		if(minLength==0) {
			minLengthTextView.setVisibility(View.GONE);
		} else {
			String minLengthTextViewString;
			// Example: a minimum of 1 with numbers-only set uses the numbers-only singular string
			// formatted with 1; a minimum of 6 without it uses the plain plural string.
			if(minLength == 1){
				if (numbersOnly){
					minLengthTextViewString = getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMinLength_Singular, minLength);
				} else {
					minLengthTextViewString = getString(R.string.SignaturePassword_PwdMinLength_Singular, minLength);
				}
			} else {
				if (numbersOnly){
					minLengthTextViewString = getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMinLength_Plural, minLength);
				} else {
					minLengthTextViewString = getString(R.string.SignaturePassword_PwdMinLength_Plural, minLength);
				}
			}

			minLengthTextView.setText(minLengthTextViewString);
		}

		int maxLength = SessionState.getCommunicator().getModel().getPwdMaxLength();
		// A maximum of 0 hides the line instead of showing a limit of zero.
		if(maxLength==0) {
			maxLengthTextView.setVisibility(View.GONE);
		} else {
			String maxLengthTextViewString;
			if(maxLength == 1){
				if (numbersOnly){
					maxLengthTextViewString = getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMaxLength_Singular, maxLength);
				} else {
					maxLengthTextViewString = getString(R.string.SignaturePassword_PwdMaxLength_Singular, maxLength);
				}
			} else {
				if (numbersOnly){
					maxLengthTextViewString = getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMaxLength_Plural, maxLength);
				} else {
					maxLengthTextViewString = getString(R.string.SignaturePassword_PwdMaxLength_Plural, maxLength);
				}
			}

			maxLengthTextView.setText(maxLengthTextViewString);
		}


		// Reads the flag from the model again rather than using numbersOnly; both agree unless the
		// model changes in between.
		if (SessionState.getCommunicator().getModel().isPwdNumbersOnly()){
			minDigitsTextView.setVisibility(View.GONE);
			minUppercaseTextView.setVisibility(View.GONE);
			minLowercaseTextView.setVisibility(View.GONE);
			minSpecialCharTextView.setVisibility(View.GONE);
		} else {
			//set text of digits restriction views
			int minDigit = SessionState.getCommunicator().getModel().getPwdMinNumbers();
			// The four character-class rules below each repeat the 0 / 1 / other scheme, with one
			// string pair per rule.
			if(minDigit ==0) {
				minDigitsTextView.setVisibility(View.GONE);
			} else {
				String minDigitViewString;
				if (minDigit == 1) {
					minDigitViewString = getString(R.string.SignaturePassword_PwdMinNumbers_Singular, minDigit);
				} else {
					minDigitViewString = getString(R.string.SignaturePassword_PwdMinNumbers_Plural, minDigit);
				}

				minDigitsTextView.setText(minDigitViewString);
			}

			//set text of upcase restriction views
			int pwMinUpcase = SessionState.getCommunicator().getModel().getPwdMinUpcase();
			if (pwMinUpcase ==0) {
				minUppercaseTextView.setVisibility(View.GONE);
			} else {
				String minUpcaseViewString;
				if (pwMinUpcase == 1) {
					minUpcaseViewString = getString(R.string.SignaturePassword_PwdMinUpcase_Singular, pwMinUpcase);
				} else {
					minUpcaseViewString = getString(R.string.SignaturePassword_PwdMinUpcase_Plural, pwMinUpcase);
				}

				minUppercaseTextView.setText(minUpcaseViewString);
			}

			//set text of lowcase restriction views
			int pwdMinLowcase = SessionState.getCommunicator().getModel().getPwdMinLowcase();
			if (pwdMinLowcase ==0) {
				minLowercaseTextView.setVisibility(View.GONE);
			} else {
				String minLowcaseViewString;
				if (pwdMinLowcase == 1) {
					minLowcaseViewString = getString(R.string.SignaturePassword_PwdMinLowcase_Singular, pwdMinLowcase);
				} else {
					minLowcaseViewString = getString(R.string.SignaturePassword_PwdMinLowcase_Plural, pwdMinLowcase);
				}

				minLowercaseTextView.setText(minLowcaseViewString);
			}

			//set text of special char restriction views
			int pwdMinSpecialCharacter = SessionState.getCommunicator().getModel().getPwdMinSpecsign();
			if (pwdMinSpecialCharacter ==0) {
				minSpecialCharTextView.setVisibility(View.GONE);
			} else {
				String minSpecialCharViewString;
				if (pwdMinSpecialCharacter == 1) {
					minSpecialCharViewString = getString(R.string.SignaturePassword_PwdMinSpecSign_Singular, pwdMinSpecialCharacter);
				} else {
					minSpecialCharViewString = getString(R.string.SignaturePassword_PwdMinSpecSign_Plural, pwdMinSpecialCharacter);
				}

				minSpecialCharTextView.setText(minSpecialCharViewString);
			}

		}
	}

	/**
	 * Public and taking a View, the signature that Android's onClick layout attribute requires;
	 * finishing returns to the activity underneath.
	 */
	public void tappedDone(View view){
		finish();
	}
}
