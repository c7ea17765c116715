/*
 * Walks the first run from a reset app: the login screen leads to the intro, whose last of five
 * pages holds the start button, then to licence acceptance, password creation and camera access,
 * each reached through TestSession.next from the screen before. The licence link opens the licence
 * text, and the confirm button is disabled until the form's check boxes are ticked. A short
 * password creates no database, while the right password typed in both fields creates and unlocks
 * it with the salt kept in preferences. Granting the camera permission starts QR pairing.
 */
package com.allevel.tembanking.ui.setup;

import static com.allevel.tembanking.TestSession.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.ui.LoginActivity;
import com.allevel.tembanking.ui.intro.IntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void introLicencePasswordThenCameraAccess() {
        // reset leaves no database, so the login screen goes on to the intro.
        TestSession.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        IntroActivity intro = next(login, IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.intro_viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        // Page 4 is the last of 5 when counted from 0; the start button exists only once that page
        // is built, hence the await.
        pager.setCurrentItem(4, false);
        TestSession.await(() -> intro.findViewById(R.id.intro_start_button) != null);
        intro.findViewById(R.id.intro_start_button).performClick();

        LicenseAcceptActivity licence = next(intro, LicenseAcceptActivity.class);
        TextView text = licence.findViewById(R.id.license_accept_explanation_textview);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        LicenseContentActivity document = next(licence, LicenseContentActivity.class);
        // The up arrow goes back to the licence screen.
        assertTrue(shadowOf(document).clickMenuItem(android.R.id.home));
        // The parent activity intent names the licence screen, so the up arrow returns there.
        assertEquals(LicenseAcceptActivity.class.getName(), document.getSupportParentActivityIntent().getComponent().getClassName());
        View confirm = licence.findViewById(R.id.license_accept_confirm_button);
        assertFalse(confirm.isEnabled());
        ViewGroup form = (ViewGroup) confirm.getParent();
        // Ticks every check box beside the confirm button; the button is disabled before and
        // enabled after.
        for (int i = 0; i < form.getChildCount(); i++) {
            if (form.getChildAt(i) instanceof CheckBox) {
                form.getChildAt(i).performClick();
            }
        }
        assertTrue(confirm.isEnabled());
        confirm.performClick();

        PasswordCreationActivity password = next(licence, PasswordCreationActivity.class);
        ((EditText) password.findViewById(R.id.password_creation_pwd_editText)).setText("short");
        // "short" is refused, so no database is created.
        password.findViewById(R.id.password_creation_confirm_button).performClick();
        assertEquals(EncryptedDatabase.Status.DB_NOT_EXISTING, EncryptedDatabase.getStatus());
        ((EditText) password.findViewById(R.id.password_creation_pwd_editText)).setText("secret12");
        // A press with the confirmation field still empty comes first; the database is checked
        // only after both fields match.
        password.findViewById(R.id.password_creation_confirm_button).performClick();
        ((EditText) password.findViewById(R.id.password_creation_pwd_confirm_editText)).setText("secret12");
        password.findViewById(R.id.password_creation_confirm_button).performClick();
        TestSession.await(password::isFinishing);
        assertEquals(EncryptedDatabase.Status.DB_UNLOCKED, EncryptedDatabase.getStatus());
        // The password checks out against the salt stored in preferences when the database was
        // created.
        assertTrue(EncryptedDatabase.checkPwd("secret12", AppUtils.readSaltPreference(password)));

        CameraAccessActivity camera = next(password, CameraAccessActivity.class);
        camera.findViewById(R.id.qr_pairing_guide_next_button).performClick();
        // The next button asks for the camera permission; the grant is then delivered by calling
        // onRequestPermissionsResult by hand with request code 0.
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        camera.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(QrPairingActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }
}
