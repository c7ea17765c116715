/*
 * Lets the user type a new passcode twice, keeps the length and match indicators and the floating
 * labels in step with each edit, and on confirm checks the input and starts setup. The two text
 * watchers set the shared currentField and then call updatePlaceholders and updateIndicators,
 * which both branch on that field. tappedConfirm reads the same field to decide whether to move
 * focus to the confirmation field or compare the two strings. Once the passcode has at least 8
 * characters, both entries match and the jailbreak check returns false, the form is hidden,
 * ShowWaitingProgressTask runs, and DatabaseSetupTask gets the passcode on a new thread.
 */
package com.allevel.tembanking.ui.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.guard.ButtonCornerAdjuster;
import app.ui.guard.OverlayDetector;
import app.ui.guard.ThemeColors;
import app.util.AppUtils;
import app.setup.tasks.ShowWaitingProgressTask;
import app.setup.tasks.DatabaseSetupTask;
import app.security.detection.JailbreakDetector;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.QuitAppActivity;

/** The user chooses & confirms its new passcode. */
public class PasswordCreationActivity extends Activity {


    /**
     * Marks which of the two fields the latest edit or confirm step concerns; updatePlaceholders,
     * updateIndicators and tappedConfirm branch on it, so it must be set before they are called.
     */
    public enum FocusField { FIRST_FIELD, SECOND_FIELD }
    /**
     * Starting at FIRST_FIELD makes the first valid confirm tap move focus to the confirmation
     * field instead of comparing the two entries.
     */
    public FocusField currentField = FocusField.FIRST_FIELD;

    /**
     * Compared with the confirmation length so that an empty confirmation skips updateIndicators.
     */
    public static final int EMPTY_LENGTH = 0;

    public ProgressBar progressBar;
    public EditText passwordEditText;
    public EditText confirmEditText;
    public Button confirmButton;

    public ImageView minLengthImage;
    public ImageView matchImage;
    public TextView minLengthLabel;
    public TextView matchLabel;

    public TextView passwordPlaceholderLabel;
    public TextView confirmPlaceholderLabel;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before every findViewById below, which would otherwise find no views.
        setContentView(R.layout.activity_password_creation);

        // Control Screenshot during this activity
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        OverlayDetector.watchForOverlay(this);

        // Make sure that the views in the info overlay are hidden initially.
        View waitingProgressBar = findViewById(R.id.password_creation_progressBar);
        waitingProgressBar.setVisibility(View.INVISIBLE);

        TextView waitingLabel = findViewById(R.id.password_creation_waiting_textView);
        waitingLabel.setVisibility(View.INVISIBLE);

        // Colors based on the selected theme

        ThemeColors.resetColors();

        // View references

        progressBar = findViewById(R.id.password_creation_progressBar);
        waitingLabel = findViewById(R.id.password_creation_waiting_textView);
        passwordEditText = findViewById(R.id.password_creation_pwd_editText);
        confirmEditText = findViewById(R.id.password_creation_pwd_confirm_editText);
        confirmButton = findViewById(R.id.password_creation_confirm_button);

        minLengthImage = findViewById(R.id.password_min_length_imageView);
        matchImage = findViewById(R.id.match_imageView);
        minLengthLabel = findViewById(R.id.login_length_textView);
        matchLabel = findViewById(R.id.match_textView);
        passwordPlaceholderLabel = findViewById(R.id.magic_placeholder_password_textView);
        confirmPlaceholderLabel = findViewById(R.id.magic_placeholder_password_confirm_textView);

        // INVISIBLE is the "not shown yet" state that updatePlaceholders tests, so the first typed
        // character animates each label in.
        passwordPlaceholderLabel.setVisibility(View.INVISIBLE);
        confirmPlaceholderLabel.setVisibility(View.INVISIBLE);

        // Spinner color
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);

        // The starting colors matter: updateIndicators decides what to reset by comparing
        // matchLabel's text color with errorColor and colorCheckGreen.
        minLengthImage.setColorFilter(ThemeColors.neutralColor);
        matchImage.setColorFilter(ThemeColors.neutralColor);
        minLengthLabel.setTextColor(ThemeColors.neutralColor);
        matchLabel.setTextColor(ThemeColors.neutralColor);

        passwordEditText.setTextColor(ThemeColors.textColor);
        confirmEditText.setTextColor(ThemeColors.textColor);

        // Save button shape from original drawable
        GradientDrawable confirmButtonBackgroundDrawable = (GradientDrawable) confirmButton.getBackground();

        // Every edit of the first field runs the placeholder update and then the indicator update
        // with the password length.
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                int currentLength = s.length();

                // Set before the two calls because both switch on it, so typing here always
                // targets the password label and indicators.
                currentField = FocusField.FIRST_FIELD;

                updatePlaceholders(currentLength);
                updateIndicators(currentLength);

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        confirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                int currentLength = s.length();

                // if there are texts in the confirm field

                if (currentLength != EMPTY_LENGTH) {
                    // Only a non-empty confirmation switches currentField; an emptied one leaves
                    // the field as it was, and the updatePlaceholders call below then acts on that
                    // field with length 0.
                    currentField = FocusField.SECOND_FIELD;
                    // Skipped for an empty confirmation, so the match indicator keeps its last
                    // color until a character is typed again.
                    updateIndicators(currentLength);
                }

                updatePlaceholders(currentLength);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // onEnter on confirm keyboard, just go straight through
        EditText keySecondField = findViewById(R.id.password_creation_pwd_confirm_editText);
        // Done on the confirmation keyboard takes the same path as the button; returning true
        // consumes the action, and false leaves other actions to default handling.
        keySecondField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tappedConfirm(v);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Follows the confirmation field's focus: setFlatStyle gets true on gaining focus and
        // false on losing it.
        final ButtonCornerAdjuster confirmCornerAdjuster = new ButtonCornerAdjuster(confirmButton, getBaseContext());

        confirmEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                confirmCornerAdjuster.setFlatStyle(hasFocus);
            }
        });

        // Captured once and changed in place by the password field's focus listener.
        final ConstraintLayout.LayoutParams confirmLayoutParams = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
        // Also wraps confirmButton, but is driven by the password field's focus.
        final ButtonCornerAdjuster passwordCornerAdjuster = new ButtonCornerAdjuster(confirmButton, getBaseContext());

        passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                passwordCornerAdjuster.setFlatStyle(hasFocus);

                // Only gaining focus changes the layout; losing focus restores neither the margins
                // nor the corner radius, so the button stays full width with square corners.
                if (hasFocus) {
                    // Stretch the confirm button to the full width with square corners
                    confirmLayoutParams.setMarginStart(0);
                    confirmLayoutParams.setMarginEnd(0);
                    confirmLayoutParams.bottomMargin = 0;
                    confirmButton.setLayoutParams(confirmLayoutParams);
                    // Changes the drawable taken from the button's background before the listeners
                    // were added, so the button keeps its shape and only the radius changes.
                    confirmButtonBackgroundDrawable.setCornerRadius(0.0f);
                    confirmButton.setBackground(confirmButtonBackgroundDrawable);
                }
            }
        });
    }


    /**
     * Shows the floating label of the currentField field when its text goes from empty to
     * non-empty, and hides it when the text becomes empty. length is that field's text length. The
     * visibility checks make each change happen once rather than on every keystroke.
     */
    public final void updatePlaceholders(int length){
        // Placeholder label grow animation
        switch (currentField) {
            case FIRST_FIELD:
                // The INVISIBLE check starts the animation only when the label is not yet shown:
                // typing "a" animates it, and "ab" finds it already VISIBLE and does nothing.
                if (length > 0 && passwordPlaceholderLabel.getVisibility() == View.INVISIBLE) {
                    final int targetDp= 40;
                    // 40 dp is converted to pixels by AppUtils.dpToPx; it is the bottom margin the
                    // label reaches at the end of the animation.
                    final int targetHeight = AppUtils.dpToPx(targetDp,this);

                    Animation anim = new Animation()
                    {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            // Grow the bottom margin
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)passwordPlaceholderLabel.getLayoutParams();
                            // The margin grows with the animation's progress; for example, a
                            // targetHeight of 100 px at interpolatedTime 0.5 gives a 50 px margin.
                            params.bottomMargin = (int)(targetHeight * interpolatedTime);
                            passwordPlaceholderLabel.setLayoutParams(params);
                            // Set on every frame; the first frame already makes the label VISIBLE,
                            // which blocks the show branch on later keystrokes.
                            passwordPlaceholderLabel.setVisibility(View.VISIBLE);
                        }
                    };
                    // Lasts 500 ms.
                    anim.setDuration(500);
                    passwordPlaceholderLabel.startAnimation(anim);
                }
                else if (length == 0 && passwordPlaceholderLabel.getVisibility() == View.VISIBLE) {
                    final int targetDp= 10;
                    final int targetHeight = AppUtils.dpToPx(targetDp,this);

                    // Hiding is immediate, without animation. The margin jumps to the AppUtils.dpToPx result
                    // for 10.
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)passwordPlaceholderLabel.getLayoutParams();
                    params.bottomMargin = targetHeight;
                    passwordPlaceholderLabel.setLayoutParams(params);
                    passwordPlaceholderLabel.setVisibility(View.INVISIBLE);
                }
                break;
            case SECOND_FIELD:
                // Same show logic for the confirmation label, used when currentField is
                // SECOND_FIELD.
                if (length > 0 && confirmPlaceholderLabel.getVisibility() == View.INVISIBLE) {
                    final int targetDp= 40;
                    final int targetHeight = AppUtils.dpToPx(targetDp,this);

                    Animation anim = new Animation()
                    {
                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {
                            // Grow the bottom margin
                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)confirmPlaceholderLabel.getLayoutParams();
                            params.bottomMargin = (int)(targetHeight * interpolatedTime);
                            confirmPlaceholderLabel.setLayoutParams(params);
                            confirmPlaceholderLabel.setVisibility(View.VISIBLE);
                        }
                    };
                    anim.setDuration(500);
                    confirmPlaceholderLabel.startAnimation(anim);
                }
                else if (length == 0 && confirmPlaceholderLabel.getVisibility() == View.VISIBLE) {
                    TbLog.logInfo("HIDE IT");
                    final int targetDp= 10;
                    final int targetHeight = AppUtils.dpToPx(targetDp,this);

                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)confirmPlaceholderLabel.getLayoutParams();
                    params.bottomMargin = targetHeight;
                    confirmPlaceholderLabel.setLayoutParams(params);
                    confirmPlaceholderLabel.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Returns the match indicator to the default icon and neutral color; it clears both the red
     * error state and the green match state.
     */
    public final void markMatchNeutral(){
        matchImage.setImageResource(R.drawable.ic_success);
        matchImage.setColorFilter(ThemeColors.neutralColor);
        matchLabel.setTextColor(ThemeColors.neutralColor);
    }

    /**
     * Refreshes the indicators for currentField. length is the text length of the edited field.
     * Green means the rule is met and neutral means not yet; red is set only by tappedConfirm.
     */
    public final void updateIndicators(int length){

        switch (currentField) {
            case FIRST_FIELD:
                // tappedConfirm clears both fields after a mismatch, so a length of 1 or more
                // means the user has started typing again and the red mismatch can go neutral.
                if (length >= 1 && matchLabel.getCurrentTextColor() == ThemeColors.errorColor)
                    markMatchNeutral();

                // A green match turns neutral again once the edited password differs from the
                // confirmation.
                if (matchLabel.getCurrentTextColor() == getColor(R.color.colorCheckGreen)
                        && !passwordEditText.getText().toString().equals(confirmEditText.getText().toString()))
                    markMatchNeutral();

                // Same 8-character threshold as tappedConfirm: 7 characters stay neutral, 8 turn
                // green.
                if (length >= 8) {
                    minLengthImage.setImageResource(R.drawable.ic_success);
                    minLengthImage.setColorFilter(getColor(R.color.colorCheckGreen));
                    minLengthLabel.setTextColor(getColor(R.color.colorCheckGreen));
                } else { // reset
                    minLengthImage.setImageResource(R.drawable.ic_success);
                    minLengthImage.setColorFilter(ThemeColors.neutralColor);
                    minLengthLabel.setTextColor(ThemeColors.neutralColor);
                }
                break;
            case SECOND_FIELD:
                // Reached only with a non-empty confirmation, because the confirmation watcher
                // skips empty text.
                if (length >= 1 && matchLabel.getCurrentTextColor() == ThemeColors.errorColor)
                    markMatchNeutral();

                String first = passwordEditText.getText().toString();
                String second = confirmEditText.getText().toString();

                // Compares the full strings on each edit: "abcdefgh" against "abcdefg" stays
                // neutral, and the next "h" turns it green.
                if(first.equals(second)) {
                    matchImage.setImageResource(R.drawable.ic_success);
                    matchImage.setColorFilter(getColor(R.color.colorCheckGreen));
                    matchLabel.setTextColor(getColor(R.color.colorCheckGreen));
                } else{
                    markMatchNeutral();
                }
                break;
        }
    }

    /** Called by the "Confirm" button. Checks the passcode inputs, and if there's no error asynchronously starts the setup. */
    public void tappedConfirm(View view) {

        // Looks up the same views that passwordEditText and confirmEditText hold.
        final EditText passwordTextField = findViewById(R.id.password_creation_pwd_editText);
        final EditText confirmTextField = findViewById(R.id.password_creation_pwd_confirm_editText);

        final String passwordString = passwordTextField.getText().toString();
        String confirmationString = confirmTextField.getText().toString();

        // The length rule is checked first, whatever field is current; the indicator turns red and
        // focus stays, and the next edit of the password field sets it back to neutral or green.
        if (passwordString.length() < 8) {
            // Show an error
            minLengthImage.setImageResource(R.drawable.ic_fail);
            minLengthImage.setColorFilter(ThemeColors.errorColor);
            minLengthLabel.setTextColor(ThemeColors.errorColor);
        } else {
            // Either go to second field if we are still focusing on first, or check the matching and possibly go ahead
            if (currentField == FocusField.FIRST_FIELD){
                // A first tap with a long enough password only moves to the confirmation; the two
                // entries are compared on a later tap, when currentField is SECOND_FIELD.
                currentField = FocusField.SECOND_FIELD;
                confirmEditText.requestFocus();
            } else if (!passwordString.equals(confirmationString)) {
                // The red state is set before the fields are cleared, so it survives the watchers
                // that run during the clear: updateIndicators gets length 0 and leaves the red
                // match as it is.
                matchImage.setImageResource(R.drawable.ic_fail);
                minLengthImage.setColorFilter(ThemeColors.neutralColor);
                minLengthLabel.setTextColor(ThemeColors.neutralColor);
                matchImage.setColorFilter(ThemeColors.errorColor);
                matchLabel.setTextColor(ThemeColors.errorColor);
                // Clearing the password field fires its watcher, which sets currentField to
                // FIRST_FIELD before the confirmation is cleared.
                passwordEditText.getText().clear();
                confirmEditText.getText().clear();
                currentField = FocusField.FIRST_FIELD;
                // Hidden directly, because the confirmation watcher's updatePlaceholders(0) runs
                // under FIRST_FIELD and would not hide the confirmation label.
                passwordPlaceholderLabel.setVisibility(View.INVISIBLE);
                confirmPlaceholderLabel.setVisibility(View.INVISIBLE);
                passwordEditText.requestFocus();
            } else {
                // Alert: Passcode must have at least 8 characters
                if (passwordString.length() < 8) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setTitle(R.string.PasswordCreation_TooShortTitle);
                        alertBuilder.setMessage(R.string.PasswordCreation_TooShortMessage);
                        alertBuilder.setPositiveButton(R.string.Button_OK, null);

                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                } else {
                    // Possible Jailbreak
                    JailbreakDetector jailbreakChecker = new JailbreakDetector(this);
                    // When isJailbroken() returns true, only an alert is shown. The fields stay visible and
                    // setup does not start, so confirm can be tapped again.
                    boolean jailbreak = jailbreakChecker.isJailbroken();

                    if (jailbreak) {
                        // Warn the user instead of continuing the setup
                        TbLog.logWarning("the device seems jailbroken -> show alert describing the risk to the user before continuing");

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setTitle(R.string.JailbreakDetectionTriggered_Alert_Title);
                        alertBuilder.setMessage(R.string.JailbreakDetectionTriggered_Alert_Description);
                        alertBuilder.setPositiveButton(R.string.Button_OK, null);

                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } else {
                        TbLog.logDebug("the device seems not jailbroken -> continue normally");

                        // getCurrentFocus can return null when no view has focus, so the keyboard
                        // is hidden only when a focused view supplies a window token.
                        View focusedView = this.getCurrentFocus();
                        if (focusedView != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                        }

                        // Hides the whole form, including the button, so no further confirm can be
                        // tapped while setup runs.
                        passwordTextField.setVisibility(View.INVISIBLE);
                        confirmTextField.setVisibility(View.INVISIBLE);
                        passwordPlaceholderLabel.setVisibility(View.INVISIBLE);
                        confirmPlaceholderLabel.setVisibility(View.INVISIBLE);
                        minLengthImage.setVisibility(View.INVISIBLE);
                        matchImage.setVisibility(View.INVISIBLE);
                        minLengthImage.setVisibility(View.INVISIBLE);
                        matchImage.setVisibility(View.INVISIBLE);
                        minLengthLabel.setVisibility(View.INVISIBLE);
                        matchLabel.setVisibility(View.INVISIBLE);
                        confirmButton.setVisibility(View.INVISIBLE);

                        // Called from a click or IME action on the UI thread, so runOnUiThread
                        // runs the task at once; DatabaseSetupTask then runs on a new background
                        // thread, and nothing here waits for it.
                        runOnUiThread(new ShowWaitingProgressTask(this));

                        // start setup process, asynchronously
                        new Thread(new DatabaseSetupTask(this, passwordString)).start();
                    }
                }
            }
        }
    }

    /** Do not allow going back. */
    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key never finishes this screen; the press
        // goes to quitOnDoubleTap.
        QuitAppActivity.quitOnDoubleTap(this);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

}
