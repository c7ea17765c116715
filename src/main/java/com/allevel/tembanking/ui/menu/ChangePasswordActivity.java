/*
 * Runs a three-field password form that changes the app password, changes the signature password
 * or creates a signature password. The integer extra "changePwdType" (1, 2 or 3) picks the flow;
 * it is read again in configureFromModel, in the old-field focus check, in tappedConfirm and in
 * showChangeSuccess. Typing calls updateLabelVisibility and updatePolicyIndicators, which both
 * switch on the shared currentField, so each text watcher sets that field before calling them.
 * Leaving a field runs stricter checks that can turn rule rows red, and tappedConfirm walks from
 * field to field before submitting through EncryptedDatabase. Counters of wrong attempts can lock
 * the app and open LockedAppActivity, and network results come back through the TbResponseReceiver
 * callbacks.
 */
package com.allevel.tembanking.ui.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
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

import app.session.SessionState;
import app.ui.LoggedInActivity;
import app.ui.callbacks.ChangePasswordHideViewsTask;
import app.ui.callbacks.ChangePasswordShowViewsTask;
import app.ui.callbacks.GenerateSignatureKeyTask;
import app.ui.guard.ThemeColors;
import app.util.AppUtils;
import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.LockedAppActivity;
import com.allevel.tembanking.ui.LoginActivity;
import com.allevel.tembanking.ui.misc.PasswordPolicyPopupActivity;

/**
 * Implements TbResponseReceiver so that operations whose receiver is set to this activity, such as
 * the reset pairing request, report back through receivedResponseForRequest and errorForRequest.
 */
public class ChangePasswordActivity extends LoggedInActivity implements TbResponseReceiver {


    /**
     * Row for the fixed 8-character floor used by the app password flow: it turns green at 8
     * characters while typing, turns red on focus loss below 8, and confirm type 1 also requires
     * 8.
     */
    public TextView lengthLabel;
    public ImageView lengthIcon;
    /**
     * Second match row; markMatchNeutral and markMatchValid color it together with matchLabel, but
     * after a mismatch only matchIcon and matchLabel get the fail state.
     */
    public TextView loginMatchLabel;
    /**
     * Floating labels above the old, new and confirmation fields; onCreate makes them INVISIBLE
     * and updateLabelVisibility animates each one in once its field has text.
     */
    public TextView newPasswordLabel;
    public TextView oldPasswordLabel;
    public TextView confirmPasswordLabel;
    /**
     * Result row of the old app password check made when the old field loses focus; its text
     * switches between the confirmation string and a remaining-attempts message.
     */
    public ImageView oldAppPwdIcon;
    public TextView oldAppPwdLabel;
    /**
     * Result row for the signature password; its attempt message counts down from 3 using the
     * signature counter, while the app row counts down from 5.
     */
    public ImageView oldSignPwdIcon;
    public TextView oldSignPwdLabel;
    /**
     * Match row for new and confirmation fields: neutral accent by default, green when both are
     * equal and non-empty, and the fail icon in warningColor after a mismatch on confirm.
     */
    public ImageView matchIcon;
    public TextView matchLabel;
    public ImageView loginMatchIcon;

    /**
     * Steps of the form: FIRST_FIELD is the old password, SECOND_FIELD the new one, THIRD_FIELD
     * the confirmation. tappedConfirm advances in this order, and the creation flow (type 3)
     * starts on SECOND_FIELD because it has no old password.
     */
    public enum PasswordField {
        FIRST_FIELD, SECOND_FIELD, THIRD_FIELD
    }

    // current active field
    public PasswordField currentField = PasswordField.FIRST_FIELD;

    // label icons and labels
    public TextView  numbersOnlyLabel;
    public ImageView numbersOnlyIcon;
    /**
     * Minimum length row; when minLength equals maxLength configureFromModel turns it into a
     * single exact-length rule and hides the maximum row.
     */
    public TextView  minLengthLabel;
    public ImageView minLengthIcon;
    public TextView  maxLengthLabel;
    public ImageView maxLengthIcon;
    /**
     * Minimum digit count row; hidden when the policy is digits only or minNumbers is 0.
     */
    public TextView  minDigitsLabel;
    public ImageView minDigitsIcon;
    public TextView  minUpcaseLabel;
    public ImageView minUpcaseIcon;
    public TextView  minLowcaseLabel;
    public ImageView minLowcaseIcon;
    public TextView  minSpecLabel;
    public ImageView minSpecIcon;

    // flags
    public boolean numbersOnly;

    // password minimum length
    public int minLength;

    // password maximum length
    public int maxLength;

    // minimum numbers
    public int minNumbers;
    /**
     * Minimum counts of upper-case, lower-case and non-alphanumeric characters taken from the
     * model; a value of 0 hides the matching row in configureFromModel.
     */
    public int minUpcase;
    public int minLowcase;
    public int minSpecSign;

    /**
     * Serves as the empty text length: the confirmation watchers skip updatePolicyIndicators when
     * the length equals it.
     */
    public static final int UNSET_VALUE = 0;


    /**
     * Set as the support action bar in onCreate, which lets the up arrow be enabled further down.
     */
    public Toolbar toolbar;
    public TextView networkLabel;
    /**
     * Progress views; hideProgress hides them on start, after the key registration response and
     * when a failed request is cancelled.
     */
    public ProgressBar progressBar;

    public EditText oldPasswordField;
    public EditText newPasswordField;
    public EditText confirmPasswordField;
    /**
     * The focus listeners and ButtonFocusStyle cast its background to GradientDrawable and its
     * layout params to ConstraintLayout.LayoutParams, so the layout must supply both types or
     * those casts throw ClassCastException.
     */
    public Button confirmButton;

    // shows or hides the floating label of the current field
    public final void updateLabelVisibility(int length){

        // Label show and hide animations

        // label show in case of valid length
        Animation updateLabelAnimation;

        // The label to move depends only on currentField, so every caller sets the field first;
        // the text watchers assign their own field just before calling.
        switch (currentField){
            case FIRST_FIELD:

                // Animates only on the change from empty to non-empty text: once the label is
                // VISIBLE, later characters fall through to the final else and return without
                // restarting the animation.
                if(length > 0 && (oldPasswordLabel.getVisibility() == View.INVISIBLE)) {

                    // Final bottom margin of a shown label: 40dp converted to pixels for this
                    // screen's density.
                    final int maxHeight = AppUtils.dpToPx(40, this);

                    // animation that expands the label and makes it visible
                    updateLabelAnimation = new Animation(){

                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {

                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) oldPasswordLabel.getLayoutParams();
                            // interpolatedTime goes from 0 to 1 over the animation, so the margin
                            // rises from 0 to maxHeight; at 0.5 it is half of the 40dp value in
                            // pixels.
                            params.bottomMargin = (int) (maxHeight * interpolatedTime);
                            oldPasswordLabel.setLayoutParams(params);
                            // Setting VISIBLE here is what makes the check above take the else
                            // branch on the next keystroke.
                            oldPasswordLabel.setVisibility(View.VISIBLE);
                        }
                    };

                    // Every show animation lasts 500 ms; the hide branch below has no animation.
                    updateLabelAnimation.setDuration(500);
                    oldPasswordLabel.startAnimation(updateLabelAnimation);

                } else if (length == 0 && (oldPasswordLabel.getVisibility() == View.VISIBLE)){

                    // reset to original height
                    final int maxHeight = AppUtils.dpToPx(10, this);
                    // Hiding puts back the 10dp resting margin without animation, so that the next
                    // non-empty text animates again from a margin of 0.
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) oldPasswordLabel.getLayoutParams();
                    params.bottomMargin = maxHeight;
                    oldPasswordLabel.setLayoutParams(params);

                    oldPasswordLabel.setVisibility(View.INVISIBLE);

                    // no animation
                    return;
                } else {
                    // nothing to change
                    return;
                }

                // Reached only after a show animation has started; both other branches return.
                break;


            // Same show and hide steps as the first case, applied to the new password label.
            case SECOND_FIELD:

                if(length > 0 && (newPasswordLabel.getVisibility() == View.INVISIBLE)) {

                    final int maxHeight = AppUtils.dpToPx(40, this);

                    // animation that expands the label and makes it visible
                    updateLabelAnimation = new Animation(){

                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {

                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) newPasswordLabel.getLayoutParams();
                            params.bottomMargin = (int) (maxHeight * interpolatedTime);
                            newPasswordLabel.setLayoutParams(params);
                            newPasswordLabel.setVisibility(View.VISIBLE);
                        }
                    };

                    updateLabelAnimation.setDuration(500);
                    newPasswordLabel.startAnimation(updateLabelAnimation);

                } else if (length == 0 && (newPasswordLabel.getVisibility() == View.VISIBLE)){

                    // reset to original height
                    final int maxHeight = AppUtils.dpToPx(10, this);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) newPasswordLabel.getLayoutParams();
                    params.bottomMargin = maxHeight;
                    newPasswordLabel.setLayoutParams(params);

                    newPasswordLabel.setVisibility(View.INVISIBLE);

                    // no animation
                    return;
                } else {
                    // nothing to change
                    return;
                }

                break;


            // Same show and hide steps, applied to the confirmation label.
            case THIRD_FIELD:

                TbLog.logInfo("0");
                if(length > 0 && (confirmPasswordLabel.getVisibility() == View.INVISIBLE)) {

                    TbLog.logInfo("1");
                    final int maxHeight = AppUtils.dpToPx(40, this);

                    // animation that expands the label and makes it visible
                    updateLabelAnimation = new Animation(){

                        @Override
                        public void applyTransformation(float interpolatedTime, Transformation t) {

                            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) confirmPasswordLabel.getLayoutParams();
                            params.bottomMargin = (int) (maxHeight * interpolatedTime);
                            confirmPasswordLabel.setLayoutParams(params);
                            confirmPasswordLabel.setVisibility(View.VISIBLE);
                        }
                    };

                    updateLabelAnimation.setDuration(500);
                    confirmPasswordLabel.startAnimation(updateLabelAnimation);

                } else if (length == 0 && (confirmPasswordLabel.getVisibility() == View.VISIBLE)){

                    TbLog.logInfo("HIDE IT");
                    // reset to original height
                    final int maxHeight = AppUtils.dpToPx(10, this);
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) confirmPasswordLabel.getLayoutParams();
                    params.bottomMargin = maxHeight;
                    confirmPasswordLabel.setLayoutParams(params);

                    confirmPasswordLabel.setVisibility(View.INVISIBLE);

                    // no animation
                    return;
                } else {
                    // nothing to change
                    return;
                }

                break;

            default:
                return;
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The inherited locked flag is checked right after super.onCreate; when it is set, no
        // layout is inflated and none of the view fields are bound.
        super.onCreate(savedInstanceState);
        if(locked){
            return;
        }
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.activity_change_password);

        toolbar = findViewById(R.id.toolbar);
        // Registering the toolbar is what lets getSupportActionBar further down return the bar so
        // the up arrow can be shown.
        setSupportActionBar(toolbar);

        networkLabel  = findViewById(R.id.key_network_textView);
        progressBar = findViewById(R.id.password_waiting_progressBar);
        oldPasswordField = findViewById(R.id.password_creation_old_pwd_editText);
        newPasswordField = findViewById(R.id.password_creation_pwd_editText);
        confirmPasswordField = findViewById(R.id.password_creation_pwd_confirm_editText);
        confirmButton = findViewById(R.id.password_creation_confirm_button);

        // password policy labels
        lengthLabel = findViewById(R.id.login_length_textView);
        lengthIcon = findViewById(R.id.login_length_imageView);

        // magic placeholders
        oldPasswordLabel = findViewById(R.id.magic_placeholder_old_password_textView);
        newPasswordLabel = findViewById(R.id.magic_placeholder_password_textView);
        confirmPasswordLabel = findViewById(R.id.magic_placeholder_password_confirm_textView);

        // password match labels
        matchIcon  = findViewById(R.id.match_imageView);
        matchLabel = findViewById(R.id.match_textView);
        loginMatchIcon  = findViewById(R.id.login_match_ImageView);
        loginMatchLabel = findViewById(R.id.login_match_textView);

        newPasswordLabel = findViewById(R.id.magic_placeholder_password_textView);
        confirmPasswordLabel = findViewById(R.id.magic_placeholder_password_confirm_textView);

        // password policy labels
        oldAppPwdIcon = findViewById(R.id.password_policy_old_app_pwd_imageView);
        oldAppPwdLabel = findViewById(R.id.password_policy_old_app_pwd_textView);

        oldSignPwdIcon = findViewById(R.id.password_policy_old_sign_pwd_imageView);
        oldSignPwdLabel = findViewById(R.id.password_policy_old_sign_pwd_textView);

        minLengthLabel = findViewById(R.id.password_policy_min_length_textView);
        maxLengthLabel = findViewById(R.id.password_policy_max_length_textView);
        minDigitsLabel = findViewById(R.id.password_policy_min_digits_textView);
        minUpcaseLabel = findViewById(R.id.password_policy_min_upcase_textView);
        minLowcaseLabel = findViewById(R.id.password_policy_min_lowcase_textView);
        minSpecLabel = findViewById(R.id.password_policy_min_spec_textView);
        numbersOnlyLabel = findViewById(R.id.password_policy_numbers_only_textView);

        numbersOnlyIcon = findViewById(R.id.password_policy_numbers_only_imageView);
        minLengthIcon = findViewById(R.id.password_min_length_imageView);
        maxLengthIcon = findViewById(R.id.password_max_length_imageView);
        minDigitsIcon = findViewById(R.id.password_policy_min_digits_imageView);
        minUpcaseIcon = findViewById(R.id.password_policy_min_upcase_imageView);
        minLowcaseIcon = findViewById(R.id.password_policy_min_lowcase_imageView);
        minSpecIcon = findViewById(R.id.password_policy_min_spec_imageView);

        // a tap on the signature password rules explains them in the policy popup
        findViewById(R.id.signPolicyLayout).setOnClickListener(v -> startActivity(new Intent(this, PasswordPolicyPopupActivity.class)));

        // make sure the progress views are hidden
        hideProgress();

        // The labels start INVISIBLE because updateLabelVisibility only animates a label that is
        // INVISIBLE and only hides one that is VISIBLE.
        oldPasswordLabel.setVisibility(View.INVISIBLE);
        newPasswordLabel.setVisibility(View.INVISIBLE);
        confirmPasswordLabel.setVisibility(View.INVISIBLE);


        // app theming
        getWindow().setStatusBarColor(ThemeColors.dividerColor);
        oldPasswordField.setTextColor(ThemeColors.shadowColor);
        newPasswordField.setTextColor(ThemeColors.shadowColor);
        confirmPasswordField.setTextColor(ThemeColors.shadowColor);
        toolbar.setBackgroundColor(ThemeColors.secondaryColor);
        toolbar.setTitleTextColor(ThemeColors.infoColor);
        getWindow().setStatusBarColor(ThemeColors.dividerColor);
        // The old password rows start as success icons in the neutral accent color until the focus
        // check on the old field colors them green or red.
        oldSignPwdIcon.setImageResource(R.drawable.ic_success);
        oldAppPwdIcon.setImageResource(R.drawable.ic_success);
        oldSignPwdIcon.setColorFilter(ThemeColors.accentColor);
        oldSignPwdLabel.setTextColor(ThemeColors.accentColor);
        oldAppPwdIcon.setColorFilter(ThemeColors.accentColor);
        oldAppPwdLabel.setTextColor(ThemeColors.accentColor);

        // Match rows and digit row start in the neutral accent state through the same helpers that
        // updatePolicyIndicators uses later.
        markMatchNeutral();

        numbersOnlyIcon.setImageResource(R.drawable.ic_success);
        numbersOnlyIcon.setColorFilter(ThemeColors.accentColor);
        numbersOnlyLabel.setTextColor(ThemeColors.accentColor);

        lengthIcon.setImageResource(R.drawable.ic_success);
        lengthIcon.setColorFilter(ThemeColors.accentColor);
        lengthLabel.setTextColor(ThemeColors.accentColor);

        minLengthIcon.setImageResource(R.drawable.ic_success);
        minLengthIcon.setColorFilter(ThemeColors.accentColor);
        minLengthLabel.setTextColor(ThemeColors.accentColor);

        maxLengthIcon.setImageResource(R.drawable.ic_success);
        maxLengthIcon.setColorFilter(ThemeColors.accentColor);
        maxLengthLabel.setTextColor(ThemeColors.accentColor);

        markMinDigitsNeutral();

        minUpcaseIcon.setImageResource(R.drawable.ic_success);
        minUpcaseIcon.setColorFilter(ThemeColors.accentColor);
        minUpcaseLabel.setTextColor(ThemeColors.accentColor);
        minLowcaseIcon.setImageResource(R.drawable.ic_success);
        minLowcaseIcon.setColorFilter(ThemeColors.accentColor);
        minLowcaseLabel.setTextColor(ThemeColors.accentColor);
        minSpecIcon.setImageResource(R.drawable.ic_success);
        minSpecIcon.setColorFilter(ThemeColors.accentColor);
        minSpecLabel.setTextColor(ThemeColors.accentColor);

        // getSupportActionBar can return null, so the up arrow is only enabled when a bar exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // background of the confirm button, reshaped on focus changes
        final GradientDrawable confirmButtonBackground = (GradientDrawable) confirmButton.getBackground();

        // The keyboard's Done action on the new password field runs the same steps as the confirm
        // button, which moves to the confirmation field when currentField is SECOND_FIELD.
        newPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // run the method associated to the confirm button
                    tappedConfirm(v);
                    return true;
                }
                // Other editor actions return false so the default handling still happens.
                return false;
            }
        });


        // update the floating label while typing
        oldPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // length is the whole text after the edit, so pasting and deleting are handled the
                // same way as typing.
                int length = s.length();

                // update the current field
                currentField = PasswordField.FIRST_FIELD;

                // update the labels
                updateLabelVisibility(length);
            }
        });

        // update the floating label and the policy indicators while typing
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The new field drives both the floating label and every policy row, using the
                // full text length after each edit.
                int length = s.length();

                // update the current field
                currentField = PasswordField.SECOND_FIELD;

                // update the labels
                updateLabelVisibility(length);

                // update the policy indicators
                updatePolicyIndicators(length);
            }
        });


        newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // params is read once when the listener is created; it is the object the button holds,
            // so changing it and calling setLayoutParams reshapes the button.
            public ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                    params.bottomMargin = 0;
                    confirmButton.setLayoutParams(params);
                    // A corner radius of 0 together with zero margins makes the button a flat,
                    // full-width bar while a field has focus.
                    confirmButtonBackground.setCornerRadius(0);
                    confirmButton.setBackground(confirmButtonBackground);
                }
            }
        });

        // update the floating label and the match indicator while typing
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                // update the current field
                currentField = PasswordField.THIRD_FIELD;
                // An empty confirmation leaves the policy and match rows as they are; only the
                // floating label is updated, so it hides.
                if(length != UNSET_VALUE) {
                    // update the policy indicators
                    updatePolicyIndicators(length);

                }

                // update the labels
                updateLabelVisibility(length);


            }
        });


        oldPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();

            // Each focus listener builds its own ButtonFocusStyle, but all of them wrap the same
            // button, its layout params and its background drawable.
            public ButtonFocusStyle buttonFocusStyle = new ButtonFocusStyle(confirmButton);

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss this restores the inset, rounded button shape; on focus gain the
                // lines below repeat the flat shape.
                buttonFocusStyle.applyFocusStyle(hasFocus);
                if (hasFocus) {

                    // ensure current the field
                    currentField = PasswordField.FIRST_FIELD;

                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                    params.bottomMargin = 0;
                    confirmButton.setLayoutParams(params);
                    confirmButtonBackground.setCornerRadius(0);
                    confirmButton.setBackground(confirmButtonBackground);

                } else {


                    // The old password is only checked when focus leaves the old field, not while
                    // typing.
                    String oldPassword = oldPasswordField.getText().toString();
                    // An empty old field leaves the result rows unchanged.
                    if(oldPassword.length() == 0){
                        // not time to check yet
                        return;
                    }

                    // Stays false for type 3, for unknown types and when the salt is missing, so
                    // those paths show the wrong-password state below.
                    boolean oldPwdIsCorrect = false;

                    // load the current salt
                    String salt = AppUtils.readSaltPreference(ChangePasswordActivity.this);
                    // Without a salt the app password cannot be checked; TbLog.showFatalError
                    // reports it and the rows are then marked invalid.
                    if (salt == null) {
                        TbLog.showFatalError(ChangePasswordActivity.this, "Could not load salt.");
                        oldPwdIsCorrect = false;
                    } else {

                        // A missing extra yields -1 and reaches the default case, which only logs.
                        int changePwdType = getIntent().getIntExtra("changePwdType", -1);

                        switch (changePwdType) {
                            case 1:
                                // Check if app password has tried too often
                                int remainingAppPasswordAttempts = 5 - EncryptedDatabase.getPwdCount();
                                // With getPwdCount 3 this gives 5 - 3 = 2 attempts left; at 5 or
                                // more the result is 0 or less and the app locks before any
                                // further check is made.
                                TbLog.logInfo("remaining app password attempts: " + remainingAppPasswordAttempts);
                                if (remainingAppPasswordAttempts <= 0) {
                                    TbLog.logInfo("Wrong password entered. No attempts left. Lock app.");
                                    // The lock state is stored before the lock screen opens.
                                    EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_APP_PIN, ChangePasswordActivity.this);

                                    // go to the lock activity
                                    Intent authIntent = new Intent(ChangePasswordActivity.this, LockedAppActivity.class);
                                    startActivity(authIntent);
                                    // finish plus return stops any coloring on a screen that is
                                    // closing.
                                    finish();
                                    return;
                                }
                                oldPwdIsCorrect = EncryptedDatabase.checkPwd(oldPassword, salt);
                                break;
                            case 2:
                                // Check if sign password has tried too often
                                enforceSignPwdAttemptLimit();
                                // enforceSignPwdAttemptLimit calls finish when the limit is
                                // reached, so isFinishing() stops the check here.
                                if (isFinishing()) return;
                                // The signature check takes no salt, unlike the app check above.
                                oldPwdIsCorrect = EncryptedDatabase.checkSignaturePwd(oldPassword);
                                break;
                            case 3:
                                TbLog.logError("No need to check the old password in the creation process");
                                break;
                            default:
                                TbLog.logError("Unknown value for password type: " + changePwdType);
                                break;
                        }
                    }

                    if(oldPwdIsCorrect){
                        // start with OK coloring
                        markValid(oldAppPwdLabel, oldAppPwdIcon);
                        // Both the app and the signature rows are updated with the same result;
                        // configureFromModel hides one of the two policy layouts depending on the
                        // type.
                        markValid(oldSignPwdLabel, oldSignPwdIcon);
                        oldAppPwdLabel.setText(R.string.ChangePassword_oldPassword);
                        oldSignPwdLabel.setText(R.string.ChangePassword_oldPassword);
                    } else { //password entered is incorrect
                        // The counters are read after the check. Example: getSignPwdCount 1 gives
                        // 3 - 1 = 2 and the plural message with 2; a count of 2 gives 1 and the
                        // singular message.
                        int remainingAppPasswordAttempts = 5 - EncryptedDatabase.getPwdCount();
                        int remainingSignPasswordAttempts = 3 - EncryptedDatabase.getSignPwdCount();
                        String appMessageToUse = remainingAppPasswordAttempts == 1 ? getString(R.string.ChangePassword_MessageOneAttemptLeft) :
                                getString(R.string.ChangePassword_MessageAttemptsLeft, remainingAppPasswordAttempts);
                        String signMessageToUse = remainingSignPasswordAttempts == 1 ? getString(R.string.ChangePassword_MessageOneAttemptLeft) :
                                getString(R.string.ChangePassword_MessageAttemptsLeft, remainingSignPasswordAttempts);
                        oldAppPwdLabel.setText(appMessageToUse);
                        oldSignPwdLabel.setText(signMessageToUse);

                        // indicate invalid field
                        markInvalid(oldAppPwdLabel, oldAppPwdIcon);
                        // Red icon and warningColor on both rows, next to the attempt messages set
                        // above.
                        markInvalid(oldSignPwdLabel, oldSignPwdIcon);
                    }
                }
            }
        });

        newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();

            public ButtonFocusStyle buttonFocusStyle = new ButtonFocusStyle(confirmButton);

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The button shape follows focus first; validation runs only when focus is lost.
                buttonFocusStyle.applyFocusStyle(hasFocus);

                if(hasFocus){
                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                    params.bottomMargin = 0;
                    confirmButton.setLayoutParams(params);
                    confirmButtonBackground.setCornerRadius(0);
                    confirmButton.setBackground(confirmButtonBackground);

                }  else {
                    // run validation
                    int newPwdLength = newPasswordField.getText().length();

                    // On focus loss rules only ever turn red here, never green; green comes from
                    // updatePolicyIndicators while typing. "1234" passes this digits-only pattern,
                    // "ab12" fails, and an empty field fails because + needs at least one digit.
                    if (!newPasswordField.getText().toString().matches("^[\\d]+$")) {
                        markInvalid(numbersOnlyLabel, numbersOnlyIcon);
                    }
                    // Fixed 8-character floor of lengthLabel, independent of minLength.
                    if (newPwdLength < 8) {

                        markInvalid(lengthLabel, lengthIcon);
                    }

                    // When minimum and maximum differ, only a length under minLength fails. When
                    // they are equal, any other length fails: with both set to 6, a length of 5 or
                    // 7 turns the minimum row red.
                    if (newPwdLength < minLength && minLength != maxLength) {
                        markInvalid(minLengthLabel, minLengthIcon);
                    }
                    if (newPwdLength != minLength && minLength == maxLength) {
                        markInvalid(minLengthLabel, minLengthIcon);
                    }

                    // configureFromModel loads maxLength only for types other than 1; while it is
                    // 0, any non-empty entry counts as too long here.
                    if (newPwdLength > maxLength) {
                        markInvalid(maxLengthLabel, maxLengthIcon);
                    }

                    String finalPwd = newPasswordField.getText().toString();

                    // The prefix, count and suffix read as .*([\\D]*[\\d]+){N}.*, which needs N
                    // digits anywhere. With minNumbers 2, "a1b2" and "12" pass and "ab1" fails;
                    // with a count of 0 any text passes.
                    if (!ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([\\D]*[\\d]+){"), minNumbers, "}.*", finalPwd)) {
                        markInvalid(minDigitsLabel, minDigitsIcon);
                    }


                    finalPwd = newPasswordField.getText().toString();
                    // Reads as .*([^A-Z]*[A-Z]){N}.*, which needs N upper-case ASCII letters. With
                    // minUpcase 2, "aBcD" passes and "aBcd" fails.
                    if (!ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([^A-Z]*[A-Z]){"), minUpcase, "}.*", finalPwd)) {
                        markInvalid(minUpcaseLabel, minUpcaseIcon);
                    }

                    finalPwd = newPasswordField.getText().toString();
                    // Reads as .*([^a-z]*[a-z]){N}.*, which needs N lower-case ASCII letters
                    // anywhere in the text.
                    if (!ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([^a-z]*[a-z]){"), minLowcase, "}.*", finalPwd)) {
                        markInvalid(minLowcaseLabel, minLowcaseIcon);

                    }

                    finalPwd = newPasswordField.getText().toString();
                    // Reads as .*([A-Za-z0-9]*[^A-Za-z0-9]+){N}.*, which needs N characters
                    // outside A-Z, a-z and 0-9; spaces and accented letters count as well. With
                    // minSpecSign 2, "ab!?" passes.
                    if (!ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([A-Za-z0-9]*[^A-Za-z0-9]+){"), minSpecSign, "}.*", finalPwd)) {
                        markInvalid(minSpecLabel, minSpecIcon);

                    }



                }
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            public ButtonFocusStyle buttonFocusStyle = new ButtonFocusStyle(confirmButton);

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the confirmation field only reshapes the button; no rule is checked on
                // focus loss here.
                buttonFocusStyle.applyFocusStyle(hasFocus);
                if(hasFocus) {

                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                    params.bottomMargin = 0;
                    confirmButton.setLayoutParams(params);
                    confirmButtonBackground.setCornerRadius(0);
                    confirmButton.setBackground(confirmButtonBackground);


                }

            }
        });

        // update the floating label and the match indicator while typing
        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();

                // update the current field
                currentField = PasswordField.THIRD_FIELD;
                if(length != UNSET_VALUE) {
                    // update the policy indicators
                    updatePolicyIndicators(length);

                }

                // update the labels
                updateLabelVisibility(length);


            }
        });

        // Runs after every view is bound, because it hides rows, sets texts, input types and the
        // starting currentField; tappedConfirm runs it again after a mismatch.
        configureFromModel();

    }

    // switches the confirm button between its focused and its normal shape
    public class ButtonFocusStyle{

        /**
         * Captured once in the constructor; because these objects belong to the button, every
         * change here shows on the button itself.
         */
        public Button button;
        public ConstraintLayout.LayoutParams layoutParams;
        public GradientDrawable background;

        /**
         * Reads the layout params and background at construction time, so the button must already
         * be laid out from the inflated layout when the listener is created.
         */
        public ButtonFocusStyle(Button button){
            this.button = button;
            this.layoutParams = (ConstraintLayout.LayoutParams) button.getLayoutParams();
            this.background = (GradientDrawable) this.button.getBackground();
        }


        /**
         * With focus: no margins and square corners. Without focus: 30dp side margins, 40dp bottom
         * margin and 8dp corners, each converted to pixels through LoginActivity.dpToPx.
         */
        public void applyFocusStyle(boolean hasFocus){
            if(hasFocus){
                layoutParams.setMarginStart(0);
                layoutParams.setMarginEnd(0);
                layoutParams.bottomMargin = 0;
                button.setLayoutParams(layoutParams);
                background.setCornerRadius(0);
            } else {
                layoutParams.setMarginStart(LoginActivity.dpToPx(30, getBaseContext()));
                layoutParams.setMarginEnd(LoginActivity.dpToPx(30, getBaseContext()));
                layoutParams.bottomMargin = LoginActivity.dpToPx(40, getBaseContext());
                button.setLayoutParams(layoutParams);
                background.setCornerRadius(LoginActivity.dpToPx(8, getBaseContext()));
            }

            // The same drawable is set again after its corner radius has changed.
            button.setBackground(background);
        }
    }

    /**
     * Green state from the colorCheckGreen resource, applied to the icon filter and the label
     * text.
     */
    public final void markValid(TextView labelToUpdate, ImageView iconToUpdate){
        iconToUpdate.setImageResource(R.drawable.ic_success);
        iconToUpdate.setColorFilter(getColor(R.color.colorCheckGreen));
        labelToUpdate.setTextColor(getColor(R.color.colorCheckGreen));
    }

    /**
     * Red state; warningColor is the value updatePolicyIndicators compares against matchLabel's
     * text color to detect the mismatch state.
     */
    public final void markInvalid(TextView labelToUpdate, ImageView iconToUpdate){
        iconToUpdate.setImageResource(R.drawable.ic_fail);
        iconToUpdate.setColorFilter(ThemeColors.warningColor);
        labelToUpdate.setTextColor(ThemeColors.warningColor);
    }

    /**
     * The neutral state: a success icon in the accent color, as shown
     * before any input. The match turns green only through markMatchValid.
     */
    public final void markMatchNeutral(){
        matchIcon.setImageResource(R.drawable.ic_success);
        loginMatchIcon.setImageResource(R.drawable.ic_success);
        matchIcon.setColorFilter(ThemeColors.accentColor);
        matchLabel.setTextColor(ThemeColors.accentColor);
        loginMatchIcon.setColorFilter(ThemeColors.accentColor);
        loginMatchLabel.setTextColor(ThemeColors.accentColor);
    }

    /**
     * Green state for both match rows at once.
     */
    public final void markMatchValid(){
        matchIcon.setImageResource(R.drawable.ic_success);
        loginMatchIcon.setImageResource(R.drawable.ic_success);
        matchIcon.setColorFilter(getColor(R.color.colorCheckGreen));
        matchLabel.setTextColor(getColor(R.color.colorCheckGreen));
        loginMatchIcon.setColorFilter(getColor(R.color.colorCheckGreen));
        loginMatchLabel.setTextColor(getColor(R.color.colorCheckGreen));
    }

    /**
     * This is the neutral accent state for the digits rule, as in markMatchNeutral.
     */
    public final void markMinDigitsNeutral(){
        minDigitsIcon.setImageResource(R.drawable.ic_success);
        minDigitsIcon.setColorFilter(ThemeColors.accentColor);
        minDigitsLabel.setTextColor(ThemeColors.accentColor);
    }


    /**
     * Called on every edit of the new and confirmation fields with the length of the field named
     * by currentField. Rows switch only between green and the neutral accent here, except the
     * digits-only row, which turns red for non-digit text; other red states come from focus loss
     * and confirm.
     */
    public final void updatePolicyIndicators(int currentLength){
        switch (currentField){
            case SECOND_FIELD:
                // After a mismatch tappedConfirm leaves matchLabel in warningColor; the first
                // character typed afterwards returns it to neutral.
                if(currentLength >= 1 && matchLabel.getCurrentTextColor() == ThemeColors.warningColor){
                    markMatchNeutral();
                }

                // A digits-only text keeps this row neutral, not green; any other character turns
                // it red at once.
                if(newPasswordField.getText().toString().matches("^[\\d]+$")) {
                    numbersOnlyIcon.setImageResource(R.drawable.ic_success);
                    numbersOnlyIcon.setColorFilter(ThemeColors.accentColor);
                    numbersOnlyLabel.setTextColor(ThemeColors.accentColor);
                } else {
                    markInvalid(numbersOnlyLabel, numbersOnlyIcon);
                }
                // Example: 7 characters leave the row in the accent color, 8 turn it green.
                if(currentLength >= 8){
                    lengthIcon.setImageResource(R.drawable.ic_success);
                    lengthIcon.setColorFilter(getColor(R.color.colorCheckGreen));
                    lengthLabel.setTextColor(getColor(R.color.colorCheckGreen));
                } else {
                    lengthIcon.setImageResource(R.drawable.ic_success);
                    lengthIcon.setColorFilter(ThemeColors.accentColor);
                    lengthLabel.setTextColor(ThemeColors.accentColor);
                }
                // With minLength 8 and maxLength 20, a length of 8 is green and 7 is neutral; when
                // both limits are equal this check is skipped in favour of the exact-length check
                // below.
                if(currentLength >= minLength && minLength != maxLength){
                    minLengthIcon.setImageResource(R.drawable.ic_success);
                    minLengthIcon.setColorFilter(getColor(R.color.colorCheckGreen));
                    minLengthLabel.setTextColor(getColor(R.color.colorCheckGreen));
                } else {
                    minLengthIcon.setImageResource(R.drawable.ic_success);
                    minLengthIcon.setColorFilter(ThemeColors.accentColor);
                    minLengthLabel.setTextColor(ThemeColors.accentColor);
                }
                // Exact-length rule: with minimum and maximum both 6, only a length of 6 turns the
                // minimum row green.
                if(currentLength == minLength && minLength == maxLength){

                    markValid(minLengthLabel, minLengthIcon);
                } else {
                    markMinDigitsNeutral();
                }
                // Within the maximum the row is green; past it the row goes back to neutral here
                // and only turns red on focus loss.
                if(currentLength <= maxLength){

                    markValid(maxLengthLabel, maxLengthIcon);
                } else {
                    maxLengthIcon.setImageResource(R.drawable.ic_success);
                    maxLengthIcon.setColorFilter(ThemeColors.accentColor);
                    maxLengthLabel.setTextColor(ThemeColors.accentColor);
                }

                // each pattern requires the configured minimum count of a character class
                String finalPwd = newPasswordField.getText().toString();
                // Same digit pattern as the focus check: green once N digits are present, neutral
                // before that.
                if(ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([\\D]*[\\d]+){"), minNumbers,  "}.*", finalPwd)){
                    markValid(minDigitsLabel, minDigitsIcon);
                } else {
                    markMinDigitsNeutral();
                }

                finalPwd = newPasswordField.getText().toString();
                // Green once the configured number of upper-case letters is present.
                if(ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([^A-Z]*[A-Z]){"), minUpcase,  "}.*", finalPwd)){
                    markValid(minUpcaseLabel, minUpcaseIcon);
                } else {
                    minUpcaseIcon.setImageResource(R.drawable.ic_success);
                    minUpcaseIcon.setColorFilter(ThemeColors.accentColor);
                    minUpcaseLabel.setTextColor(ThemeColors.accentColor);
                }
                finalPwd = newPasswordField.getText().toString();
                // Green once the configured number of lower-case letters is present.
                if(ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([^a-z]*[a-z]){"), minLowcase,  "}.*", finalPwd)){
                    markValid(minLowcaseLabel, minLowcaseIcon);
                } else {
                    minLowcaseIcon.setImageResource(R.drawable.ic_success);
                    minLowcaseIcon.setColorFilter(ThemeColors.accentColor);
                    minLowcaseLabel.setTextColor(ThemeColors.accentColor);
                }

                finalPwd = newPasswordField.getText().toString();
                // Green once the configured number of non-alphanumeric characters is present.
                if(ViewUtils.matchesCountPattern(ViewUtils.newStringBuilder(".*([A-Za-z0-9]*[^A-Za-z0-9]+){"), minSpecSign,  "}.*", finalPwd)){
                    markValid(minSpecLabel, minSpecIcon);
                } else {
                    minSpecIcon.setImageResource(R.drawable.ic_success);
                    minSpecIcon.setColorFilter(ThemeColors.accentColor);
                    minSpecLabel.setTextColor(ThemeColors.accentColor);
                }

                // Needs equal texts and a non-zero length, so two empty fields stay neutral; in
                // this case currentLength is the new field's length.
                if(newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()) && currentLength > 0){
                    // mark valid
                    markMatchValid();
                } else {
                    markMatchNeutral();
                }

                break;
            // Edits of the confirmation only affect the match rows; currentLength is then the
            // confirmation's length.
            case THIRD_FIELD:
                if(currentLength >= 1 && matchLabel.getCurrentTextColor() == ThemeColors.warningColor){
                    markMatchNeutral();
                }

                if(newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString()) && currentLength > 0){
                    // mark valid
                    markMatchValid();
                } else {
                    markMatchNeutral();
                }

                break;
            default: break;
        }
    }


    @Override
    public void receivedResponseForRequest(WebserviceOperation inResponseTo) {
        // The key registration response ends the screen after hiding the progress views.
        if(inResponseTo.getType() == WebserviceOperation.Type.REGISTER_SIGN_KEY) { // Confirmation for the key send
            hideProgress();
            finish();

        } else if (inResponseTo.getType() == WebserviceOperation.Type.RESET_PAIRING){
            // The lock was already applied when the reset pairing request was sent, so its success
            // needs no UI change.
            TbLog.logDebug("No need to update anything because of response of" + inResponseTo);
        } else {
            TbLog.logWarning("Unhandled response for " + inResponseTo);
        }
    }

    /**
     * Also called from the Done action of the new field. Each call first acts on currentField and
     * then runs the type switch below.
     */
    public void tappedConfirm(View view) {

        // first move on to the next field or check the confirmation
        switch (currentField) {
            // break only leaves this switch, so the type switch below still runs on every tap; its
            // completeness checks keep it from changing anything while fields are empty.
            case FIRST_FIELD:

                // enable new field
                currentField = PasswordField.SECOND_FIELD;
                newPasswordField.requestFocus();

                break;
            case SECOND_FIELD:

                // From the new field, confirm moves focus to the confirmation field.
                currentField = PasswordField.THIRD_FIELD;
                confirmPasswordField.requestFocus();

                break;
            case THIRD_FIELD:

                String newPwdText = newPasswordField.getText().toString();

                String newPwdTextConfirm = confirmPasswordField.getText().toString();


                // A new password shorter than minLength turns the minimum row red and stops; while
                // minLength is 0 this never triggers.
                if(newPwdText.length() < minLength){
                    // warn the user and leave
                    minLengthIcon.setImageResource(R.drawable.ic_fail);
                    minLengthIcon.setColorFilter(ThemeColors.warningColor);
                    minLengthLabel.setTextColor(ThemeColors.warningColor);
                    return;
                } else if(!newPwdText.equals(newPwdTextConfirm)) {

                    //reset all the fields
                    oldPasswordField.getText().clear();
                    // A mismatch clears all three fields. Each clear fires that field's text
                    // watchers, which set currentField, hide the floating label and reset the
                    // rows; configureFromModel then restores the starting field before the red
                    // match state is set below.
                    newPasswordField.getText().clear();
                    confirmPasswordField.getText().clear();

                    // reset UI
                    configureFromModel();

                    // set them as error
                    matchIcon.setImageResource(R.drawable.ic_fail);
                    // The minimum row goes back to neutral in case the short-length branch had
                    // turned it red.
                    minLengthIcon.setColorFilter(ThemeColors.accentColor);
                    minLengthLabel.setTextColor(ThemeColors.accentColor);
                    matchIcon.setColorFilter(ThemeColors.warningColor);
                    matchLabel.setTextColor(ThemeColors.warningColor);

                    return;
                }


                // nothing to do ... continue checking arguments
                break;
        }


        // Reached after the field step for every tap except the two early returns above.
        int changePwdType = getIntent().getIntExtra("changePwdType", -1);

        switch (changePwdType){
            case 1:
                String oldPwdText = oldPasswordField.getText().toString();

                String newPwdText = newPasswordField.getText().toString();

                String newPwdTextConfirm = confirmPasswordField.getText().toString();

                // Only the fixed 8-character floor applies for this type; the model's policy
                // limits are not checked here.
                if(isInputComplete(oldPwdText, newPwdText, newPwdTextConfirm) && newPwdText.length() >= 8){
                    String oldSalt = AppUtils.readSaltPreference(this);
                    // The old salt is passed with both passwords; on success a dialog confirms,
                    // and on failure nothing is shown here.
                    if(EncryptedDatabase.changePwd(oldPwdText, newPwdText, oldSalt)){
                        //changed successfully

                        showChangeSuccess();
                    }
                }

                break;
            case 2:

                // Check if sign password has tried too often
                enforceSignPwdAttemptLimit();
                // The lock check runs before the change, so a fourth attempt is never made once
                // the counter has reached 3.
                if (isFinishing()) return;

                oldPwdText = oldPasswordField.getText().toString();

                newPwdText = newPasswordField.getText().toString();

                newPwdTextConfirm = confirmPasswordField.getText().toString();

                // A null result from checkPasswordPolicy means the password meets the policy.
                if(isInputComplete(oldPwdText, newPwdText, newPwdTextConfirm) && AppUtils.checkPasswordPolicy(newPwdText, this) == null){
                    // A null result from the policy check is required before the signature
                    // password is changed.
                    if(EncryptedDatabase.changeSignaturePwd(oldPwdText, newPwdText)){

                        showChangeSuccess();
                    } else {
                        // check the remaining attempts
                        int remainingSignPasswordAttempts = 3 - EncryptedDatabase.getSignPwdCount();
                        // After a failed change the counter is read again: with getSignPwdCount 3
                        // the remaining count is 0, so the app sends a reset pairing request,
                        // locks with APP_LOCK_SIGN_PIN and opens the lock screen, the same steps
                        // as enforceSignPwdAttemptLimit.
                        TbLog.logInfo("remaining sign password attempts: " + remainingSignPasswordAttempts);
                        if(remainingSignPasswordAttempts <= 0){
                            TbLog.logInfo("maximum sign password input attempts reached");
                            WebserviceOperation resetPairingOp = SessionState.getCommunicator().createResetPairingOperation();
                            resetPairingOp.receiver = this;
                            // With receiver set to this activity, the result arrives in
                            // receivedResponseForRequest or errorForRequest, where RESET_PAIRING
                            // is logged or retried without a dialog.
                            ViewUtils.submitOperation(resetPairingOp);

                            EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, ChangePasswordActivity.this);

                            // go to the lock activity
                            Intent authIntent = new Intent(ChangePasswordActivity.this, LockedAppActivity.class);
                            startActivity(authIntent);
                            finish();
                        }
                    }
                }
                break;
            case 3:

                // Creation of signature password
                newPwdText = newPasswordField.getText().toString();
                newPwdTextConfirm = confirmPasswordField.getText().toString();

                // Creation has no old password: both new fields must be non-empty and equal.
                boolean pwdOK = newPwdText.length() != 0 && newPwdTextConfirm.length() != 0 && newPwdText.equals(newPwdTextConfirm);

                if(pwdOK) {
                    // A non-null Pair means the policy failed; the screen then stays as it is with
                    // no message from here.
                    Pair<String, String> pwdError = AppUtils.checkPasswordPolicy(newPwdText, this);
                    if(pwdError == null) {
                        // if there's a signature key already, replace it with a new one
                        if(EncryptedDatabase.existsSignatureKey()){
                            TbLog.logInfo("A signature key has been already created, so delete it before creating one with the new password.");
                            EncryptedDatabase.deleteSignatureKey();
                        }

                        // create the signature key in the background
                        Thread generateKeyTask = new Thread(new GenerateSignatureKeyTask(this, newPwdText));


                        // close keyboard before showing / hiding views
                        View currentFocus = this.getCurrentFocus();
                        // getCurrentFocus can be null when no view has focus; the keyboard is only
                        // hidden when one does.
                        if(currentFocus != null) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }

                        // Ensure UI operations are queued in UI thread
                        runOnUiThread(new ChangePasswordHideViewsTask(this));

                        // show progress related views
                        runOnUiThread(new ChangePasswordShowViewsTask(this));
                        // Called from the button or the Done key, this code runs on the UI thread,
                        // where runOnUiThread runs each task at once. The views are therefore
                        // hidden and the progress shown before the key generation thread starts.
                        generateKeyTask.start();
                    }
                }

                break;

            default:
                TbLog.logError("Unknown value for password type: " + changePwdType);
                break;
        }

    }

    public final void configureFromModel(){

        // Every branch below and the type switch further down use this value; -1 means the extra
        // is missing.
        int changePwdType = getIntent().getIntExtra("changePwdType", -1);

        // the password policy views are only set up when the app password is not being changed
        if(changePwdType != 1) {

            // password policy from the model
            numbersOnly = SessionState.getCommunicator().getModel().isPwdNumbersOnly();

            // password min length
            minLength = SessionState.getCommunicator().getModel().getPwdMinLength();

            // password max length
            maxLength = SessionState.getCommunicator().getModel().getPwdMaxLength();

            // Counts for digits, upper-case, lower-case and non-alphanumeric characters; each 0
            // hides its row further down.
            minNumbers = SessionState.getCommunicator().getModel().getPwdMinNumbers();
            minUpcase = SessionState.getCommunicator().getModel().getPwdMinUpcase();
            minLowcase = SessionState.getCommunicator().getModel().getPwdMinLowcase();
            minSpecSign = SessionState.getCommunicator().getModel().getPwdMinSpecsign();

            // only display those conditions that apply
            if(!numbersOnly) {numbersOnlyLabel.setVisibility(View.GONE);}

            // hide the rule when no minimum length is set
            if(minLength == 0){
                // A minimum of 0 counts as unset and hides the row text.
                minLengthLabel.setVisibility(View.GONE);
            } else {
                // A count of 1 picks the singular string and any other count the plural one; the
                // digits-only variants are used when numbersOnly is set.
                if (minLength == 1) {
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
            }

            // hide the rule when no maximum length is set
            if(maxLength == 0){
                // A maximum of 0 counts as unset and hides the row text.
                maxLengthLabel.setVisibility(View.GONE);
            } else {
                if (maxLength == 1) {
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
            }

            // Equal limits become one exact-length rule: with both at 6 the minimum row reads with
            // 6 and the maximum row and its icon are hidden.
            if(minLength == maxLength){
                minLengthLabel.setText(getString(R.string.SignaturePassword_PwdLength, minLength));
                maxLengthLabel.setVisibility(View.GONE);
                maxLengthIcon.setVisibility(View.GONE);
            }

            // Digits-only policy: every character-class rule is hidden and the new fields get a
            // numeric keyboard.
            if(SessionState.getCommunicator().getModel().isPwdNumbersOnly()){
                minDigitsLabel.setVisibility(View.GONE);
                minDigitsIcon.setVisibility(View.GONE);

                minUpcaseLabel.setVisibility(View.GONE);
                minUpcaseIcon.setVisibility(View.GONE);

                minLowcaseLabel.setVisibility(View.GONE);
                minLowcaseIcon.setVisibility(View.GONE);

                minSpecLabel.setVisibility(View.GONE);
                minSpecIcon.setVisibility(View.GONE);

                // The numbersOnly block below replaces this plain numeric type with the masked
                // number password type.
                newPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER);
                confirmPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER);

                // A fixed-length digits-only policy shows only the exact-length rule; the
                // digits-only row is hidden as well.
                if(minLength == maxLength){
                    minLengthLabel.setText(getString(R.string.SignaturePassword_PwdNumbersOnly_PwdLength, minLength));
                    maxLengthLabel.setVisibility(View.GONE);
                    maxLengthIcon.setVisibility(View.GONE);

                    numbersOnlyLabel.setVisibility(View.GONE);
                    numbersOnlyIcon.setVisibility(View.GONE);
                }

            } else {
                // Without the digits-only policy that row is hidden, and every character-class
                // rule whose minimum is 0 is hidden too.
                numbersOnlyLabel.setVisibility(View.GONE);
                numbersOnlyIcon.setVisibility(View.GONE);

                if(minNumbers == 0){
                    minDigitsLabel.setVisibility(View.GONE);
                    minDigitsIcon.setVisibility(View.GONE);
                } else {
                    if (minNumbers == 1) {
                        minDigitsLabel.setText(getString(R.string.SignaturePassword_PwdMinNumbers_Singular, minNumbers));
                    } else {
                        minDigitsLabel.setText(getString(R.string.SignaturePassword_PwdMinNumbers_Plural, minNumbers));

                    }
                }

                if(minUpcase == 0){
                    minUpcaseLabel.setVisibility(View.GONE);
                    minUpcaseIcon.setVisibility(View.GONE);
                } else {
                    if (minUpcase == 1) {
                        minUpcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinUpcase_Singular, minUpcase));
                    } else {
                        minUpcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinUpcase_Plural, minUpcase));

                    }
                }

                if(minLowcase == 0){
                    minLowcaseLabel.setVisibility(View.GONE);
                    minLowcaseIcon.setVisibility(View.GONE);
                } else {
                    if (minLowcase == 1) {
                        minLowcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinLowcase_Singular, minLowcase));
                    } else {
                        minLowcaseLabel.setText(getString(R.string.SignaturePassword_PwdMinLowcase_Plural, minLowcase));

                    }
                }

                if(minSpecSign == 0){
                    minSpecLabel.setVisibility(View.GONE);
                    minSpecIcon.setVisibility(View.GONE);
                } else {
                    if (minSpecSign == 1) {
                        minSpecLabel.setText(getString(R.string.SignaturePassword_PwdMinSpecSign_Singular, minSpecSign));
                    } else {
                        minSpecLabel.setText(getString(R.string.SignaturePassword_PwdMinSpecSign_Plural, minSpecSign));

                    }
                }

            }


            // setInputType can switch a password field to a monospace typeface, so the sans serif
            // typeface is set after it.
            if(numbersOnly){

                // configure text view
                newPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                confirmPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                newPasswordField.setTypeface(Typeface.SANS_SERIF);
                confirmPasswordField.setTypeface(Typeface.SANS_SERIF);
            }
        }


        // Configure Activity against password type
        switch(changePwdType){
            case 1:

                // The app password change starts on the old password field.
                oldPasswordField.requestFocus();

                // change password
                setTitle(getString(R.string.ChangePassword_TitleChangeAppPwd));
                // The signature policy layout is hidden, leaving the login policy rows for this
                // type.
                findViewById(R.id.signPolicyLayout).setVisibility(View.GONE);

                // labels and hints of the password fields
                oldPasswordLabel.setText(getString(R.string.ChangePassword_OldAppPassword));
                newPasswordLabel.setText(getString(R.string.ChangePassword_NewAppPassword));
                confirmPasswordLabel.setText(getString(R.string.ChangePassword_NewAppPasswordConfirm));

                oldPasswordField.setHint(getString(R.string.ChangePassword_OldAppPassword));
                newPasswordField.setHint(getString(R.string.ChangePassword_NewAppPassword));
                confirmPasswordField.setHint(getString(R.string.ChangePassword_NewAppPasswordConfirm));

                // currentField is reset so the next confirm tap moves from the old field to the
                // new one.
                currentField = PasswordField.FIRST_FIELD;

                break;
            case 2:
                // The signature password change also starts on the old field.
                oldPasswordField.requestFocus();


                setTitle(getString(R.string.ChangePassword_TitleChangeSignPwd));
                // The login policy layout is hidden, leaving the signature policy rows for this
                // type.
                findViewById(R.id.loginPolicyLayout).setVisibility(View.GONE);

                oldPasswordLabel.setText(getString(R.string.ChangePassword_OldSignaturePassword));
                newPasswordLabel.setText(getString(R.string.ChangePassword_NewSignaturePassword));
                confirmPasswordLabel.setText(getString(R.string.ChangePassword_NewSignaturePasswordConfirm));

                oldPasswordField.setHint(getString(R.string.ChangePassword_OldSignaturePassword));
                newPasswordField.setHint(getString(R.string.ChangePassword_NewSignaturePassword));
                confirmPasswordField.setHint(getString(R.string.ChangePassword_NewSignaturePasswordConfirm));

                // currentField starts at the old field; applyInputTypes then picks numeric input
                // for the fields that need it.
                currentField = PasswordField.FIRST_FIELD;

                // apply the numeric input settings
                applyInputTypes();

                break;
            case 3:

                // Creation starts on the new password field, since there is no old password.
                newPasswordField.requestFocus();


                setTitle(getString(R.string.ChangePassword_TitleCreateSignPwd));
                findViewById(R.id.loginPolicyLayout).setVisibility(View.GONE);
                newPasswordLabel.setText(getString(R.string.SignaturePassword_PlaceholderPassword));
                confirmPasswordLabel.setText(getString(R.string.SignaturePassword_PlaceholderPasswordConfirm));

                newPasswordField.setHint(getString(R.string.SignaturePassword_PlaceholderPassword));
                confirmPasswordField.setHint(getString(R.string.SignaturePassword_PlaceholderPasswordConfirm));

                // The old field, its floating label and the signature result row are hidden
                // because creation checks no old password.
                oldPasswordField.setVisibility(View.GONE);
                oldPasswordLabel.setVisibility(View.GONE);
                oldSignPwdIcon.setVisibility(View.GONE);
                oldSignPwdLabel.setVisibility(View.GONE);

                // Starting at SECOND_FIELD makes the first confirm tap move to the confirmation
                // field.
                currentField = PasswordField.SECOND_FIELD;

                // apply the numeric input settings
                applyInputTypes();

                break;
            default:
                TbLog.logError("Unknown value for password type: " + changePwdType);
                break;
        }

    }

    /**
     *
     * @param oldPwdText Old password field text
     * @param newPwdText New password field text
     * @param newPwdTextConfirm Password confirm field text
     * @return true if all fields are filled and the new password matches its confirmation
     */
    public final boolean isInputComplete(String oldPwdText, String newPwdText, String newPwdTextConfirm){

        // All three texts must be non-empty: ("", "b", "b") gives false, ("a", "b", "b") gives
        // true.
        boolean pwdOK = oldPwdText.length() != 0 && newPwdText.length() != 0 && newPwdTextConfirm.length() != 0;
        if (!pwdOK){
            return false;
        } else {
            // Equality is checked only after all three fields are known to be non-empty; ("a",
            // "b", "c") gives false.
            boolean confirmationOK = newPwdText.equals(newPwdTextConfirm);
            if(!confirmationOK){
                return false;
            } else {
                return true;
            }
        }
    }

    public final void showChangeSuccess(){

        // remember whether the new signature password is digits only
        if(getIntent().getIntExtra("changePwdType", -1) == 2) {
            // For the signature change the model records whether the digits-only policy applied;
            // applyInputTypes reads it later to give the old field a numeric keyboard.
            SessionState.getCommunicator().getModel().setSignPwdWasCreatedWithDigitsOnly(
                    SessionState.getCommunicator().getModel().isPwdNumbersOnly());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.ChangePassword_ChangeSuccess);

        // OK closes the screen. The dialog keeps the default cancelable setting, so the back key
        // only dismisses it.
        builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // close this activity
                finish();
            }
        });

        // create and show the dialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    public final void applyInputTypes(){

        // an old signature password made of digits only needs numeric input
        if(SessionState.getCommunicator().getModel().isSignPwdWasCreatedWithDigitsOnly()){
            // An old signature password created under the digits-only policy gets a masked numeric
            // keyboard, with the sans serif typeface set afterwards.
            oldPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            oldPasswordField.setTypeface(Typeface.SANS_SERIF);
        }

        // New and confirmation fields follow the current digits-only policy.
        if(SessionState.getCommunicator().getModel().isPwdNumbersOnly()){
            newPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            confirmPasswordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

            newPasswordField.setTypeface(Typeface.SANS_SERIF);
            confirmPasswordField.setTypeface(Typeface.SANS_SERIF);
        }
    }

    public final void hideProgress(){
        // Posted through runOnUiThread so it can be called from callbacks on other threads; on the
        // UI thread it runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                networkLabel.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void errorForRequest(final WebserviceOperation inResponseTo, final String title, final String message) {
        // A failed reset pairing request is retried at once without any dialog.
        if(inResponseTo.getType() == WebserviceOperation.Type.RESET_PAIRING) {
            TbLog.logDebug("No need to update anything because of failed response of" + inResponseTo);
            SessionState.getCommunicator().getClient().retryFailed();

        } else {

            // show an alert offering to retry the request
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChangePasswordActivity.this);
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry resubmits the failed operations held by the client.
                            SessionState.getCommunicator().getClient().retryFailed();
                        }
                    });

                    builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel drops the failed operations, hides the progress views and
                            // closes the screen.
                            SessionState.getCommunicator().getClient().clearFailed();

                            hideProgress();

                            finish();
                        }
                    });
                    // The dialog cannot be dismissed with back, so the user must choose Retry or
                    // Cancel.
                    builder.setCancelable(false);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

    /**
     * Locks the app once 3 or more signature password attempts are stored. It sends a reset
     * pairing request, locks with APP_LOCK_SIGN_PIN, opens the lock screen and finishes. Callers
     * return when isFinishing().
     */
    public final void enforceSignPwdAttemptLimit() {

        // With a count of 2 nothing happens; at 3 or more the app locks.
        int signPwdAttemptCount = EncryptedDatabase.getSignPwdCount();

        // lock the app once all signature password attempts are used up
        if(signPwdAttemptCount >= 3){

            TbLog.logInfo("Incorrect signature password, no attempts left. Lock the app.");

            // Send a reset pairing request
            WebserviceOperation resetPairingOp = SessionState.getCommunicator().createResetPairingOperation();
            // The result of the reset pairing request comes back to this activity's receiver
            // methods.
            resetPairingOp.receiver = this;
            ViewUtils.submitOperation(resetPairingOp);

            // The lock is stored before the lock screen opens, so the locked state is in place
            // when it starts.
            EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, ChangePasswordActivity.this);

            // go to the lock activity
            Intent authIntent = new Intent(ChangePasswordActivity.this, LockedAppActivity.class);
            // finish below makes isFinishing() true, which the callers check before going on.
            startActivity(authIntent);

            // this activity should not be accessed anymore
            finish();

        }
    }
}
