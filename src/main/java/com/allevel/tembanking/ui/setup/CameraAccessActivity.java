/*
 * Pairing step that obtains camera permission before QR pairing. If the permission is already
 * granted when the screen is created, it forwards straight to QrPairingActivity. Otherwise
 * tappedNext requests the permission, and the result callback forwards to QR pairing whatever the
 * outcome. tappedPairingManually opens manual pairing instead.
 */
package com.allevel.tembanking.ui.setup;

import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import app.setup.tasks.PairingBaseActivity;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;

import java.util.Arrays;

public class CameraAccessActivity extends PairingBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_access);

		final Button nextButton = (Button) findViewById(R.id.qr_pairing_guide_next_button);
		// The layout must give the button a GradientDrawable background, or this cast throws
		// ClassCastException.
		GradientDrawable gradientDrawable = (GradientDrawable) nextButton.getBackground();

		// Converts 8 dp to pixels for the current density, e.g. 8 × 2.0 = 16 px, with the cast
		// truncating any fraction.
		int pixelRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		gradientDrawable.setCornerRadius(pixelRadius);

		nextButton.setBackground(gradientDrawable);



		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			TbLog.logInfo("Camera permission is already granted; skip this view.");

			// openQrPairingActivity finishes this activity, but the rest of onCreate still runs.
			openQrPairingActivity();
		}

	}


	public void tappedNext(View view){
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			TbLog.logInfo("No camera permission granted yet. Ask user for it.");

			String[] permissions = new String[]{android.Manifest.permission.CAMERA};
			// Request code 0; onRequestPermissionsResult does not check it.
			ActivityCompat.requestPermissions(this, permissions, 0);

		} else {
			TbLog.logInfo("Camera permission already granted. Proceed.");

			openQrPairingActivity();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// requestCode and grantResults are only logged here, so a denied request also leads to the
		// QR pairing screen.
		TbLog.logInfo("User decided for camera permission.");

		TbLog.logInfo("permissions: " + Arrays.toString(permissions) + "grantResults: " + Arrays.toString(grantResults));

		// This view has only been shown when the camera permission wasn't granted. Hence, there is no need to check at all.

		openQrPairingActivity();
	}

	public void tappedPairingManually(View v){
		Intent intent = new Intent(this, ManualPairingActivity.class);
		// The extra tells ManualPairingActivity that going back is allowed, and this screen stays
		// on the back stack.
		intent.putExtra("goBackPermitted", true);
		startActivity(intent);
	}

	public final void openQrPairingActivity(){
		// Everything finished for now. Proceed with QR code pairing process.
		Intent intent = new Intent(this, QrPairingActivity.class);
		startActivity(intent);
		// Finishing removes this screen, so back from QR pairing does not return here.
		finish();
	}

}
