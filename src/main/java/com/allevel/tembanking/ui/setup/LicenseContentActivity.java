/*
 * Displays the license agreement in a WebView inside a window that blocks screenshots. The toolbar
 * becomes the action bar with an up button and theme colors, and the page address comes from a
 * string resource.
 */
package com.allevel.tembanking.ui.setup;

import android.support.v7.app.AppCompatActivity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import app.ui.guard.ThemeColors;

import com.allevel.sbusiness.R;

public class LicenseContentActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license_content);

		getWindow().setFlags((int) WindowManager.LayoutParams.FLAG_SECURE, (int) WindowManager.LayoutParams.FLAG_SECURE);

		//apply toolbar as actionbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The title is cleared before the toolbar becomes the action bar, so no text shows in the
		// bar.
		toolbar.setTitle("");
		setSupportActionBar(toolbar);

		//back button in toolbar
		if(getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		Toolbar toolbarToColorize = (Toolbar) findViewById(R.id.toolbar);
		toolbarToColorize.setTitleTextColor(ThemeColors.infoColor);
		Window window = this.getWindow();
		window.setStatusBarColor(ThemeColors.dividerColor);

		WebView webView = (WebView) findViewById(R.id.license_webView);
		// JavaScript stays off, and pinch zoom works without the on-screen zoom buttons.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(false);
		// The resource value is passed directly to loadUrl as the page address.
		webView.loadUrl(getString(R.string.DocumentFileName_LicenseAgreement_Android));
	}

}
