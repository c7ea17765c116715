/*
 * Runs the more-menu screens that need a paired bank connection under Robolectric. Each test
 * starts from the logged-in state built in login, taps a row of the menu list to get the Intent
 * the menu starts, builds the target activity from that Intent and drives it through its fields,
 * buttons and dialogs. Results are checked on the screen (finishing, dialog text) and in
 * EncryptedDatabase, whose status and signature password are read after each flow. Shared state
 * lives in TestSession and is released in logout, which JUnit runs after every test.
 */
package com.allevel.tembanking.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.ui.intro.IntroActivity;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.menu.ChangePasswordActivity;
import com.allevel.tembanking.ui.menu.ReplaceDeviceSuspendSubscriberActivity;
import com.allevel.tembanking.ui.menu.ResetAppActivity;
import com.allevel.tembanking.ui.menu.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// The more-menu jobs that talk to the bank (server stand-in), after login, pairing and signature key.
@RunWith(RobolectricTestRunner.class)
public class MoreMenuBankTest {

    /**
     * Built in login and laid out there, so tapRow can click its rows by position.
     */
    private MoreMenuActivity menu;

    @Before
    public void login() throws Exception {
        // The steps run in this order: the database is created, the bank started, the device
        // paired and a signature key registered with the password Signature1, which the signature
        // tests below type as the current password.
        TestSession.createDatabase("appPassword1");
        TestSession.startBank();
        TestSession.pair("anna.berg");
        TestSession.registerSignatureKey("Signature1");
        // setup() takes the activity through its lifecycle up to visible before its list is sized.
        menu = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
        ListView list = menu.menuListView;
        // Exact 1080 by 8000 pixel specs give the list a concrete size, so measure and layout
        // create its row views before any row is tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
    }

    @After
    public void logout() {
        // Undoes login: the bank started there is stopped, then TestSession is reset for the next
        // test.
        TestSession.stopBank();
        TestSession.reset();
    }

    /**
     * Taps a menu row by position and returns the Intent it starts. The empty loop first drains
     * every intent already queued on the menu's shadow, so the one returned cannot be a screen
     * started during setup; the wait then covers a row that starts its screen later. For example
     * tapRow(6) drains the queue, clicks position 6 and returns the ChangePasswordActivity intent
     * the tests build from.
     */
    private Intent tapRow(int row) {
        while (shadowOf(menu).getNextStartedActivity() != null) {
            // screens started while setting up
        }
        menu.menuListView.performItemClick(null, row, 0);
        // peek leaves the intent queued, so the getNextStartedActivity call below still returns
        // it.
        TestSession.await(() -> shadowOf(menu).peekNextStartedActivity() != null);
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Fills old, new and confirmation fields in that order and calls tappedConfirm after each one,
     * so the screen moves through its steps one field at a time.
     */
    private static void type(ChangePasswordActivity change, String old, String password, String confirmation) {
        change.oldPasswordField.setText(old);
        change.tappedConfirm(null);
        change.newPasswordField.setText(password);
        change.tappedConfirm(null);
        change.confirmPasswordField.setText(confirmation);
        change.tappedConfirm(null);
    }

    @Test
    public void supportShowsTheBanksContactAndPairing() {
        // Row 16 opens SupportActivity; the pairing fields must show the URL and the user name the
        // session was paired with in login.
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, tapRow(16)).setup().get();
        assertEquals("+49 30 1234567 (0,14 EUR/Min.)", ((TextView) support.findViewById(R.id.support_phone_content_textView)).getText().toString());
        assertEquals("support@bank.example", ((TextView) support.findViewById(R.id.support_email_content_textView)).getText().toString());
        assertEquals(TestSession.url(), ((TextView) support.findViewById(R.id.support_pairing_info_content_textView)).getText().toString());
        assertEquals("anna.berg", ((TextView) support.findViewById(R.id.support_pairing_user_content_textView)).getText().toString());
    }

    @Test
    public void changeSignaturePassword() {
        // Row 6 opens the password change for the signature key registered in login.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, tapRow(6)).setup().get();
        type(change, "Signature1", "Signature2", "Signature2");
        android.app.AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work posted by the dialog click, so the screen has begun finishing
        // before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(change.isFinishing());
        // The stored key must now accept the new password.
        assertTrue(EncryptedDatabase.checkSignaturePwd("Signature2"));
    }

    @Test
    public void thirdWrongOldSignaturePasswordLocksTheApp() {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, tapRow(6)).setup().get();
        // No confirm tap is made: each pass sets a different wrong old password and moves focus
        // from the old field to the new one, and that alone must bring the status to
        // APP_LOCK_SIGN_PIN and finish the screen.
        for (int i = 0; i < 4; i++) {
            change.oldPasswordField.setText("Wrong" + i);
            change.oldPasswordField.requestFocus();
            change.newPasswordField.requestFocus();
        }
        assertEquals(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, EncryptedDatabase.getStatus());
        assertTrue(change.isFinishing());
    }

    @Test
    public void newSignaturePasswordAgainstThePolicyKeepsTheKey() {
        // changePwdType 3 is the value the menu puts on its row-6 intent when no signature key
        // exists, as createSignaturePasswordRegistersANewKey asserts, so this opens the create
        // mode without tapping the menu.
        Intent intent = new Intent(menu, ChangePasswordActivity.class).putExtra("changePwdType", 3);
        ChangePasswordActivity create = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        // Creation has no old field to fill; password is meant to be refused by the policy, so the
        // key from login must still accept Signature1 afterwards.
        create.newPasswordField.setText("password");
        create.tappedConfirm(null);
        create.confirmPasswordField.setText("password");
        create.tappedConfirm(null);
        assertTrue(EncryptedDatabase.checkSignaturePwd("Signature1"));
    }

    @Test
    public void createSignaturePasswordRegistersANewKey() {
        // With the key deleted, row 6 must start ChangePasswordActivity with changePwdType 3
        // instead of the change mode.
        EncryptedDatabase.deleteSignatureKey();
        Intent intent = tapRow(6);
        assertEquals(3, intent.getIntExtra("changePwdType", 0));
        ChangePasswordActivity create = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        create.newPasswordField.setText("Signature3");
        create.tappedConfirm(null);
        create.confirmPasswordField.setText("Signature3");
        create.tappedConfirm(null);
        // Waiting for isFinishing lets the creation complete before the new password is checked.
        TestSession.await(create::isFinishing);
        assertTrue(EncryptedDatabase.checkSignaturePwd("Signature3"));
    }

    @Test
    public void resetAppGoesBackToTheIntro() {
        // Row 17 opens the reset screen; its confirm button raises an alert whose positive button
        // performs the reset.
        ResetAppActivity reset = Robolectric.buildActivity(ResetAppActivity.class, tapRow(17)).setup().get();
        reset.findViewById(R.id.confirm_reset_button).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The reset must start IntroActivity and leave no database behind, which getStatus reports
        // as DB_NOT_EXISTING.
        Intent intro = shadowOf(reset).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(EncryptedDatabase.Status.DB_NOT_EXISTING, EncryptedDatabase.getStatus());
    }

    @Test
    public void replaceDeviceSuspendSubscriberAndRenewKeysAreSigned() {
        // Rows 8, 9 and 10 are paired with kinds pub, spr and hca marked with 1, 2 and 3; for
        // example i = 1 marks spr with 2 and opens row 9. mark returns true before signing and
        // false after, which the last assertion of each pass relies on.
        String[] kinds = {"pub", "spr", "hca"};
        for (int i = 0; i < 3; i++) {
            assertTrue(TestSession.bank.mark(kinds[i], String.valueOf(i + 1)));
            ActivityController<ReplaceDeviceSuspendSubscriberActivity> controller =
                    Robolectric.buildActivity(ReplaceDeviceSuspendSubscriberActivity.class, tapRow(8 + i)).setup();
            ReplaceDeviceSuspendSubscriberActivity screen = controller.get();
            // The button is waited on until enabled, then the screen is paused and resumed, so the
            // signing flow runs on a screen that has been through onPause and onResume.
            TestSession.await(screen.replaceSuspendButton::isEnabled);
            controller.pause().resume();
            screen.replaceSuspendButton.performClick();
            // The password prompt is an AppCompat AlertDialog with an R.id.password field;
            // Signature1 is the password registered in login.
            AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) password.findViewById(R.id.password)).setText("Signature1");
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Signing replaces the prompt with a new dialog, so the wait is on the latest dialog
            // changing rather than on a fixed delay.
            TestSession.await(() -> ShadowDialog.getLatestDialog() != password);
            AlertDialog success = (AlertDialog) ShadowDialog.getLatestDialog();
            success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(screen.isFinishing());
            // signed on the bank, so no longer there to mark
            assertFalse(TestSession.bank.mark(kinds[i], String.valueOf(i + 1)));
        }
    }

    @Test
    public void nothingMarkedShowsTheNoDeviceDialog() {
        // Nothing is marked here, so row 8 shows a dialog instead of starting a screen; the click
        // is made directly because tapRow would wait for a started activity.
        menu.menuListView.performItemClick(null, 8, 0);
        TestSession.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(menu.getString(R.string.ReplaceDeviceSuspendSubscriber_NoDeviceAvailableMessage), message.getText().toString());
    }

    @Test
    public void wrongSignaturePasswordsCountDownThenLock() {
        assertTrue(TestSession.bank.mark("pub", "1"));
        ReplaceDeviceSuspendSubscriberActivity screen =
                Robolectric.buildActivity(ReplaceDeviceSuspendSubscriberActivity.class, tapRow(8)).setup().get();
        TestSession.await(screen.replaceSuspendButton::isEnabled);
        screen.replaceSuspendButton.performClick();
        // Three wrong passwords in a row; after the third the status must be APP_LOCK_SIGN_PIN and
        // the screen finishing.
        for (int i = 0; i < 3; i++) {
            AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) password.findViewById(R.id.password)).setText("Wrong" + i);
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Only the first failure is inspected: its message must show 2 attempts left, and
            // after dismissing it a new tap on the button must open a fresh prompt that still
            // shows 2. The next pass then types into that fresh prompt as the latest dialog.
            if (i == 0) {
                TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
                assertEquals(screen.getString(R.string.SignableAlerts_MessageForWrongPasswordWithLeftAttempts, 2), message.getText().toString());
                // a new prompt after a failure still tells the attempts left
                ShadowDialog.getLatestDialog().dismiss();
                screen.replaceSuspendButton.performClick();
                message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
                assertEquals(screen.getString(R.string.SignableAlerts_MessageWithLeftAttempts, 2), message.getText().toString());
            }
        }
        assertEquals(EncryptedDatabase.Status.APP_LOCK_SIGN_PIN, EncryptedDatabase.getStatus());
        assertTrue(screen.isFinishing());
    }
}
