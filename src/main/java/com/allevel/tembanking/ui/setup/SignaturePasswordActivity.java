/*
 * Collects a signature password in two fields, checks it live against a policy read from the
 * session model, and then derives and registers a signature key. The two TextWatchers set the
 * shared focusField and feed updatePlaceholders and updateIndicators, which paint rule icons green
 * or neutral, while validatePassword and tappedConfirm paint broken rules red. tappedConfirm moves
 * the user from the first field to the second, then generates the key on a background thread and
 * submits a register operation. The result returns through receivedResponseForRequest or
 * errorForRequest. onStart skips input and registers at once when a key is already stored.
 */
package com.allevel.tembanking.ui.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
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
import app.ui.guard.ThemeColors;
import app.session.SessionState;
import app.setup.tasks.PairingBaseActivity;
import app.setup.tasks.SignatureWaitProgressTask;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.WebserviceOperation;

/*
 Der Nutzer gibt sein Signatur-Passwort ein. Daraus wird lokal der Signatur-Schlüssel
 erzeugt und anschließend registriert.
 */
public class SignaturePasswordActivity extends PairingBaseActivity implements TbResponseReceiver {
    /**
     * Text length that counts as an empty field; the confirm watcher and updatePlaceholders
     * compare against it to tell a cleared field from one with input.
     */
    public static final int EMPTY_LENGTH = 0;

    //  progressBar and waiting-text
    public ProgressBar waitingProgressBar;
    public TextView waitingTextView;

    //  input-text-fields
    public EditText passwordEdit;
    public EditText confirmEdit;

    //  button
    public Button confirmButton;

    /**
     * Icon and text of the match rule, which shows whether both fields hold the same text:
     * neutral, green via markMatchGreen, or red after a failed confirm in tappedConfirm.
     */
    public ImageView matchImage;
    public TextView matchText;

    /**
     * Floating labels for the two fields, hidden at start and animated in by updatePlaceholders
     * once the matching field gets its first character.
     */
    public TextView passwordPlaceholderText;
    public TextView confirmPlaceholderText;

    public enum PasswordField {
        FIRST_FIELD,
        SECOND_FIELD
    }

    /**
     * Which field the last edit or confirm step belongs to. Both TextWatchers and tappedConfirm
     * set it; updateIndicators and updatePlaceholders read it to pick which indicators and which
     * placeholder to touch. It starts on the password field, matching the requestFocus at the end
     * of onCreate.
     */
    public PasswordField focusField = PasswordField.FIRST_FIELD;

    //  password-policy-labels
    public TextView numbersOnlyLabel;
    public TextView minLengthLabel;
    public TextView maxLengthLabel;
    public TextView minDigitsLabel;
    public TextView minUpcaseLabel;
    public TextView minLowcaseLabel;
    public TextView minSpecLabel;

    //  the status-icons for password-policy
    public ImageView numbersOnlyIcon;
    public ImageView minLengthIcon;
    public ImageView maxLengthIcon;
    public ImageView minDigitsIcon;
    public ImageView minUpcaseIcon;
    public ImageView minLowcaseIcon;
    public ImageView minSpecIcon;

    //  password-policy-values
    public boolean numbersOnly;
    /**
     * These limits are copied once from the session model in onCreate and then used both for the
     * label texts and inside the regex checks. A count of 0 hides its rule, and minLength equal to
     * maxLength turns the length rule into an exact-length check.
     */
    public int minLength;
    public int maxLength;
    public int minDigits;
    public int minUpcase;
    public int minLowcase;
    public int minSpecSign;

    //  marks every policy rule that the current password breaks as failed
    public static void validatePassword(SignaturePasswordActivity activity, int length) {
        // validatePassword only turns rules red and never back; updateIndicators repaints them
        // green or neutral on the next password edit. Both focus listeners call it on focus loss
        // with the length of the password field, not of the confirm field. matches() needs the
        // whole text to fit, so an empty password fails this numbers-only test, as does "12a".
        if (!activity.passwordEdit.getText().toString().matches("^[\\d]+$")) {
            activity.markFailed(activity.numbersOnlyLabel, activity.numbersOnlyIcon);
        }
        // Ranged length: with minLength 4 and maxLength 8, a length of 3 fails here. The next
        // check covers an exact length instead: with both set to 6, a length of 5 or 7 marks the
        // min-length rule, whose text onCreate set to the exact-length wording.
        if (length < activity.minLength && activity.minLength != activity.maxLength) {
            activity.markFailed(activity.minLengthLabel, activity.minLengthIcon);
        }
        if (length != activity.minLength && activity.minLength == activity.maxLength) {
            activity.markFailed(activity.minLengthLabel, activity.minLengthIcon);
        }
        // length comes from the caller, not from the field, so callers must pass the current
        // password length.
        if (length > activity.maxLength) {
            activity.markFailed(activity.maxLengthLabel, activity.maxLengthIcon);
        }
        String pwd = activity.passwordEdit.getText().toString();
        // The count is spliced into a repetition of digit runs. With minDigits 2, "ab1c2" matches
        // as "ab1" then "c2", and "ab12" also matches because backtracking can split "12" into two
        // runs; "ab1" fails. A count of 0 makes {0} match anything, so the rule cannot fail.
        if (!pwd.matches(".*([\\D]*[\\d]+){" + activity.minDigits + "}.*")) {
            activity.markFailed(activity.minDigitsLabel, activity.minDigitsIcon);
        }
        pwd = activity.passwordEdit.getText().toString();
        // Same scheme for capitals: with minUpcase 2, "AbC" matches as "A" then "bC", while "Abc"
        // fails. Only A to Z count, so accented capitals are treated as non-capitals.
        if (!pwd.matches(".*([^A-Z]*[A-Z]){" + activity.minUpcase + "}.*")) {
            activity.markFailed(activity.minUpcaseLabel, activity.minUpcaseIcon);
        }
        pwd = activity.passwordEdit.getText().toString();
        // Lowercase check mirrors the capitals check, limited to a to z.
        if (!pwd.matches(".*([^a-z]*[a-z]){" + activity.minLowcase + "}.*")) {
            activity.markFailed(activity.minLowcaseLabel, activity.minLowcaseIcon);
        }
        pwd = activity.passwordEdit.getText().toString();
        // A special sign is anything outside A-Z, a-z and 0-9, so a space or "ß" counts too. With
        // minSpecSign 2, "a!b?" matches as "a!" then "b?".
        if (!pwd.matches(".*([A-Za-z0-9]*[^A-Za-z0-9]+){" + activity.minSpecSign + "}.*")) {
            activity.markFailed(activity.minSpecLabel, activity.minSpecIcon);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_password);

        // The flag is set as soon as the screen is built and cleared again by onBackPressed and by
        // the repair choice in errorForRequest.
        TbPreferences.setBoolean(true, "seenSignaturePasswordScene");

        waitingProgressBar = (ProgressBar) findViewById(R.id.signature_password_waiting_progressBar);
        waitingTextView = (TextView) findViewById(R.id.password_creation_waiting_textView);
        passwordEdit = (EditText) findViewById(R.id.signature_password_pwd_textEdit);
        confirmEdit = (EditText) findViewById(R.id.signature_password_pwd_confirm_textEdit);
        confirmButton = (Button) findViewById(R.id.signature_password_confirm_button);

        matchImage = (ImageView) findViewById(R.id.match_imageView);
        matchText = (TextView) findViewById(R.id.match_textView);

        passwordPlaceholderText = (TextView) findViewById(R.id.magic_placeholder_password_textView);
        confirmPlaceholderText = (TextView) findViewById(R.id.magic_placeholder_password_confirm_textView);

        minLengthLabel = (TextView) findViewById(R.id.password_policy_min_length_textView);
        minLengthIcon = (ImageView) findViewById(R.id.password_min_length_imageView);
        maxLengthLabel = (TextView) findViewById(R.id.password_policy_max_length_textView);
        minDigitsLabel = (TextView) findViewById(R.id.password_policy_min_digits_textView);
        minUpcaseLabel = (TextView) findViewById(R.id.password_policy_min_upcase_textView);
        minLowcaseLabel = (TextView) findViewById(R.id.password_policy_min_lowcase_textView);
        minSpecLabel = (TextView) findViewById(R.id.password_policy_min_spec_textView);
        numbersOnlyLabel = (TextView) findViewById(R.id.password_policy_numbers_only_textView);

        numbersOnlyIcon = (ImageView) findViewById(R.id.password_policy_numbers_only_imageView);
        minLengthIcon = (ImageView) findViewById(R.id.password_min_length_imageView);
        maxLengthIcon = (ImageView) findViewById(R.id.password_max_length_imageView);
        minDigitsIcon = (ImageView) findViewById(R.id.password_policy_min_digits_imageView);
        minUpcaseIcon = (ImageView) findViewById(R.id.password_policy_min_upcase_imageView);
        minLowcaseIcon = (ImageView) findViewById(R.id.password_policy_min_lowcase_imageView);
        minSpecIcon = (ImageView) findViewById(R.id.password_policy_min_spec_imageView);

        // Placeholders start hidden; updatePlaceholders relies on the INVISIBLE state to decide
        // when to animate them in.
        passwordPlaceholderText.setVisibility(View.INVISIBLE);
        confirmPlaceholderText.setVisibility(View.INVISIBLE);

        //  get the password-policy from model
        numbersOnly = SessionState.getCommunicator().getModel().isPwdNumbersOnly();
        minLength = SessionState.getCommunicator().getModel().getPwdMinLength();
        maxLength = SessionState.getCommunicator().getModel().getPwdMaxLength();
        minDigits = SessionState.getCommunicator().getModel().getPwdMinNumbers();
        minUpcase = SessionState.getCommunicator().getModel().getPwdMinUpcase();
        minLowcase = SessionState.getCommunicator().getModel().getPwdMinLowcase();
        minSpecSign = SessionState.getCommunicator().getModel().getPwdMinSpecsign();

        //  hide numbers-only hint if it is not required
        if (!numbersOnly) {
            numbersOnlyLabel.setVisibility(View.GONE);
        }

        // Wording per count: 0 hides the label, 1 picks the singular string and any other value
        // the plural one, each with a numbers-only variant. The same 0/1/other scheme repeats for
        // every rule below.
        if (minLength == 0) {
            minLengthLabel.setVisibility(View.GONE);
        } else if (minLength == 1) {
            if (numbersOnly) {
                minLengthLabel.setText(getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMinLength_Singular, minLength));
            } else {
                minLengthLabel.setText(getString(R.string.SignaturePassword_PwdMinLength_Singular, minLength));
            }
        } else {
            if (numbersOnly) {
                minLengthLabel.setText(getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMinLength_Plural, minLength));
            } else {
                minLengthLabel.setText(getString(R.string.SignaturePassword_PwdMinLength_Plural, minLength));
            }
        }

        if (maxLength == 0) {
            maxLengthLabel.setVisibility(View.GONE);
        } else if (maxLength == 1) {
            if (numbersOnly) {
                maxLengthLabel.setText(getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMaxLength_Singular, maxLength));
            } else {
                maxLengthLabel.setText(getString(R.string.SignaturePassword_PwdMaxLength_Singular, maxLength));
            }
        } else {
            if (numbersOnly) {
                maxLengthLabel.setText(getString(R.string.SignaturePassword_PwdNumbersOnly_PwdMaxLength_Plural, maxLength));
            } else {
                maxLengthLabel.setText(getString(R.string.SignaturePassword_PwdMaxLength_Plural, maxLength));
            }
        }

        //  text has to be shown differently if minLength = maxLength
        if (minLength == maxLength) {
            // Runs after the min and max texts above so the exact-length text overwrites them;
            // with both at 6 the user sees one length rule instead of a minimum and a maximum.
            minLengthLabel.setText(getString(R.string.SignaturePassword_PwdLength, minLength));
            maxLengthLabel.setVisibility(View.GONE);
            maxLengthIcon.setVisibility(View.GONE);
        }

        //  hide everything except the numbersOnly-hint
        if (SessionState.getCommunicator().getModel().isPwdNumbersOnly()) {
            minDigitsLabel.setVisibility(View.GONE);
            minDigitsIcon.setVisibility(View.GONE);
            minUpcaseLabel.setVisibility(View.GONE);
            minUpcaseIcon.setVisibility(View.GONE);
            minLowcaseLabel.setVisibility(View.GONE);
            minLowcaseIcon.setVisibility(View.GONE);
            minSpecLabel.setVisibility(View.GONE);
            minSpecIcon.setVisibility(View.GONE);

            passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

            //  for numbersOnly with minLength = maxLength
            if (minLength == maxLength) {
                // Here the numbers-only length text replaces the general exact-length text set
                // above, and the numbers-only rule is hidden too, leaving a single visible rule.
                minLengthLabel.setText(getString(R.string.SignaturePassword_PwdNumbersOnly_PwdLength, minLength));
                maxLengthLabel.setVisibility(View.GONE);
                maxLengthIcon.setVisibility(View.GONE);
                numbersOnlyLabel.setVisibility(View.GONE);
                numbersOnlyIcon.setVisibility(View.GONE);
            }
        }
        //  show the rules of the general password-policy
        else {
            // Outside numbers-only mode the numbers-only rule is hidden, so the numbers-only
            // checks in validatePassword and updateIndicators only repaint views that are not
            // shown.
            numbersOnlyLabel.setVisibility(View.GONE);
            numbersOnlyIcon.setVisibility(View.GONE);

            if (minDigits == 0) {
                minDigitsLabel.setVisibility(View.GONE);
                minDigitsIcon.setVisibility(View.GONE);
            } else if (minDigits == 1) {
                minDigitsLabel.setText(getString(R.string.SignaturePassword_PwdMinNumbers_Singular, minDigits));
            } else {
                minDigitsLabel.setText(getString(R.string.SignaturePassword_PwdMinNumbers_Plural, minDigits));
            }

            if (minUpcase == 0) {
                minUpcaseLabel.setVisibility(View.GONE);
                minUpcaseIcon.setVisibility(View.GONE);
            } else if (minUpcase == 1) {
                minUpcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinUpcase_Singular, minUpcase));
            } else {
                minUpcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinUpcase_Plural, minUpcase));
            }

            if (minLowcase == 0) {
                minLowcaseLabel.setVisibility(View.GONE);
                minLowcaseIcon.setVisibility(View.GONE);
            } else if (minLowcase == 1) {
                minLowcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinLowcase_Singular, minLowcase));
            } else {
                minLowcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinLowcase_Plural, minLowcase));
            }

            if (minSpecSign == 0) {
                minSpecLabel.setVisibility(View.GONE);
                minSpecIcon.setVisibility(View.GONE);
            } else if (minSpecSign == 1) {
                minSpecLabel.setText(getString(R.string.SignaturePassword_PwdMinSpecSign_Singular, minSpecSign));
            } else {
                minSpecLabel.setText(getString(R.string.SignaturePassword_PwdMinSpecSign_Plural, minSpecSign));
            }
        }

        //  apply theme
        ThemeColors.resetColors();
        waitingProgressBar.getIndeterminateDrawable().setColorFilter(-8355712, PorterDuff.Mode.SRC_ATOP);
        passwordEdit.setTextColor(ThemeColors.textColor);
        confirmEdit.setTextColor(ThemeColors.textColor);
        // The match rule starts neutral; it turns green only in updateIndicators and red only in
        // tappedConfirm.
        markMatchNeutral();

        //  set start-configuration
        numbersOnlyIcon.setImageResource(R.drawable.ic_success);
        // Every rule starts in the ThemeColors.neutralColor look before any input. Green
        // (colorCheckGreen) is used only after a rule is actually checked in updateIndicators.
        numbersOnlyIcon.setColorFilter(ThemeColors.neutralColor);
        numbersOnlyLabel.setTextColor(ThemeColors.neutralColor);

        minLengthIcon.setImageResource(R.drawable.ic_success);
        minLengthIcon.setColorFilter(ThemeColors.neutralColor);
        minLengthLabel.setTextColor(ThemeColors.neutralColor);

        maxLengthIcon.setImageResource(R.drawable.ic_success);
        maxLengthIcon.setColorFilter(ThemeColors.neutralColor);
        maxLengthLabel.setTextColor(ThemeColors.neutralColor);

        // The digits rule uses its helper; the other rules repeat the same three calls inline.
        markMinDigitsNeutral();

        minUpcaseIcon.setImageResource(R.drawable.ic_success);
        minUpcaseIcon.setColorFilter(ThemeColors.neutralColor);
        minUpcaseLabel.setTextColor(ThemeColors.neutralColor);

        minLowcaseIcon.setImageResource(R.drawable.ic_success);
        minLowcaseIcon.setColorFilter(ThemeColors.neutralColor);
        minLowcaseLabel.setTextColor(ThemeColors.neutralColor);

        minSpecIcon.setImageResource(R.drawable.ic_success);
        minSpecIcon.setColorFilter(ThemeColors.neutralColor);
        minSpecLabel.setTextColor(ThemeColors.neutralColor);

        //  Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Navigation clicks on the toolbar go through onBackPressed, so they also clear the scene
        // flag.
        setSupportActionBar(toolbar);

        setTitle("");
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        //  initially hide waiting
        waitingProgressBar.setVisibility(View.INVISIBLE);
        waitingProgressBar.getIndeterminateDrawable().setColorFilter(-8355712, PorterDuff.Mode.SRC_ATOP);
        waitingTextView.setVisibility(View.INVISIBLE);

        // The cast needs the button background from the layout to be a GradientDrawable; both
        // focus listeners flatten its corners in place through this reference.
        final GradientDrawable buttonBackground = (GradientDrawable) confirmButton.getBackground();

        // A wrong pairing status is only logged; the screen continues and can still submit a key.
        Tembanking.PairingStatus pairingStatus = SessionState.getCommunicator().getModel().getPairingStatus();
        if (pairingStatus != Tembanking.PairingStatus.PAIRED_WITHOUT_SIGN_KEY) {
            TbLog.logError("Wrong pairing status for sending signature key: " + pairingStatus);
        }

        // Confirm watcher: a non-empty change moves focusField to the second field and refreshes
        // the match. When the confirm field is emptied, focusField is left as it was, so
        // updatePlaceholders acts on whichever field set it last.
        TextWatcher confirmTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                int length = editable.length();

                if (length != EMPTY_LENGTH) {
                    SignaturePasswordActivity.this.focusField = PasswordField.SECOND_FIELD;
                    updateIndicators(length);
                }

                updatePlaceholders(length);
            }
        };

        this.confirmEdit.addTextChangedListener(confirmTextWatcher);

        // Password watcher: every change, clearing included, resets focusField to the first field
        // first, so updateIndicators re-evaluates all policy rules and the match.
        this.passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                SignaturePasswordActivity.this.focusField = PasswordField.FIRST_FIELD;

                updatePlaceholders(length);

                updateIndicators(length);
            }
        });

        // Pressing Done on the keyboard in the confirm field acts like the confirm button;
        // returning true consumes the action.
        this.confirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tappedConfirm(textView);
                    handled = true;
                }

                return handled;
            }
        });

        //  numeric password input
        if (SessionState.getCommunicator().getModel().isPwdNumbersOnly()) {
            // Numeric keypad with masked input for numbers-only mode, replacing the plain number
            // type set earlier. The sans-serif typeface is set after the input type so both fields
            // keep it.
            passwordEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            confirmEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            passwordEdit.setTypeface(Typeface.SANS_SERIF);
            confirmEdit.setTypeface(Typeface.SANS_SERIF);
        }

        this.confirmEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tappedConfirm(v);
                    handled = true;
                }

                return handled;
            }
        });

        //	For every field: if it gets focus, stretch the confirm button over the full width;
        //	if focus is lost, check the password for broken rules.
        this.passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Captured once when the listener is created. getLayoutParams hands back the button's
            // own params object, so zeroing the margins edits the button's params before
            // setLayoutParams applies them.
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            ButtonCornerAdjuster cornerAdjuster =
                    new ButtonCornerAdjuster(confirmButton, getBaseContext());

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each field has its own ButtonCornerAdjuster, and each adjuster is told about every
                // focus change of its field.
                cornerAdjuster.setFlatStyle(hasFocus);
                if (hasFocus) {
                    //  remove margins from button
                    layoutParams.setMarginStart(0);
                    layoutParams.setMarginEnd(0);
                    layoutParams.bottomMargin = 0;
                    confirmButton.setLayoutParams(layoutParams);

                    //  set flat background for button to fill the screen
                    buttonBackground.setCornerRadius(0f);
                    confirmButton.setBackground(buttonBackground);

                }
                //  lost focus: check for wrong input
                else {
                    // Leaving the password field for the confirm field paints broken rules red
                    // right away.
                    SignaturePasswordActivity.validatePassword(SignaturePasswordActivity.this, SignaturePasswordActivity.this.passwordEdit.getText().length());
                }
            }
        });

        this.confirmEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Mirror of the password listener; on focus loss it also validates the password text,
            // not the confirm text.
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            ButtonCornerAdjuster cornerAdjuster =
                    new ButtonCornerAdjuster(confirmButton, getBaseContext());

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                cornerAdjuster.setFlatStyle(hasFocus);
                if (hasFocus) {
                    //  remove margins from button
                    layoutParams.setMarginStart(0);
                    layoutParams.setMarginEnd(0);
                    layoutParams.bottomMargin = 0;
                    confirmButton.setLayoutParams(layoutParams);

                    //  set flat background for button to fill the screen
                    buttonBackground.setCornerRadius(0f);
                    confirmButton.setBackground(buttonBackground);

                }
                //  lost focus: check for wrong input
                else {
                    SignaturePasswordActivity.validatePassword(SignaturePasswordActivity.this, SignaturePasswordActivity.this.passwordEdit.getText().length());
                }
            }
        });

        // Starting in the password field matches the initial focusField; onStart then asks for the
        // keyboard.
        passwordEdit.requestFocus();
    }

    /**
     * updateIndicators paints rules green or neutral, never red, so a red mark from
     * validatePassword or tappedConfirm goes away on the next password edit. In the first-field
     * case all rules and the match are refreshed; in the second-field case only the match is.
     */
    public final void updateIndicators(int length) {

        switch (focusField) {

            case FIRST_FIELD:

                //  turn off alarming-color only if it was red before (otherwise it would turn grey everytime)
                if (length >= 1 && matchText.getCurrentTextColor() == ThemeColors.errorColor) {
                    markMatchNeutral();
                }

                if (!passwordEdit.getText().toString().matches("^[\\d]+$")) {
                    numbersOnlyIcon.setImageResource(R.drawable.ic_success);
                    numbersOnlyIcon.setColorFilter(ThemeColors.neutralColor);
                    numbersOnlyLabel.setTextColor(ThemeColors.neutralColor);
                }
                else {
                    markOk(numbersOnlyLabel, numbersOnlyIcon);
                }

                // Ranged minimum: green once the length reaches minLength, and with minLength 0
                // from the first character. For an exact length the rule stays neutral here and
                // the next check decides.
                if (length >= minLength && minLength != maxLength) {
                    minLengthIcon.setImageResource(R.drawable.ic_success);
                    minLengthIcon.setColorFilter(getColor(R.color.colorCheckGreen));
                    minLengthLabel.setTextColor(getColor(R.color.colorCheckGreen));
                }
                else {
                    minLengthIcon.setImageResource(R.drawable.ic_success);
                    minLengthIcon.setColorFilter(ThemeColors.neutralColor);
                    minLengthLabel.setTextColor(ThemeColors.neutralColor);
                }
                // Exact length: with min and max both 6, only a length of 6 turns the rule green.
                if (length == minLength && minLength == maxLength) {
                    markOk(minLengthLabel, minLengthIcon);
                }
                else {
                    markMinDigitsNeutral();
                }

                // Green while within the limit, e.g. length 5 with maxLength 8; at 9 it goes
                // neutral, and red only through validatePassword.
                if (length <= maxLength) {
                    markOk(maxLengthLabel, maxLengthIcon);
                }
                else {
                    maxLengthIcon.setImageResource(R.drawable.ic_success);
                    maxLengthIcon.setColorFilter(ThemeColors.neutralColor);
                    maxLengthLabel.setTextColor(ThemeColors.neutralColor);
                }

                // Same patterns as in validatePassword, so for the digit, case and special-sign
                // rules a green here and a red there never disagree for the same text.
                if (passwordEdit.getText().toString().matches(".*([\\D]*[\\d]+){" + minDigits + "}.*")) {
                    markOk(minDigitsLabel, minDigitsIcon);
                }
                else {
                    markMinDigitsNeutral();
                }

                if (passwordEdit.getText().toString().matches(".*([^A-Z]*[A-Z]){" + minUpcase + "}.*")) {
                    markOk(minUpcaseLabel, minUpcaseIcon);
                }
                else {
                    minUpcaseIcon.setImageResource(R.drawable.ic_success);
                    minUpcaseIcon.setColorFilter(ThemeColors.neutralColor);
                    minUpcaseLabel.setTextColor(ThemeColors.neutralColor);
                }

                if (passwordEdit.getText().toString().matches(".*([^a-z]*[a-z]){" + minLowcase + "}.*")) {
                    markOk(minLowcaseLabel, minLowcaseIcon);
                }
                else {
                    minLowcaseIcon.setImageResource(R.drawable.ic_success);
                    minLowcaseIcon.setColorFilter(ThemeColors.neutralColor);
                    minLowcaseLabel.setTextColor(ThemeColors.neutralColor);
                }

                if (passwordEdit.getText().toString().matches(".*([A-Za-z0-9]*[^A-Za-z0-9]+){" + minSpecSign + "}.*")) {
                    markOk(minSpecLabel, minSpecIcon);
                }
                else {
                    minSpecIcon.setImageResource(R.drawable.ic_success);
                    minSpecIcon.setColorFilter(ThemeColors.neutralColor);
                    minSpecLabel.setTextColor(ThemeColors.neutralColor);
                }

                // The return skips the final markMatchNeutral, which would otherwise reset the green
                // match.
                if (SignaturePasswordActivity.this.passwordEdit.getText().toString().equals(SignaturePasswordActivity.this.confirmEdit.getText().toString()) && length > 0) {
                    markMatchGreen();
                    return;
                }
                break;


            case SECOND_FIELD:

                // Confirm edits refresh only the match, first clearing a red mismatch once the
                // user types again.
                if (length >= 1 && matchText.getCurrentTextColor() == ThemeColors.errorColor) {
                    markMatchNeutral();
                }

                if (SignaturePasswordActivity.this.passwordEdit.getText().toString().equals(SignaturePasswordActivity.this.confirmEdit.getText().toString()) && length > 0) {
                    markMatchGreen();
                    return;
                }
                break;
        }

        //  passwords do not match (yet); a red mismatch stays until the user types again
        if (length >= 1 || matchText.getCurrentTextColor() != ThemeColors.errorColor) {
            // Example: after a mismatch tappedConfirm clears the password field, whose watcher
            // calls this with length 0 while the match is red, so the red mark survives; the first
            // new character then turns it neutral.
            markMatchNeutral();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TbLog.logInfo("pairingStatus=" + SessionState.getCommunicator().getModel().getPairingStatus());
        // onStart runs after onCreate and on each return to the foreground. Without a stored key
        // the user must type a password, so the keyboard is shown for the password field and the
        // confirm button made visible.
        if (!EncryptedDatabase.existsSignatureKey()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordEdit, 0);
            confirmButton.setVisibility(View.VISIBLE);
            return;
        }
        TbLog.logInfo("Signature key is already existing. Directly send it to "
                + "tembanking.");
        // With a stored key the password is not asked for; the register operation is sent at once,
        // and the result comes back through receivedResponseForRequest or errorForRequest.
        WebserviceOperation operation = SessionState.getCommunicator()
                .createRegisterSignatureKeyOperation();
        // The receiver is set before submit so the callbacks reach this activity.
        operation.receiver = this;
        SessionState.getCommunicator().getClient().submit(operation);
        //	Hide confirm button
        hideConfirmButton();
    }

    //	Hides confirm button and keyboard
    public final void hideConfirmButton() {
        // The keyboard is hidden through the focused view's window token; with no focused view
        // only the button is hidden.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        confirmButton.setVisibility(View.INVISIBLE);
    }

    //	Tapped on confirm
    public void tappedConfirm(View v) {

        // Checks run in a fixed order and the first hit wins: too short, still in the first field,
        // fields differ, policy rejected, else submit. With minLength 6, "12345" marks the length
        // rule red whichever field is active, while "123456" in the first field just moves focus
        // to the confirm field.
        final String pwd = passwordEdit.getText().toString();
        String confirm = confirmEdit.getText().toString();

        // A short password keeps focus and both texts; only the length rule turns red.
        if (pwd.length() < minLength) {
            minLengthIcon.setImageResource(R.drawable.ic_fail);
            minLengthIcon.setColorFilter(ThemeColors.errorColor);
            minLengthLabel.setTextColor(ThemeColors.errorColor);
        }

        else if (focusField == PasswordField.FIRST_FIELD) {
            // The first confirm only advances to the second field; the texts are not compared yet.
            focusField = PasswordField.SECOND_FIELD;
            confirmEdit.requestFocus();
            return;
        }

        else if (!pwd.equals(confirm)) {
            // Mismatch: the match rule turns red, both fields are cleared and the user starts over
            // in the password field.
            matchImage.setImageResource(R.drawable.ic_fail);
            minLengthIcon.setColorFilter(ThemeColors.neutralColor);
            minLengthLabel.setTextColor(ThemeColors.neutralColor);

            matchImage.setColorFilter(ThemeColors.errorColor);
            matchText.setTextColor(ThemeColors.errorColor);

            passwordEdit.getText().clear();
            confirmEdit.getText().clear();

            focusField = PasswordField.FIRST_FIELD;
            // Hidden here because clearing the confirm field runs its watcher after the password
            // watcher has already set focusField to the first field, so updatePlaceholders would
            // not hide the confirm placeholder.
            passwordPlaceholderText.setVisibility(View.INVISIBLE);
            confirmPlaceholderText.setVisibility(View.INVISIBLE);

            passwordEdit.requestFocus();
        }

        else if (AppUtils.checkPasswordPolicy(pwd, this) != null) {
            // A non-null result from AppUtils.checkPasswordPolicy stops the submission here, with no
            // further change on this screen.
            return;
        }

        else {
            //	Need to hide keyboard
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // All input and policy views are hidden while the key is generated, so nothing can be
            // edited or confirmed again.
            passwordEdit.setVisibility(View.INVISIBLE);
            confirmEdit.setVisibility(View.INVISIBLE);
            passwordPlaceholderText.setVisibility(View.INVISIBLE);
            confirmPlaceholderText.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            (findViewById(R.id.policyLayout)).setVisibility(View.INVISIBLE);
            // The waiting task is posted to the UI thread before the worker starts; generation
            // runs on a new thread, and pwd is final so the Runnable can capture it.
            this.runOnUiThread(new SignatureWaitProgressTask(this));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // On success the model records whether the policy was numbers-only before the
                    // register operation is submitted. On failure a fatal error is shown and no
                    // operation is sent.
                    if (EncryptedDatabase.generateSignatureKey(pwd)) {
                        TbLog.logInfo("Signature key generated.");

                        SessionState.getCommunicator().getModel().setSignPwdWasCreatedWithDigitsOnly(
                                SessionState.getCommunicator().getModel().isPwdNumbersOnly());

                        WebserviceOperation operation = SessionState.getCommunicator()
                                .createRegisterSignatureKeyOperation();
                        operation.receiver = SignaturePasswordActivity.this;
                        SessionState.getCommunicator().getClient().submit(operation);
                        //	Continue in receivedResponseForRequest
                        return;
                    }
                    TbLog.showFatalError(SignaturePasswordActivity.this,
                            "Could not generate signature password.");
                }
            }).start();
            // Runs right after the thread starts, not after generation finishes.
            hideConfirmButton();
        }

    }

    //  shows green match
    public final void markMatchGreen() {

        // Called from updateIndicators when both fields hold the same non-empty text.
        matchImage.setImageResource(R.drawable.ic_success);
        matchImage.setColorFilter(getColor(R.color.colorCheckGreen));
        matchText.setTextColor(getColor(R.color.colorCheckGreen));
    }

    //  shows grey match
    public final void markMatchNeutral() {

        // Used for the start state and to clear a red mismatch once typing resumes.
        matchImage.setImageResource(R.drawable.ic_success);
        matchImage.setColorFilter(ThemeColors.neutralColor);
        matchText.setTextColor(ThemeColors.neutralColor);
    }

    //  mark an item as rejected
    public final void markFailed(TextView label, ImageView icon) {
        // validatePassword uses this for every broken rule, and tappedConfirm paints length and
        // match red the same way.
        icon.setImageResource(R.drawable.ic_fail);
        icon.setColorFilter(ThemeColors.errorColor);
        label.setTextColor(ThemeColors.errorColor);
    }

    //  mark a field as accepted
    public final void markOk(TextView label, ImageView icon) {
        // Shares its green with markMatchGreen; updateIndicators uses it for every satisfied rule.
        icon.setImageResource(R.drawable.ic_success);
        icon.setColorFilter(getColor(R.color.colorCheckGreen));
        label.setTextColor(getColor(R.color.colorCheckGreen));
    }

    /**
     * Puts the min-digits rule back to the ThemeColors.neutralColor look, as at startup.
     */
    public final void markMinDigitsNeutral() {
        minDigitsIcon.setImageResource(R.drawable.ic_success);
        minDigitsIcon.setColorFilter(ThemeColors.neutralColor);

        minDigitsLabel.setTextColor(ThemeColors.neutralColor);
    }

    /**
     * Shows or hides the floating placeholder of the field named by focusField. The INVISIBLE
     * check keeps later keystrokes from restarting the animation, because the first animation
     * frame already makes the placeholder visible.
     */
    public final void updatePlaceholders(int length) {

        switch (focusField) {

            case FIRST_FIELD:
                if (length > 0) {
                    if (passwordPlaceholderText.getVisibility() == View.INVISIBLE) {
                        //  shows the placeholder
                        final int margin = AppUtils.dpToPx(40f, this);

                        // Each frame sets the bottom margin to interpolatedTime times 40dp, so
                        // over 500 ms the placeholder rises from 0 to the full margin; at half
                        // time it sits at 20dp in pixels.
                        Animation animation = new Animation() {
                            @Override
                            public void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                                        passwordPlaceholderText.getLayoutParams();

                                layoutParams.bottomMargin =
                                        (int) (interpolatedTime * margin);

                                passwordPlaceholderText.setLayoutParams(layoutParams);
                                passwordPlaceholderText.setVisibility(View.VISIBLE);
                            }
                        };

                        animation.setDuration(500);
                        passwordPlaceholderText.startAnimation(animation);
                    }
                } else if (length == EMPTY_LENGTH && passwordPlaceholderText.getVisibility() == View.VISIBLE) {
                    // Clearing the field snaps the margin to 10dp and hides the placeholder at
                    // once, with no animation; the next show starts again from 0.
                    final int margin = AppUtils.dpToPx(10f, SignaturePasswordActivity.this);

                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                            passwordPlaceholderText.getLayoutParams();

                    layoutParams.bottomMargin = margin;

                    passwordPlaceholderText.setLayoutParams(layoutParams);
                    passwordPlaceholderText.setVisibility(View.INVISIBLE);
                }
                break;

            case SECOND_FIELD:
                TbLog.logInfo("0");
                // Same show and hide steps as for the first field, applied to the confirm
                // placeholder.
                if (length > 0) {
                    if (confirmPlaceholderText.getVisibility() == View.INVISIBLE) {
                        TbLog.logInfo("1");
                        //  shows the placeholder
                        final int margin = AppUtils.dpToPx(40f, this);

                        Animation animation = new Animation() {
                            @Override
                            public void applyTransformation(float interpolatedTime, Transformation t) {
                                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                                        confirmPlaceholderText.getLayoutParams();

                                layoutParams.bottomMargin =
                                        (int) (interpolatedTime * margin);

                                confirmPlaceholderText.setLayoutParams(layoutParams);
                                confirmPlaceholderText.setVisibility(View.VISIBLE);
                            }
                        };

                        animation.setDuration(500);
                        confirmPlaceholderText.startAnimation(animation);
                    }
                } else if (length == EMPTY_LENGTH && confirmPlaceholderText.getVisibility() == View.VISIBLE) {
                    TbLog.logInfo("HIDE IT");
                    final int margin = AppUtils.dpToPx(10f, this);

                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)
                            confirmPlaceholderText.getLayoutParams();

                    layoutParams.bottomMargin = margin;

                    confirmPlaceholderText.setLayoutParams(layoutParams);
                    confirmPlaceholderText.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    //	Failed to send signature key
    @Override
    public void errorForRequest(WebserviceOperation operation, final String title, final String message) {
        // Work is posted with runOnUiThread so the button and dialog are touched on the UI thread
        // whichever thread delivers the error.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmButton.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SignaturePasswordActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                // Retry keeps this screen open with the confirm button hidden; later outcomes come
                // back through these same callbacks.
                builder.setPositiveButton(R.string.Button_Retry,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hideConfirmButton();
                                SessionState.getCommunicator().getClient().retryFailed();
                            }
                        });
                // Repair clears the client's failed state, deletes the pairing keys, resets the
                // scene flag and closes this screen.
                builder.setNegativeButton(R.string.Button_Repair,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SessionState.getCommunicator().getClient().clearFailed();
                                SessionState.getCommunicator().getModel().deletePairingKeys();
                                TbPreferences.setBoolean(false, "seenSignaturePasswordScene");
                                SignaturePasswordActivity.this.finish();
                            }
                        });
                // Not cancelable, so back or an outside tap cannot dismiss it; one of the two
                // buttons must be chosen.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back resets the scene flag set in onCreate, then finishes the activity.
        TbPreferences.setBoolean(false, "seenSignaturePasswordScene");
        finish();
    }

    // Signature key was registered
    @Override
    public void receivedResponseForRequest(WebserviceOperation operation) {
        // Success opens SetupDoneActivity and finishes this one, so back from there does not
        // return here; posted to the UI thread like the error path.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SignaturePasswordActivity.this,
                        SetupDoneActivity.class);
                startActivity(intent);
                SignaturePasswordActivity.this.finish();
            }
        });
    }
}
