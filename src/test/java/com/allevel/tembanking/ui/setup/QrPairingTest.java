/*
 * Tests QR pairing by handing the camera made-up preview frames. The test grants camera
 * permission, builds the activity and fires the fake surface's callbacks. It then shows three
 * codes in turn. A bare user id is refused with the invalid-code message. A URL with a closed port
 * gives a pairing error, after a pause and resume the manual button must be visible again. The
 * test bank's URL followed by the user id must open key comparison with the keys exchanged.
 */
package com.allevel.tembanking.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.TestSession;
import com.allevel.tembanking.tlib.Tembanking;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

import app.session.SessionState;

@RunWith(RobolectricTestRunner.class)
public class QrPairingTest {

    @After
    public void tearDown() {
        TestSession.stopBank();
    }

    // Shows the camera a preview frame (NV21) holding the text as a QR code.
    private static void showQrCode(QrPairingActivity qr, String text) throws Exception {
        // The code is drawn at the preview size the camera source uses, so the frame has the size
        // that source expects.
        int width = qr.cameraSource.getPreviewSize().getWidth();
        int height = qr.cameraSource.getPreviewSize().getHeight();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of its size;
        // 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the picture is greyscale and the loop below writes only the
        // luma plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major luma index: dark modules become 0 and light ones 255; at width 640,
                // pixel (3, 2) is byte 1283.
                frame[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Reflection with setAccessible reads the camera source's camera field, so the test can
        // reach Robolectric's shadow camera. Through that shadow, invokePreviewCallback hands the
        // frame to the registered callback as if the camera had produced it.
        Field camera = qr.cameraSource.getClass().getDeclaredField("camera");
        camera.setAccessible(true);
        shadowOf((Camera) camera.get(qr.cameraSource)).invokePreviewCallback(frame);
    }

    @Test
    public void scannedCodePairsAndOneOfTheWrongFormIsRefused() throws Exception {
        TestSession.startBank();
        TestSession.createDatabase("secret12");
        // The permission is granted before setup, so the activity finds it already granted when it
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QrPairingActivity> controller = Robolectric.buildActivity(QrPairingActivity.class).setup();
        QrPairingActivity qr = controller.get();
        SurfaceHolder holder = shadowOf((SurfaceView) qr.findViewById(R.id.qr_pairing_camera_view)).getFakeSurfaceHolder();
        // Robolectric's fake surface holder does not call its callbacks itself, so the test calls
        // surfaceCreated on each registered one.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // A user id with no URL in front is the wrong form and must give the invalid-code message.
        showQrCode(qr, "anna.berg");
        TestSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog invalid = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(qr.getString(R.string.QrPairing_InvalidCodeMessage), shadowOf(invalid).getMessage().toString());
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A pairing error, then a pause and resume without a stop: the scan view and scanning are back.
        showQrCode(qr, "https://127.0.0.1:1 anna.berg");
        // The closed port brings a new dialog; it is found by being a different dialog from the
        // invalid-code one.
        TestSession.await(() -> ShadowAlertDialog.getLatestAlertDialog() != invalid);
        controller.pause().resume();
        // After the resume the manual button must be visible again.
        assertEquals(View.VISIBLE, qr.manualButton.getVisibility());

        showQrCode(qr, TestSession.url() + " anna.berg");
        TestSession.started(qr, KeyCompareActivity.class);
        assertEquals(Tembanking.PairingStatus.PAIRING_KEYS_EXCHANGED, SessionState.getCommunicator().getModel().getPairingStatus());
    }
}
