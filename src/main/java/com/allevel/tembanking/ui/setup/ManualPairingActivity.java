package com.allevel.tembanking.ui.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.session.SessionState;
import app.ui.guard.ButtonCornerAdjuster;
import app.setup.tasks.PairingBaseActivity;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.QuitAppActivity;

/**
 * This class manages the manual pairing view. Here the user enters his SBusiness user ID and
 * the URL of the server to be used for SBusiness. These data is then sent to the SBusiness server
 * in order to get device credentials for this device.
 * 
 */
public class ManualPairingActivity extends PairingBaseActivity implements TbResponseReceiver {
	/**
	 * The input field whose placeholder is updated: FIRST_FIELD is the user id input,
	 * SECOND_FIELD is the url input.
	 *
	 */
	public enum FocusField{ FIRST_FIELD,SECOND_FIELD }

	/** Indicates that focus is on the <code>userIdInput</code> or on the <code>urlInput</code> edit text */
	public FocusField focusedField = FocusField.FIRST_FIELD;
	
	/** Input field for the user ID */
    public EditText userIdInput;
	
	/** Input field for the URL of the server the user should enter */
    public EditText urlInput;
	
	/** Button to continue with next step after entering all information */
    public Button nextButton;
	
	/** Progress bar shown while waiting for the pairing response */
    public ProgressBar waitingProgress;
	
	/** Placeholder for the server url information the user has to enter */
    public TextView urlPlaceholder;
	
	/** Placeholder for the user id information the user has to enter */
    public TextView userPlaceholder;

	/** Dialog showing that theinput data was invalid(not complete or not valid url) */
    public AlertDialog dialog;
 
	/**
	 * Compared with a text length in the URL watcher, where 0 means the field is empty.
	 */
	public static final int EMPTY_LENGTH = 0;
    
	/**
	 * On create, update all corresponding UI elements.
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {    
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_manual_pairing);

		userIdInput = (EditText)findViewById(R.id.manual_pairing_user_id_editText);
		urlInput = (EditText)findViewById(R.id.manual_pairing_url_editText);
		nextButton = (Button)findViewById(R.id.manual_pairing_next_button);
		waitingProgress = ((ProgressBar)findViewById(R.id.qr_pairing_manual_waiting_progressBar));

		// Tints the indeterminate spinner with a fixed opaque colour. SRC_ATOP keeps the
		// drawable's own shape.
		waitingProgress.getIndeterminateDrawable().setColorFilter(0xFF808080, android.graphics.PorterDuff.Mode.SRC_ATOP);

        userPlaceholder = (TextView) findViewById(R.id.magic_placeholder_user_textView);
        urlPlaceholder = (TextView) findViewById(R.id.magic_placeholder_url_textView);

        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                tappedNext(v);
                return true;
            }
        });

        // The layout must give the button a GradientDrawable background, or this cast fails. Both
        // focus listeners change this one drawable instance.
        final GradientDrawable buttonBackground = (GradientDrawable)nextButton.getBackground();

        userIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit of the user id, including clearing it, makes FIRST_FIELD current again.
                focusedField = FocusField.FIRST_FIELD;
                int charactersCounter = s.length();
                updatePlaceholders(charactersCounter);
            }
        });

        urlInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int charactersCounter = s.length();
                // A non-empty URL moves focusedField to SECOND_FIELD, and so does emptying the
                // URL field while the user is in it, so the count goes to the URL placeholder.
                if( charactersCounter != EMPTY_LENGTH || urlInput.hasFocus()) {
                    focusedField = FocusField.SECOND_FIELD;
                }
                updatePlaceholders(charactersCounter);
            }
        });

        userIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Each listener gets its own ButtonCornerAdjuster, created with the listener in onCreate. The
            // params object is the button's own LayoutParams instance.
            ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) nextButton.getLayoutParams();
            ButtonCornerAdjuster cornerAdjuster = new ButtonCornerAdjuster(nextButton, getBaseContext());
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The adjuster gets both gaining and losing focus. Margins and corner radius are only
                // changed on gaining focus and are not restored here.
                cornerAdjuster.setFlatStyle(hasFocus);
                if (hasFocus) {
                    buttonParams.setMarginStart(0);
                    buttonParams.setMarginEnd(0);
                    buttonParams.bottomMargin = 0;
                    nextButton.setLayoutParams(buttonParams);
                    buttonBackground.setCornerRadius(0);
                    nextButton.setBackground(buttonBackground);
                }
            }
        });

        urlInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) nextButton.getLayoutParams();
            ButtonCornerAdjuster cornerAdjuster = new ButtonCornerAdjuster(nextButton, getBaseContext());

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cornerAdjuster.setFlatStyle(hasFocus);
                if (hasFocus) {
                    buttonParams.setMarginStart(0);
                    buttonParams.setMarginEnd(0);
                    buttonParams.bottomMargin = 0;
                    nextButton.setLayoutParams(buttonParams);
                    buttonBackground.setCornerRadius(0);
                    nextButton.setBackground(buttonBackground);
                }
            }
        });

        // Hidden at creation; onStart then runs displayNormalInput, which recomputes them from the
        // field contents.
        userPlaceholder.setVisibility(View.INVISIBLE);
        urlPlaceholder.setVisibility(View.INVISIBLE);
	}

	/**
	 * Displays the magic placeholders according to the user's input/focusState;
	 * @param numberOfTypedCharacters the number of typed characters
	 */
	public final void updatePlaceholders(int numberOfTypedCharacters) {
		switch (this.focusedField) {
            case FIRST_FIELD: {
                // The check for INVISIBLE keeps later keystrokes from restarting the animation.
                // Each frame sets VISIBLE, so from the first frame on the check fails.
                if (numberOfTypedCharacters > 0 && userPlaceholder.getVisibility() == View.INVISIBLE) {
                    int totalMarginBottom = AppUtils.dpToPx(40, this);
                    Animation animation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                                    userPlaceholder.getLayoutParams();
                            // The margin grows linearly with interpolatedTime, from 0 to 40dp; at
                            // 0.5 it is 20dp worth of pixels.
                            params.bottomMargin =  (int)(totalMarginBottom*interpolatedTime);
                            userPlaceholder.setLayoutParams(params);
                            userPlaceholder.setVisibility(View.VISIBLE);
                        }
                    };
                    animation.setDuration(500);
                    userPlaceholder.startAnimation(animation);
                }
                else if (numberOfTypedCharacters == 0 && userPlaceholder.getVisibility() == View.VISIBLE) {
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                            userPlaceholder.getLayoutParams();
                    // While hidden, the placeholder keeps a 10dp bottom margin.
                    params.bottomMargin = AppUtils.dpToPx(10, this);
                    userPlaceholder.setLayoutParams(params);
                    userPlaceholder.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case SECOND_FIELD: {
                TbLog.logInfo("0");
                // Same rules as the user id placeholder, applied to the URL placeholder.
                if (numberOfTypedCharacters > 0 && urlPlaceholder.getVisibility() == View.INVISIBLE) {
                    TbLog.logInfo("1");
                    final int totalMarginBottom = AppUtils.dpToPx(40, this);
                    Animation animation = new Animation() {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)
                                    urlPlaceholder.getLayoutParams();
                            params.bottomMargin = (int)(totalMarginBottom * interpolatedTime);
                            urlPlaceholder.setLayoutParams(params);
                            urlPlaceholder.setVisibility(View.VISIBLE);
                        }
                    };
                    animation.setDuration(500);
                    urlPlaceholder.startAnimation(animation);
                }
                else if (numberOfTypedCharacters == 0 && urlPlaceholder.getVisibility() == View.VISIBLE) {
                    TbLog.logInfo("HIDE IT");
                    ConstraintLayout.LayoutParams params;
                    int bottomMargin = AppUtils.dpToPx(10, this);
                    params = (ConstraintLayout.LayoutParams) urlPlaceholder.getLayoutParams();
                    params.bottomMargin = bottomMargin;
                    urlPlaceholder.setLayoutParams(params);
                    urlPlaceholder.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
	}

	/**
	 * Shows the input fields again and hides the waiting progress bar and text view.
	 */
	public final void displayNormalInput() {
		TbLog.logInfo("displayNormalInput()");

		// show the soft keyboard for the user id input
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(userIdInput, 0);

		userIdInput.setVisibility(View.VISIBLE);
		urlInput.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
        // Both placeholders are forced to VISIBLE before updatePlaceholders runs. An empty field
        // then takes the hide branch, which resets its margin to 10dp. A filled field matches
        // neither branch, so it stays shown without replaying the animation.
        urlPlaceholder.setVisibility(View.VISIBLE);
        userPlaceholder.setVisibility(View.VISIBLE);

		// The order matters: the URL placeholder is settled first, then the user id one, so
		// focusedField ends as FIRST_FIELD and the next tap on the button moves focus to the URL
		// field instead of submitting.
		focusedField = FocusField.SECOND_FIELD;
		updatePlaceholders(urlInput.getText().length());

		focusedField = FocusField.FIRST_FIELD;
		updatePlaceholders(userIdInput.getText().length());

		// hide the wait progress meter and corresponding text
		findViewById(R.id.qr_pairing_manual_waiting_progressBar).setVisibility(View.INVISIBLE);
		findViewById(R.id.qr_pairing_manual_waiting_textView).setVisibility(View.INVISIBLE);
	}

	/**
	 * Event handler for touching the button. If no or invalid data was entered, an alert
	 * indicating that issue will be shown. On valid data, the server is notified, the
	 * input elements are replaced by the progress bar and a waiting label.
	 * 
	 *  @param view	the view that received a tap
	 */
	public void tappedNext(View view) {
		// possible errors which can occur
        if(focusedField != FocusField.FIRST_FIELD) {
            final String userID = userIdInput.getText().toString();
            String serverURL = urlInput.getText().toString();

            // Every path that reaches showInvalidInputDialog assigns both ids. The successful path
            // returns before it.
            int titleResourceId, messageResourceId;

            // check that user id and url are not empty
            if (userID.length() == 0 || serverURL.length() == 0) {
                titleResourceId = R.string.ManualPairing_IncompleteInformation;
                messageResourceId = R.string.ManualPairing_PleaseFillUserIdAndUrl;
            } else {
                // check if protocol scheme for URL is present, if not, add https
                if (!serverURL.startsWith("http://") && !serverURL.startsWith("https://")) {
                    serverURL = ViewUtils.concat("https://", serverURL);
                }

                // server url is not in white list
                if (!AppUtils.isUrlWhitelisted(serverURL)) {
                    titleResourceId = R.string.ManualPairing_InvalidUrlTitle;
                    messageResourceId = R.string.ManualPairing_InvalidUrlMessage;
                } else {
                    // Device model and manufacturer go with the user id and URL in the pairing
                    // request.
                    WebserviceOperation pairingOperation = SessionState.getCommunicator().createPairingOperation(
                            userID, serverURL, Build.MODEL, Build.MANUFACTURER);
                    // listen for the response
                    pairingOperation.receiver = this;
                    // submit the operation to the client
                    SessionState.getCommunicator().getClient().submit(pairingOperation);
                    // show the waiting view
                    showWaiting();
                    return;
                }
            }

            // there was an error
            // present an Alert with a short explanation of the issues
            showInvalidInputDialog(titleResourceId, messageResourceId);
        }
        else {
            focusedField = FocusField.SECOND_FIELD;
            urlInput.requestFocus();
        }

	}
	
	/** 
	 * Called when user hits the button back
	 */
	@Override
	public void onBackPressed() {
		// if the pairing was requested by the user: go back to setup
		boolean isBackAllowed = getIntent().getBooleanExtra("goBackPermitted", false);
		// Missing extra means false, and then back goes to the double-tap quit.
		if (isBackAllowed) {
			finish();
		} else {
			QuitAppActivity.quitOnDoubleTap(this); // quit app and exit
		}
	}

	/**
	 * Shows a dialog with the given info;
	 * @param titleResourceId title's resource id
	 * @param messageResourceId message' resource id
	 */
	public final void showInvalidInputDialog(int titleResourceId, int messageResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleResourceId);
        builder.setMessage(messageResourceId);
        // A null listener just closes the dialog.
        builder.setPositiveButton(R.string.Button_OK, null);
        // Kept in the field so onPause can dismiss it.
        dialog = builder.create();
        dialog.show();
    }
	
	/**
	 * Shows wait message and hides input elements
	 */
	public final void showWaiting() {
        // getCurrentFocus returns null when no view has focus, and then there is no keyboard to
        // hide.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            // hide the soft keyboard
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    currentFocus.getWindowToken(), 0);
        }

		// user id and url input etc. should not be shown
		userIdInput.setVisibility(View.INVISIBLE);
		urlInput.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
        urlPlaceholder.setVisibility(View.INVISIBLE);
        userPlaceholder.setVisibility(View.INVISIBLE);

		// ensure that the progress meter and text view are displayed 
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.qr_pairing_manual_waiting_progressBar).setVisibility(View.VISIBLE);
				findViewById(R.id.qr_pairing_manual_waiting_textView).setVisibility(View.VISIBLE);		
			}});
	}
	
	/**
	 * Displays the normal input again when the activity is restarted.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		TbLog.logInfo("onRestart()");
		displayNormalInput();
	}
	
	/**
	 * In general the same as onRestart(), but we need that for the first start (onRestart() not called then).
	 */
	@Override
	public void onStart() {
		super.onStart();
		// onStart also runs after onCreate, so this covers the first display.
		displayNormalInput();
	}
	
	/**
	 * Override from TbResponseReceiver protocol. Here the good case will be handled. Note that 
	 * the operation will indicate which action took place after a successful request.
	 *  
	 * @param operation the operation which successfully finished
	 *  
	 * @see TbResponseReceiver
	 */
	@Override
	public void receivedResponseForRequest(WebserviceOperation operation) {
		// The switch to KeyCompareActivity goes through runOnUiThread, so this callback may come
		// from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent keyCompareIntent = new Intent(ManualPairingActivity.this, KeyCompareActivity.class);
				startActivity(keyCompareIntent); // show next view - compare key pairing
			}
		});
	}

	/**
	 * Override from TbResponseReceiver protocol. Here the error case will be handled. 
	 *  
	 * @param operation the operation which indicated an error situation
	 * @param title title of the error
	 * @param message message text of the error
	 *  
	 * @see TbResponseReceiver
	 */
	@Override
	public void errorForRequest(WebserviceOperation operation, String title, String message) {
		// dispatch to main thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TbLog.logInfo("displayDisconnected()");

				// hide currently shown user input
				userIdInput.setVisibility(View.INVISIBLE);
				urlInput.setVisibility(View.INVISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				findViewById(R.id.qr_pairing_manual_waiting_progressBar).setVisibility(View.INVISIBLE);
				findViewById(R.id.qr_pairing_manual_waiting_textView).setVisibility(View.INVISIBLE);
                urlPlaceholder.setVisibility(View.INVISIBLE);
                userPlaceholder.setVisibility(View.INVISIBLE);

				// show alert with possibility to retry or correct the input
				AlertDialog.Builder builder = new AlertDialog.Builder(ManualPairingActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);

				builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// open client for new connection attempts
						SessionState.getCommunicator().getClient().retryFailed();

						showWaiting(); // ready for next state
					}
				});

				builder.setNegativeButton(R.string.Button_CorrectInput, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// tell client no more attempts comming at the moment
						SessionState.getCommunicator().getClient().clearFailed();

						// prepare to display user input again
						displayNormalInput();
					}
				});

				// show alert
				builder.setCancelable(false);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * When the activity is paused (e.g. device rotation) and an alert dialog is present, this method
	 * closes the dialog.
	 */
	@Override
	public void onPause() {
		// Only the input dialog is tracked here, and the field is cleared so a later pause does
		// not dismiss it twice.
		if (dialog != null) {
			// close dialog because activity will be re-drawn
			dialog.dismiss();
			dialog = null;
		}
		super.onPause(); // pass pause call through chain
	}
}
