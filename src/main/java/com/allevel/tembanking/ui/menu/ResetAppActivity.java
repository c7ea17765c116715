/*
 * Shows an explanation and a confirm button for resetting the app. tappedConfirmReset opens a
 * confirmation dialog: the ResetAppConfirmListener class handles Confirm, the
 * ResetAppDialogShowListener class is attached before showing, and Cancel just closes it. The
 * responseReceiver field implements both network callbacks with empty bodies, so any operation
 * pointed at it gets its reply and error ignored by this screen.
 */
package com.allevel.tembanking.ui.menu;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.guard.ThemeColors;
import app.ui.LoggedInActivity;
import app.ui.callbacks.ResetAppConfirmListener;
import app.ui.callbacks.ResetAppDialogShowListener;
import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.WebserviceOperation;

/**
 * This activity lets the user confirm resetting the app.
 */
public class ResetAppActivity extends LoggedInActivity
{
    public final static int UNSET = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the inherited locked flag is set, the method returns before any layout is inflated.
        if (locked)
        {
            return;
        }

        setContentView(R.layout.activity_reset_app);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This is the same toolbar found again, only to apply the theme background and title
        // colors.
        Toolbar toolbarToColorize = (Toolbar) findViewById(R.id.toolbar);
        toolbarToColorize.setBackgroundColor(ThemeColors.secondaryColor);
        toolbarToColorize.setTitleTextColor(ThemeColors.infoColor);

        getWindow().setStatusBarColor(ThemeColors.dividerColor);

        Button confirmResetButton = (Button) findViewById(R.id.confirm_reset_button);

        /* Create a rounded corner rectangle background */

        GradientDrawable shape = (GradientDrawable) confirmResetButton.getBackground();
        shape.setCornerRadius(AppUtils.dpToPx(8, this));
        confirmResetButton.setBackground(shape);

        // An empty title leaves the toolbar showing only the up arrow, and the explanation text
        // below carries the message.
        setTitle("");

        TextView explanationTextView = (TextView) findViewById(R.id.confirm_reset_explanation_textView);
        explanationTextView.setText(R.string.MoreMenu_ResetApp_Description);
    }

    /**
     * Handles a tap on the confirm button by asking for confirmation before the reset.
     */

    public void tappedConfirmReset(View view)
    {
        // This uses the framework AlertDialog with its default cancelable behavior, so a back
        // press dismisses it without resetting.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.MoreMenu_ResetApp_Alert_Title);
        builder.setMessage(R.string.MoreMenu_ResetApp_Alert_Description);

        builder.setPositiveButton(R.string.Button_Confirm, new ResetAppConfirmListener(this));

        builder.setNegativeButton(R.string.Button_Cancel, null);

        AlertDialog dialog = builder.create();
        // The show listener gets both this activity and the dialog and is registered before show,
        // so it runs once the dialog is visible.
        dialog.setOnShowListener(new ResetAppDialogShowListener(this, dialog));
        dialog.show();
    }

    /**
     * Response receiver.
     */
    public TbResponseReceiver responseReceiver = new TbResponseReceiver()
    {
        @Override
        public void receivedResponseForRequest(WebserviceOperation operation)
        {

        }

        @Override
        public void errorForRequest(WebserviceOperation operation, String title, String info)
        {

        }
    };
}
