/*
 * Runs the password login screen. onCreate initializes the encrypted database from the cache and
 * files directories, reads its status, and sends the user to the intro screen or the locked screen
 * when needed. tappedLogin refuses to continue on a device detected as jailbroken. Otherwise it
 * checks the password by unlocking the database, builds and loads the session model through
 * SessionState, and opens either the pairing screen or the main screen. It counts failures and
 * locks the app after five. A focus listener turns the login button into a flat bar while the
 * field has focus. A hidden debug menu can delete data, send the log or show the log.
 */
package com.allevel.tembanking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.guard.OverlayDetector;
import app.session.SessionState;
import app.security.detection.JailbreakDetector;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.TembankingComm;
import com.allevel.tembanking.ui.intro.IntroActivity;
import com.allevel.tembanking.ui.setup.CameraAccessActivity;
import com.allevel.tembanking.util.InitialMainActivity;
import com.allevel.tembanking.widget.EditTextToFitButtons;

import java.io.File;
import java.util.ArrayList;

public class LoginActivity extends Activity {

    /** The password edit text. */
    public EditTextToFitButtons passwordEditText;

    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Prevent screenshots and screen recording
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // Check for overlay
        OverlayDetector.watchForOverlay(this);

        this.passwordEditText = (EditTextToFitButtons)findViewById(R.id.login_password_edit_text);
        loginButton = (Button) findViewById(R.id.login_button);


        // Init the database encryption
        EncryptedDatabase.init(getCacheDir().getAbsolutePath(), getFilesDir().getAbsolutePath());

        // Log App Version, App Build Number, App build profile
        TbLog.logInfo("App Version: 4.1.12   App Build: 159   App Profile:fi");

        // Set default log level
        TbLog.setLogLevel(0);

        // Delete the log file
        TbLog.deleteLogFile();

        // evaluate the database status
        EncryptedDatabase.Status status = EncryptedDatabase.getStatus();
        TbLog.logInfo("status=" + status);
        // The status is read only after EncryptedDatabase.init has run above. This activity is
        // never finished in these branches, so it stays underneath any screen started here, and
        // the rest of onCreate still runs. A status that is not listed leaves the user on the
        // login form.
        switch (status) {
            case DB_NOT_EXISTING: {
                // called for the first start of the app
                Intent intent = new Intent(LoginActivity.this, IntroActivity.class);
                startActivity(intent);
                break;
            }
            case DB_UNLOCKED: {
                // A status of unlocked is treated as a fatal inconsistency. The break then lets
                // the layout setup below continue.
                TbLog.showFatalError(this, "Database unlocked when login screen launched. This should not happen.");
                break;
            }
            case APP_LOCK_SIGN_PIN:
            case APP_LOCK_APP_PIN:
            case APP_LOCK_JAILBREAK: {
                Intent intent = new Intent(LoginActivity.this, LockedAppActivity.class);
                startActivity(intent);
                break;
            }
        }

        // Show the version string
        TextView nameAndVersionTextView = (TextView) findViewById(R.id.login_build_version_textView);
        nameAndVersionTextView.setText("4.1.12-159");

        // Get the debug screen hidden
        findViewById(R.id.login_debug_button).setVisibility(View.INVISIBLE);

        // tappedLogin disables this button during validation. Several paths enable it again, as
        // does onStop.
        loginButton.setEnabled(true);

        /* Prepare for password edittext/button UI change wile KeyboardVisible
         * Recreate the views of the activity_login from the created constraints in activity_login.xml */
        ConstraintLayout layout = (ConstraintLayout)findViewById(R.id.login_constrain_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        layout.setConstraintSet(null);

        // Disable the ScrollView
        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll);
        scrollView.setEnabled(false);

        // Store background drawable for rounded button
        final android.graphics.drawable.GradientDrawable background =
                (GradientDrawable) loginButton.getBackground();

        // Add onEditorAction
        this.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard runs the same path as tapping the button.
                // Returning true consumes the action. Any other action returns false so the
                // default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    tappedLogin(v);
                    return true;
                }
                return false;
            }
        });

        // On Focus handler
        this.passwordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            /* Soft Keyboard Visible on Focus to the editText
             * LayoutParams to adjust margins of button to create a solid bar with editText */
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)loginButton.getLayoutParams();

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Both branches change the same LayoutParams and background objects and apply them
                // again. While the field has focus, the margins and corner radius are zero, so the
                // button runs edge to edge directly under the field. When focus is lost, the
                // branch restores 30 dp side margins, a 40 dp bottom margin and an 8 dp radius,
                // then hides the keyboard.
                if (hasFocus) {
                    params.setMarginStart(0);
                    params.setMarginEnd(0);
                    params.bottomMargin = 0;
                    loginButton.setLayoutParams(params);
                    background.setCornerRadius(0);
                    loginButton.setBackground(background);
                } else {
                    // On a display with density 2.0, this margin of 30 dp becomes 60 px.
                    params.setMarginStart(dpToPx(30, LoginActivity.this));
                    params.setMarginEnd(dpToPx(30, LoginActivity.this));
                    params.bottomMargin = dpToPx(40, LoginActivity.this);
                    loginButton.setLayoutParams(params);
                    background.setCornerRadius(dpToPx(8, LoginActivity.this));
                    loginButton.setBackground(background);
                    // Hide the keyboard when focus is lost
                    hideKeyboard(v);
                }
            }
        });
    }

    /**
     * Handler for tapping the Login button.
     * @param view  The button view.
     */
    public void tappedLogin(View view) {
        // A new detector is created and checked on every tap. The check runs before the password
        // is read.
        JailbreakDetector jailbreakDetectUtil =
                new JailbreakDetector(this);
        boolean isJailbroken = jailbreakDetectUtil.isJailbroken();
        // On a jailbroken result, the OK handler does nothing and the method returns early. The
        // field is not cleared, the button stays enabled and no unlock is attempted, so login
        // cannot go further while detection reports jailbroken.
        if (isJailbroken == false) {
            TbLog.logDebug("the device seems not jailbroken -> continue normally");
        } else {
            TbLog.logWarning("the device seems jailbroken -> show alert describing the risk to the user before continuing");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

            alertBuilder.setTitle(R.string.JailbreakDetectionTriggered_Alert_Title);
            alertBuilder.setMessage(R.string.JailbreakDetectionTriggered_Alert_Description);
            alertBuilder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertBuilder.show();
            return;
        }

        // The password is copied into a String before the delayed clear is scheduled, so clearing
        // the field does not affect the validation below.
        final String password = this.passwordEditText.getText().toString();

        // disable the buttons while password validation is in progress
        findViewById(R.id.login_button).setEnabled(false);
        // empty the password text field after a short waiting time
        passwordEditText.postDelayed(new Runnable() {
            // Runs 1000 ms after the tap and empties the field whatever the outcome, including the
            // empty-password case.
            public void run() {
                passwordEditText.getText().clear();
            }
        }, 1000);

        // An empty entry shows an alert and enables the button again. It returns before unlock is
        // called, so it is not counted as a failed attempt.
        if (password.length() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.Login_NoPassword);
            builder.setPositiveButton(R.string.Button_OK, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            // re-enable the buttons again
            findViewById(R.id.login_button).setEnabled(true);
            return;
        }

        // The salt comes from preferences. If it is missing, the method shows a fatal error, skips
        // the unlock and reaches the final re-enable.
        String salt = AppUtils.readSaltPreference(this);
        if (salt == null) {
            TbLog.showFatalError(this, "Could not load salt.");
        } else {
            // A true result means the password opened the database. On false, the code reads the
            // failure count from EncryptedDatabase and uses it to decide between warning the user
            // and locking the app.
            boolean result = EncryptedDatabase.unlock(password, salt);
            if (result == true) {
                // Password entered is correct.

                TbLog.logInfo("Password entered correctly. First do jailbreak detection, then check for pairing status to decide where to go next.");

                // Returning here after a fatal error leaves the login button disabled until onStop
                // enables it again.
                if (SessionState.initCommunicator()==false) {
                    TbLog.showFatalError(this, "Could not create the tembanking model.");
                    return;
                }

                TembankingComm communicator = SessionState.getCommunicator();
                // The model must load before its pairing status can be read. A load failure shows
                // a fatal error and reaches the return below with the button still disabled.
                if (!communicator.getModel().load()) {
                    TbLog.showFatalError(this, "Could not load the tembanking model.");
                } else {
                    Tembanking.PairingStatus pairingStatus = communicator.getModel().getPairingStatus();
                    Intent intent;
                    // Only PAIRED_WITH_SIGN_KEY and PAIRED_SKIPPED_SIGN_KEY count as finished
                    // pairing. Every other status, including any added later, goes to
                    // CameraAccessActivity.
                    if (pairingStatus != Tembanking.PairingStatus.PAIRED_WITH_SIGN_KEY &&
                            pairingStatus != Tembanking.PairingStatus.PAIRED_SKIPPED_SIGN_KEY) {
                        // Pairing not yet completed.
                        intent = new Intent(this, CameraAccessActivity.class);
                    } else {
                        intent = new Intent(this, InitialMainActivity.class);
                    }
                    // The next screen is started before the preference migration runs. The login
                    // activity is not finished, and onStop later clears the field and enables the
                    // button again.
                    startActivity(intent);

                    // migrate values from SharedPreferences to TbPrefernces
                    if (!TbPreferences.contains("EntriesAreMigrated")) {
                        // This is a one-time migration guarded by the EntriesAreMigrated flag. The
                        // boolean is read from a private SharedPreferences file that has the same
                        // name as its key, and commit() removes it synchronously before the value
                        // is written to TbPreferences. The flag is set even when the old key is
                        // absent, so the block never runs twice.
                        Context context = getApplicationContext();
                        SharedPreferences pref = context.getSharedPreferences("seenSignaturePasswordScene",
                                Context.MODE_PRIVATE);
                        if (pref.contains("seenSignaturePasswordScene")) {
                            Boolean value = pref.getBoolean("seenSignaturePasswordScene", false);
                            pref.edit().remove("seenSignaturePasswordScene").commit();
                            TbPreferences.setBoolean(value, "seenSignaturePasswordScene");
                            TbLog.logInfo("value for seenSignaturePasswordScene was migrated to TbPreferences");
                        }
                        TbPreferences.setBoolean(true, "EntriesAreMigrated");
                    } else {
                        TbLog.logDebug("Migration from “SharedPreferences” to “TbPreferences” already done.");
                    }
                }
                // Returning skips the final re-enable at the end of the method, so the button
                // stays disabled while the next screen opens.
                return;
            }

            // Password entered is incorrect.

            int maxFailedAttempts = 5;
            // attemptsLeft is 5 minus the count. With a count of 3, the alert reports 2 attempts
            // left. With a count of 5, or any higher count, the result is 0 or less and the app is
            // locked.
            int pwdCount = EncryptedDatabase.getPwdCount();
            int attemptsLeft = maxFailedAttempts - pwdCount;
            if (attemptsLeft > 0) {
                // There are still attempts left
                TbLog.logInfo("Wrong password entered. " + attemptsLeft + " attempts left. Show alert to user.");
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.Login_WrongPwdTitle);
                // The remaining attempts are filled into the formatted string resource.
                String messageText = getString(R.string.Login_WrongPwdMessage, attemptsLeft);
                alertBuilder.setMessage(messageText);
                alertBuilder.setPositiveButton(R.string.Button_OK, null);
                alertBuilder.show();
                // re-enable the buttons again
                findViewById(R.id.login_button).setEnabled(true);
            } else {
                TbLog.logInfo("Wrong password entered. No attempts left. Lock app.");
                // No attempts left.
                EncryptedDatabase.lockApp(EncryptedDatabase.Status.APP_LOCK_APP_PIN, this);
                Intent intent = new Intent(this, LockedAppActivity.class);
                startActivity(intent);
                return;
            }
        }
        // re-enable the buttons again
        findViewById(R.id.login_button).setEnabled(true);
    }

    /**
     * Convert dp units to pixel units.
     */
    public static int dpToPx(float dp, Context context){
        // applyDimension scales the value by display density, and the int cast truncates the
        // fraction. For example, 8 dp at density 2.625 gives 21.0, which becomes 21 px, and 30 dp
        // at 1.5 gives 45 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Hide the soft keyboard.
     */
    public void hideKeyboard(View view) {
        // The keyboard is hidden for the window that owns the given view's token. The flags value
        // 0 requests no special hide behavior.
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        // clear the focus from the editText if user resume the app
        passwordEditText.clearFocus();
        // Focus is cleared before super.onResume. If the field had focus, clearFocus fires the
        // focus listener's lost-focus branch, which restores the rounded button and hides the
        // keyboard.
        super.onResume();
    }
    /**
     * The override does not call super, so no view state, including typed text, is written to
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No Save Instance
    }

    @Override
    public void onStop() {
        super.onStop();
        // Whenever the screen leaves view, the field is emptied and the button enabled again. This
        // resets the disabled state left by a successful login or by a fatal-error return.
        EditText passwordEdit = (EditText) findViewById(R.id.login_password_edit_text);
        passwordEdit.getText().clear();
        findViewById(R.id.login_button).setEnabled(true);
    }

    /**
     * The debug button is made invisible in onCreate. The list items map to indexes 0 to 2 in the
     * handler below.
     */
    public void tappedDebug(View view) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        // Set cancel button
        alertBuilder.setNegativeButton(R.string.Button_Cancel, null);

        // Build list elements
        String[] items = {"Alle Daten löschen", "Log-Datei versenden", "Letzten Log ansehen"};
        alertBuilder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    TbLog.logInfo("debug menu: delete all data");
                    // The first item locks the app with status DB_NOT_EXISTING and then opens the
                    // intro, which matches the first-start route in onCreate.
                    EncryptedDatabase.lockApp(EncryptedDatabase.Status.DB_NOT_EXISTING, LoginActivity.this);

                    Intent intent = new Intent(LoginActivity.this, IntroActivity.class);
                    startActivity(intent);

                } else if (which == 1) {

                    TbLog.logInfo("debug menu: send log file");

                    Context context = LoginActivity.this;
                    // The gzip copy goes to a file from AppUtils.getExternalFile. A null result
                    // cancels the action with only a log entry.
                    File externalCacheDirFile = AppUtils.getExternalFile("logfile_log.txt.gz", context);

                    if (externalCacheDirFile == null) {
                        TbLog.logError("Could not get an external file to copy the log to. Cancel.");
                        return;
                    }

                    // Device details are logged before compression, so they are included in the
                    // archive that is sent.
                    TbLog.logInfo("android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
                    TbLog.logInfo("android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
                    TbLog.logInfo("android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
                    TbLog.logInfo("android.os.Build.MODEL: " + Build.MODEL);
                    TbLog.logInfo("android.os.Build.BRAND: " + Build.BRAND);
                    TbLog.logInfo("android.os.Build.DEVICE: " + Build.DEVICE);
                    TbLog.logInfo("android.os.Build.HARDWARE: " + Build.HARDWARE);
                    TbLog.logInfo("android.os.Build.PRODUCT: " + Build.PRODUCT);
                    TbLog.logInfo("android.os.Build.DISPLAY: " + Build.DISPLAY);

                    String logPath = TbLog.compressLogFile2GzipFile();
                    File logFile = new File(logPath);

                    boolean success = AppUtils.copyFile(logFile, externalCacheDirFile);
                    if (success) {
                        final TembankingComm communicator = SessionState.getCommunicator();
                        // A normal start has no session yet: the log then goes out without the support address.
                        final String supportMail = communicator == null ? "" : communicator.getModel().getSupportMail();
                        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                        intent.setType("application/x-gzip");
                        // An empty support address becomes an empty recipient array rather than an
                        // array holding an empty string.
                        intent.putExtra(Intent.EXTRA_EMAIL, supportMail.isEmpty() ? new String[0] : new String[]{supportMail});
                        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Settings_SendLogFileSubject));
                        String message = context.getString(R.string.Settings_SendLogFileMessage)
                                +" "
                                +supportMail;
                        intent.putExtra(Intent.EXTRA_TEXT, message);

                        ArrayList<Uri> uris = new ArrayList<Uri>();
                        // convert from paths to Android ready URIs
                        String authority = context.getApplicationContext().getPackageName()+".provider";
                        Uri myLogUri = FileProvider.getUriForFile(context, authority, externalCacheDirFile);
                        uris.add(myLogUri);
                        intent.putExtra(Intent.EXTRA_STREAM, uris);
                        context.startActivity(intent);
                    }

                } else if (which == 2) {
                    TbLog.logInfo("debug menu: open least recent log");

                    Context context = LoginActivity.this;

                    // The source file is logfile0.txt in the app's files directory. It is copied
                    // to a separate file so that an external viewer can open it through a
                    // FileProvider URI.
                    String logFilePath = context.getFilesDir().getAbsolutePath() + File.separator + "logfile0.txt";
                    File sourceFile = new File(logFilePath);
                    if (!sourceFile.exists()) {
                        TbLog.logError("logfile0.txt does not exist in app's sandbox directory. Cancel.");
                        return;
                    }

                    File externalCacheDirFile = AppUtils.getExternalFile("tembanking_log.txt", context);
                    if (externalCacheDirFile == null) {
                        TbLog.logError("Could not get an external file to copy the log to. Cancel.");
                        return;
                    }

                    // copy from source file to external file
                    boolean success = AppUtils.copyFile(sourceFile, externalCacheDirFile);
                    if (!success) {
                        return;
                    }

                    // file has been copied. Now try to open it with an external application.
                    MimeTypeMap mimoTypeMap = MimeTypeMap.getSingleton();
                    // The MIME type for the txt extension is looked up so that viewer apps for
                    // text can match the intent.
                    String mimeType = mimoTypeMap.getMimeTypeFromExtension("txt");

                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // convert from paths to Android ready URIs
                    String authority = context.getApplicationContext().getPackageName()+".provider";
                    Uri myLogUri = FileProvider.getUriForFile(context, authority, externalCacheDirFile);
                    intent.setDataAndType(myLogUri, mimeType);

                    context.startActivity(intent);

                }
            }
        });

        // The dialog offers the three list items and a Cancel button that does nothing when
        // tapped.
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
    }
}
