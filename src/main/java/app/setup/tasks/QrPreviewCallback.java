/*
 * Drives the QR camera preview from the preview surface's lifecycle. Once the surface exists, the
 * camera source is started on it with continuous video focus; when the surface goes away, the
 * source is stopped. If the camera cannot be opened, the screen switches to manual pairing instead
 * of failing.
 */
package app.setup.tasks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;

import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.setup.QrPairingActivity;

import java.io.IOException;

import app.util.AppUtils;

public class QrPreviewCallback implements SurfaceHolder.Callback {

    public final QrPairingActivity qrPairingActivity;

    public QrPreviewCallback(QrPairingActivity qrPairingActivity) {
        this.qrPairingActivity = qrPairingActivity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Losing the camera permission at this point is shown as a fatal error rather than
            // asked for again.
            if (ContextCompat.checkSelfPermission(qrPairingActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                TbLog.showFatalError(qrPairingActivity, "Camera permission denied, although user previously granted.");
                return;
            }

            qrPairingActivity.cameraSource.start(holder);
            AppUtils.setCameraFocusMode(qrPairingActivity.cameraSource, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            TbLog.logInfo("camera preview size: " + qrPairingActivity.cameraSource.getPreviewSize());
        } catch (IOException e) {
            TbLog.logError("Could not open camera: " + e.getMessage());
            qrPairingActivity.startManualPairing();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        //no-op
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // cameraSource may be null here, so it is checked before stopping.
        if (qrPairingActivity.cameraSource != null) {
            qrPairingActivity.cameraSource.stop();
        }
    }
}
