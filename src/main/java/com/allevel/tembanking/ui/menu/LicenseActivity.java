/*
 * Shows one of three legal documents in a WebView, chosen by the integer extra "licenseDoc" on the
 * starting intent. The toolbar is set up with an up arrow and theme colors, then the switch maps
 * the extra to a string resource whose text is handed to loadUrl, and for documents 2 and 3 it
 * also replaces the screen title.
 */
package com.allevel.tembanking.ui.menu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import app.ui.guard.ThemeColors;
import app.ui.LoggedInActivity;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.TbLog;

/**
 * Shows a legal document (license agreement, privacy policy or legal notice) in a WebView.
 */
public class LicenseActivity extends LoggedInActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the inherited locked flag is set, the method returns before inflating a layout, so
        // the screen shows no content.
        if (locked)
        {
            return;
        }

        setContentView(R.layout.activity_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This looks up the same toolbar view a second time, just to apply the theme background
        // and title colors.
        Toolbar toolbarToColorize = (Toolbar) findViewById(R.id.toolbar);
        toolbarToColorize.setBackgroundColor(ThemeColors.secondaryColor);
        toolbarToColorize.setTitleTextColor(ThemeColors.infoColor);

        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        /*
        Disable JavaScript in the WebView; zooming is allowed without the built-in zoom controls.
         */
        WebView webView = (WebView) findViewById(R.id.license_webView);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);

        // If the extra is absent, the default of -1 matches no case, so only the error below is
        // logged and the WebView stays blank.
        int document = getIntent().getIntExtra("licenseDoc", -1);
        switch (document)
        {
            // Value 1 loads the license agreement and keeps whatever title the activity already
            // has.
            case 1:
                webView.loadUrl(getString(R.string.DocumentFileName_LicenseAgreement_Android));
                break;

            case 2:
                webView.loadUrl(getString(R.string.DocumentFileName_PrivacyPolicy_Android));
                setTitle(R.string.License_PrivacyPolicyTitle);
                break;

            case 3:
                webView.loadUrl(getString(R.string.DocumentFileName_EditorialDetails_Android));
                setTitle(R.string.License_LegalNoticeTitle);
                break;

            // Any other value, including the -1 default, only logs an error, so the page stays
            // empty with its default title.
            default:
                TbLog.logError("Unknown document value: " + document);
                break;
        }
    }
}
