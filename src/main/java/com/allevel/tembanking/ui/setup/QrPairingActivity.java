package com.allevel.tembanking.ui.setup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import app.session.SessionState;
import app.setup.tasks.PairingBaseActivity;
import app.setup.tasks.QrScanListener;
import app.setup.tasks.QrPreviewCallback;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.WebserviceOperation;
import com.allevel.tembanking.ui.QuitAppActivity;

/** QR code scanning step of the pairing process. */
public class QrPairingActivity extends PairingBaseActivity implements TbResponseReceiver {


    public static final int defaultIndex = 0;
    // Scanner and UI views
    public BarcodeDetector barcodeDetector;
    public CameraSource cameraSource;
    public View checkMarkView;

    public View waitingLayout;
    public ProgressBar waitingProgressBar;

    public Button manualButton;

    /**
     * Set to true again after a retry and on restart.
     */
    public boolean scanningEnabled = true;

    public AlertDialog retryDialog;

    /** Added to the camera view's holder on the first start only; it reads the current camera source. */
    public QrPreviewCallback previewCallback;

    @Override
    public void onStart() {
        super.onStart();

        Tembanking.PairingStatus state = SessionState.getCommunicator().getModel().getPairingStatus();
        // Already paired: onCreate has forwarded to key comparison, so no camera or detector is
        // set up.
        if(state != Tembanking.PairingStatus.NOT_PAIRED) {

            return;
        }

        boolean cameraPermitted = true;

        // Without camera permission, pairing goes on manually with no way back to this screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermitted = false;
            TbLog.logInfo("No camera permission granted yet. Go to manual pairing.");
        }


        boolean detectorInitialized = false;

        if (cameraPermitted) {
            try {
                // Detector, restricted to the QR code format
                barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

                // A detector that isn't operational leads to manual pairing below, just like a
                // thrown exception.
                if (!barcodeDetector.isOperational()) {
                    TbLog.logError("Barcode detector is not operational.");
                } else {
                    // Camera source with a 1920x1080 preview feeding the detector
                    cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(1920, 1080).build();
                    detectorInitialized = true;
                }
            } catch (Exception e) {
                TbLog.logException(e);
                TbLog.logError("Something went wrong while initializing the barcode detector or the camera source: " + e.getMessage());
                detectorInitialized = false;
            }

            // Any failure above leaves this false and leads to manual pairing.
            if(detectorInitialized) {
                TbLog.logInfo("Successfully initialized barcode detector and camera source.");

                // Camera view
                SurfaceView cameraView = findViewById(R.id.qr_pairing_camera_view);
                SurfaceHolder holder = cameraView.getHolder();
                if (previewCallback == null) {
                    previewCallback = new QrPreviewCallback(QrPairingActivity.this);
                    holder.addCallback(previewCallback);
                }

                // Install the processor for scan results
                QrScanListener processor = new QrScanListener(this);
                barcodeDetector.setProcessor(processor);

            } else {
                startManualPairing();
            }

        } else {
            startManualPairing();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop/release barcode detector and camera source
        if (barcodeDetector != null) {
            // Detector and camera source are released on every stop and rebuilt in onStart.
            // Nulling them makes a repeated stop, or a stop after a failed setup, skip the
            // release.
            barcodeDetector.release();
            barcodeDetector = null;
        }

        if (cameraSource != null) {
            // Stops the camera and releases the detector it feeds.
            cameraSource.release();
            cameraSource = null;
        }
    }

    /** Shows an error dialog that allows retrying the scan. */
    @Override
    public void errorForRequest(WebserviceOperation op, final String errorTitle, final String message) {
        // Pending requests are cancelled first. The dialog is built through runOnUiThread so it
        // lands on the UI thread whichever thread reports the error.
        SessionState.getCommunicator().getClient().clearFailed();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Show the waiting layout and hide the manual pairing button
                waitingLayout.setVisibility(View.VISIBLE);
                // With the manual button hidden and the dialog not cancelable, retrying is the
                // only way on.
                manualButton.setVisibility(View.INVISIBLE);

                // Show an error dialog that allows retrying
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(QrPairingActivity.this);
                alertBuilder.setTitle(errorTitle);
                alertBuilder.setMessage(message);
                alertBuilder.setPositiveButton(R.string.QrPairing_RetryScanning, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry restores the initial scan view and re-enables scanning.
                        resetScanView();
                        scanningEnabled = true;
                    }
                });

                alertBuilder.setCancelable(false);

                retryDialog = alertBuilder.show();
            }
        });

    }

    /** Do not allow going back. */
    @Override
    public void onBackPressed() {
        QuitAppActivity.quitOnDoubleTap(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_pairing);

        Tembanking.PairingStatus pairingStatus = SessionState.getCommunicator().getModel().getPairingStatus();
        TbLog.logInfo("pairingStatus=" + pairingStatus);
        // Already paired: go straight to key comparison. The view setup below still runs, and
        // onStart skips the camera.
        if(pairingStatus != Tembanking.PairingStatus.NOT_PAIRED) {
            TbLog.logInfo("Pairing keys already submitted to examplepay (status=" + pairingStatus + "). Go directly to hash comparison.");

            Intent keyCompareTransition = new Intent(this, KeyCompareActivity.class);
            startActivity(keyCompareTransition);
        }


        // Field references
        checkMarkView = findViewById(R.id.qr_pairing_check_mark);
        waitingLayout = findViewById(R.id.qr_pairing_waiting_layout);
        waitingProgressBar = findViewById(R.id.qr_pairing_waiting_progressBar);
        manualButton = findViewById(R.id.qr_pairing_manual_button);

        waitingProgressBar.getIndeterminateDrawable().setColorFilter(0xFF808080, PorterDuff.Mode.SRC_ATOP);

        // Initial scan view state
        resetScanView();
    }

    @Override
    public void onPause() {
        // Dismissed so the dialog doesn't outlive the activity window. Its retry is done here, as
        // a resume without a stop runs no onRestart; a dialog already answered is left alone.
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
            retryDialog = null;
            resetScanView();
            scanningEnabled = true;
        }

        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        TbLog.logInfo("Activity restarted, enable scanning again.");
        scanningEnabled = true;
        resetScanView();
    }

    /** Moves forward to hash comparison once the request succeeded. */
    @Override
    public void receivedResponseForRequest(WebserviceOperation op) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Intent keyCompareTransition = new Intent(QrPairingActivity.this, KeyCompareActivity.class);
                startActivity(keyCompareTransition);
            }
        });

    }


    /** User decided to pair manually. */
    public void tappedPairManually(View button) {
        // The user opened this from a working scan screen, so going back to it is allowed.
        Intent manualPairingTransition = new Intent(QrPairingActivity.this, ManualPairingActivity.class);
        manualPairingTransition.putExtra("goBackPermitted", true);
        startActivity(manualPairingTransition);
    }


    /** Starts manual pairing without the option to go back. */
    public final void startManualPairing() {
        // Used when no scanner could be set up, so there is no scan screen to return to.
        Intent manualPairingTransition = new Intent(this, ManualPairingActivity.class);
        manualPairingTransition.putExtra("goBackPermitted", false);
        startActivity(manualPairingTransition);
    }


    /** Sets the scan view state to initial, to be able to perform a new scan. */
    public final void resetScanView() {

        // Needs the view references assigned in onCreate before this is called.
        waitingLayout.setVisibility(View.INVISIBLE);
        checkMarkView.setVisibility(View.INVISIBLE);

        manualButton.setVisibility(View.VISIBLE);
        manualButton.setEnabled(true);
    }
}
