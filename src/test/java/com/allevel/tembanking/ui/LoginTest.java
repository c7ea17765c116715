/*
 * Logs in through TestSession and follows the screens that result. With no pairing done, the right
 * password goes on to camera access. Each of four wrong passwords shows the message with the
 * attempts left, 4 down to 1, and the fifth wrong one sets APP_LOCK_APP_PIN and leads to the
 * locked screen, whose setup button returns to the intro.
 */
package com.allevel.tembanking.ui;

import static com.allevel.tembanking.TestSession.next;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.ui.intro.IntroActivity;
import com.allevel.tembanking.ui.setup.CameraAccessActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void rightPasswordResumesPairingAndTheFifthWrongOneLocksTheApp() {
        TestSession.createDatabase("secret12");
        TestSession.lock();
        LoginActivity login = TestSession.login("secret12");
        assertEquals(CameraAccessActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        TestSession.lock();

        // left runs 4, 3, 2, 1, the number each wrong attempt's message must show.
        for (int left = 4; left > 0; left--) {
            login = TestSession.login("wrong");
            assertEquals(login.getString(R.string.Login_WrongPwdMessage, left),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // This fifth wrong password differs from the right one only by its suffix and is still
        // refused.
        login = TestSession.login("secret12wrong");
        assertEquals(EncryptedDatabase.Status.APP_LOCK_APP_PIN, EncryptedDatabase.getStatus());
        LockedAppActivity locked = next(login, LockedAppActivity.class);
        locked.findViewById(R.id.locked_app_setup_button).performClick();
        next(locked, IntroActivity.class);
    }
}
