/*
 * Runs the more-menu screens that work without a bank connection under Robolectric. login creates
 * only the encrypted database with appPassword1 and builds the menu; tests tap rows through
 * tapRow, build the target activity from the started Intent and check the screen, the stored
 * preferences or EncryptedDatabase. logout clears the static TimerApplication.instance and resets
 * TestSession so state from one test is not left for the next.
 */
package com.allevel.tembanking.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.ui.main.MoreMenuActivity;
import com.allevel.tembanking.ui.main.UpdateVersionActivity;
import com.allevel.tembanking.ui.main.UpdatedAppActivity;
import com.allevel.tembanking.ui.menu.AutoLogoutActivity;
import com.allevel.tembanking.ui.menu.ChangePasswordActivity;
import com.allevel.tembanking.ui.menu.LicenseActivity;
import com.allevel.tembanking.ui.menu.UpdateNewsActivity;
import com.allevel.tembanking.ui.menu.WalkthroughActivity;
import com.allevel.tembanking.ui.misc.PasswordPolicyPopupActivity;
import com.allevel.tembanking.util.InitialMainActivity;
import com.allevel.tembanking.util.TimerApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Timer;

// The more-menu jobs that need no server, after a login with the app's own classes.
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

    private MoreMenuActivity menu;

    @Before
    public void login() {
        TestSession.createDatabase("appPassword1");
        menu = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
    }

    @After
    public void logout() {
        // A static field outlives the test, so it is nulled here after the auto-logout test and
        // every other one.
        TimerApplication.instance = null;
        TestSession.reset();
    }

    /**
     * No draining or waiting here: the tests use the returned Intent right away, and
     * getNextStartedActivity gives null if the row started nothing.
     */
    private Intent tapRow(int row) {
        menu.menuListView.performItemClick(null, row, 0);
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Returns the row view at an adapter position after laying the list out at 1080 by 1920.
     * getChildAt counts only created children, so the first visible position is subtracted;
     * position 1 with first visible 0 gives child 1.
     */
    private View row(int position) {
        ListView list = menu.menuListView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void changeAppPassword() {
        // Row 3 opens the app-password change; the three fields are filled old, new, confirmation
        // with tappedConfirm after each.
        Intent intent = tapRow(3);
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        change.oldPasswordField.setText("appPassword1");
        change.tappedConfirm(null);
        change.newPasswordField.setText("appPassword2");
        change.tappedConfirm(null);
        change.confirmPasswordField.setText("appPassword2");
        change.tappedConfirm(null);

        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(change.getString(R.string.ChangePassword_ChangeSuccess), shadowOf(success).getMessage());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(change.isFinishing());
        // Locking and unlocking with the new password and the stored salt proves the database now
        // opens with appPassword2.
        EncryptedDatabase.lock();
        assertTrue(EncryptedDatabase.unlock("appPassword2", AppUtils.readSaltPreference(menu)));
    }

    @Test
    public void fifthWrongOldAppPasswordLocksTheApp() {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, tapRow(3)).setup().get();
        // Five wrong entries, each checked by moving focus from the old field to the new one; the
        // extra focus move after the loop runs the check once more before the APP_LOCK_APP_PIN
        // status and the finishing screen are asserted.
        for (int i = 0; i < 5; i++) {
            change.oldPasswordField.setText("wrong" + i);
            change.oldPasswordField.requestFocus();
            change.newPasswordField.requestFocus();
        }
        change.oldPasswordField.requestFocus();
        change.newPasswordField.requestFocus();
        assertEquals(EncryptedDatabase.Status.APP_LOCK_APP_PIN, EncryptedDatabase.getStatus());
        assertTrue(change.isFinishing());
    }

    @Test
    public void autoLogoutOptionIsStoredAndRestartsTheTimer() {
        // The timer held before any option is chosen is kept, so assertNotSame can show the choice
        // replaced it with a new Timer object.
        TimerApplication timer = Robolectric.buildActivity(TimerApplication.class).setup().get();
        Timer before = timer.logoutTimer;
        AutoLogoutActivity autoLogout = Robolectric.buildActivity(AutoLogoutActivity.class, tapRow(4)).setup().get();
        ListView options = autoLogout.findViewById(R.id.auto_logout_listView);
        options.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1080, 1920);
        // The option list is laid out first because getChildAt only returns views layout created;
        // child 3 is the entry that must store 10 under AutoLogoutTime.
        options.getChildAt(3).performClick();

        assertEquals(10, TbPreferences.integerForKey("AutoLogoutTime"));
        assertNotSame(before, timer.logoutTimer);
    }

    @Test
    public void licencePrivacyAndLegalNoticeShowTheirDocuments() {
        // Rows 12, 13 and 14 map in order to the license, privacy and editorial documents; each
        // LicenseActivity must load the file name from its string resource as the web view's last
        // URL.
        int[] documents = {R.string.DocumentFileName_LicenseAgreement_Android,
                R.string.DocumentFileName_PrivacyPolicy_Android, R.string.DocumentFileName_EditorialDetails_Android};
        for (int i = 0; i < 3; i++) {
            LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, tapRow(12 + i)).setup().get();
            WebView web = license.findViewById(R.id.license_webView);
            assertEquals(license.getString(documents[i]), shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void newsAndWalkthroughOpenFromTheirCards() {
        // Both cards sit in menu row 1, fetched through row so its child views exist to click.
        row(1).findViewById(R.id.cardView_updateNews_layout).performClick();
        UpdateNewsActivity news = Robolectric.buildActivity(UpdateNewsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) news.findViewById(R.id.textView_Description)).getText().length() > 0);
        news.backButton.performClick();
        assertTrue(news.isFinishing());

        row(1).findViewById(R.id.cardView_walkthrough_layout).performClick();
        WalkthroughActivity walkthrough = Robolectric.buildActivity(WalkthroughActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        ViewPager pager = walkthrough.findViewById(R.id.intro_viewPager);
        // Moving to the third of the three pages and idling the looper lets the pager create that
        // page, which is then read as its last child.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        TextView page = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.intro_description_textView);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(page.getText().length() > 0);
    }

    @Test
    public void risenVersionCodeShowsTheUpdatedAppScreen() {
        // A stored versionCode of 1 is below the running one, so InitialMainActivity must start
        // UpdatedAppActivity, which shows 4.1.12 and finishes on restart.
        TbPreferences.setInteger(1, "versionCode");
        Activity initial = Robolectric.buildActivity(InitialMainActivity.class).setup().get();
        Intent updated = shadowOf(initial).getNextStartedActivity();
        UpdatedAppActivity screen = Robolectric.buildActivity(UpdatedAppActivity.class, updated).setup().get();
        assertEquals("4.1.12", ((TextView) screen.findViewById(R.id.version_textView)).getText().toString());
        screen.restartButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unsupportedVersionOffersOnlyTheUpdate() {
        // InitialMainActivity starts this screen when the bank no longer lists the app's version.
        UpdateVersionActivity update = Robolectric.buildActivity(UpdateVersionActivity.class).setup().get();
        // Built without an intent, the screen shows the deprecated title and hides skip, so update
        // is the only way on; the intent it starts must name the app's package.
        assertEquals(update.getString(R.string.UpdateVersion_Deprecated_TopTitle), update.titleTopTextView.getText().toString());
        assertEquals(View.INVISIBLE, update.skipButton.getVisibility());
        update.updateButton.performClick();
        assertEquals("market://details?id=com.allevel.sbusiness", shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void passwordPolicyPopupOpensFromTheSignaturePolicyRules() {
        // Row 6 opens the signature password screen; tapping its policy rules layout must start
        // PasswordPolicyPopupActivity, which tappedDone closes.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, tapRow(6)).setup().get();
        change.findViewById(R.id.signPolicyLayout).performClick();
        Intent popup = shadowOf(change).getNextStartedActivity();
        assertEquals(PasswordPolicyPopupActivity.class.getName(), popup.getComponent().getClassName());
        PasswordPolicyPopupActivity policy = Robolectric.buildActivity(PasswordPolicyPopupActivity.class, popup).setup().get();
        policy.tappedDone(null);
        assertTrue(policy.isFinishing());
    }
}
