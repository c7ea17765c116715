/*
 * Follows one session-handling scenario, mostly on the timer screen, where each logout leaves the
 * database locked. An obscured touch shows a warning whose OK logs out; an auto-logout time of 0
 * makes the next user interaction end the session; stopping the last screen clears the
 * communicator and locks. A setup screen stopped without a session finishes, a destroyed timer
 * screen does not end the next session's one, and pressing back twice on a setup screen starts the
 * quit screen.
 */
package com.allevel.tembanking.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.ui.setup.CameraAccessActivity;
import com.allevel.tembanking.ui.setup.PasswordCreationActivity;
import com.allevel.tembanking.util.TimerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Logged out means a locked database and the login screen as the next started activity.
     */
    private static void assertLoggedOut(Activity from) {
        assertEquals(EncryptedDatabase.Status.DB_LOCKED, EncryptedDatabase.getStatus());
        assertEquals(LoginActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlayIdleTimeAndBackgroundLockTheSessionAndDoubleBackQuits() {
        TestSession.createDatabase("secret12");
        ActivityController<TimerApplication> controller = Robolectric.buildActivity(TimerApplication.class).setup();
        TimerApplication screen = controller.get();

        // An obscured touch shows the tapjacking warning; its OK logs out.
        View root = screen.findViewById(android.R.id.content).getRootView();
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        // One pointer pressing down, with FLAG_WINDOW_IS_OBSCURED in the flags argument, the
        // signal the root view's touch listener reacts to.
        MotionEvent obscured = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {pointer}, new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords()},
                0, 0, 1, 1, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED);
        // The listener set on the root view gets the event directly.
        shadowOf(root).getOnTouchListener().onTouch(root, obscured);
        TestSession.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the click before the logout is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOut(screen);

        // Idle time: a user interaction restarts the timer with the set minutes (0: at once).
        TestSession.lock();
        TestSession.login("secret12");
        // 0 minutes makes the timer, restarted by the interaction, end the session at once.
        TbPreferences.setInteger(0, "AutoLogoutTime");
        screen.onUserInteraction();
        TestSession.await(screen::isFinishing);
        // The finished screen has cleared the static instance.
        assertNull(TimerApplication.instance);
        assertLoggedOut(screen);

        // The last screen stopped: the app is in the background.
        TestSession.lock();
        TestSession.login("secret12");
        // Pausing and stopping the only started screen counts as going to the background, which
        // clears the communicator and locks the database.
        controller.pause().stop();
        assertNull(SessionState.communicator);
        assertEquals(EncryptedDatabase.Status.DB_LOCKED, EncryptedDatabase.getStatus());

        // A setup screen brought back without a session goes to the background.
        ActivityController<CameraAccessActivity> camera = Robolectric.buildActivity(CameraAccessActivity.class).setup();
        camera.pause().stop();
        // With no session, the stopped setup screen finishes itself.
        assertTrue(camera.get().isFinishing());

        // The background logout destroys the timer screen; the next session's one keeps its timer.
        TestSession.login("secret12");
        TbPreferences.setInteger(5, "AutoLogoutTime");
        // This screen is destroyed after the background logout; the 5 minutes keep the next
        // session's screen from finishing at once.
        Robolectric.buildActivity(TimerApplication.class).setup().pause().stop().destroy();
        TestSession.login("secret12");
        assertFalse(Robolectric.buildActivity(TimerApplication.class).setup().get().isFinishing());

        PasswordCreationActivity setup = Robolectric.buildActivity(PasswordCreationActivity.class).setup().get();
        setup.onBackPressed();
        // The first back only shows the toast; the second starts QuitAppActivity.
        assertTrue(ShadowToast.showedToast(setup.getString(R.string.ToastMessage_TapAgainToQuit_Android)));
        setup.onBackPressed();
        assertEquals(QuitAppActivity.class.getName(), shadowOf(setup).getNextStartedActivity().getComponent().getClassName());
    }
}
