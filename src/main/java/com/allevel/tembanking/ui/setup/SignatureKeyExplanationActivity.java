/*
 * Lets the user choose between setting up a signature key and skipping it, and tints the image of
 * whichever option is currently picked. On creation it can jump ahead: to SetupDoneActivity when
 * the pairing status says the key was skipped, or to SignaturePasswordActivity once the seen flag
 * is stored. Confirm either sets that flag and opens the password screen, or submits a
 * skip-register operation with this activity as its receiver. Success moves on to
 * SetupDoneActivity, and an error offers a retry or a repair that removes the signature and
 * pairing keys.
 */
package com.allevel.tembanking.ui.setup;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.session.SessionState;
import app.setup.tasks.PairingBaseActivity;
import app.util.AppUtils;

import app.util.ViewUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.network.TbResponseReceiver;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbPreferences;
import com.allevel.tembanking.tlib.Tembanking;
import com.allevel.tembanking.tlib.WebserviceOperation;

public class SignatureKeyExplanationActivity extends PairingBaseActivity implements TbResponseReceiver {



    public ImageView signatureImageView;
    public ImageView withoutSignatureImageView;
    /**
     * Starts as true, so confirming without tapping either option takes the signature-password
     * path.
     */
    public boolean withSignature = true;
    public Drawable originalDrawable;
    public Drawable originalWithoutDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_key_explanation);

        signatureImageView = findViewById(R.id.imageView_with_signature);
        withoutSignatureImageView = findViewById(R.id.imageView_without_signature);

        // Captured before any tint is applied. Each tap handler puts its view's own Drawable back,
        // tints it and clears the tint of the other view.
        originalDrawable = signatureImageView.getDrawable();
        originalWithoutDrawable = withoutSignatureImageView.getDrawable();

        // Neither branch finishes this activity, so it stays below the screen it starts.
        if (SessionState.getCommunicator().getModel().getPairingStatus() == Tembanking.PairingStatus.PAIRED_SKIPPED_SIGN_KEY) {
            Intent skippedIntent = new Intent(this, SetupDoneActivity.class);
            startActivity(skippedIntent);
        } else {
            // Skip the explanation once the signature password scene has been seen.
            if (TbPreferences.booleanForKey("seenSignaturePasswordScene")) {
                Intent skippedIntent = new Intent(this, SignaturePasswordActivity.class);
                startActivity(skippedIntent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View confirmButton = findViewById(R.id.confirm_button);
        // The cast assumes the button background is a GradientDrawable; any other type throws
        // ClassCastException. The 8 dp radius is converted to pixels for the screen density and
        // set again on every resume.
        GradientDrawable drawable = (GradientDrawable)confirmButton.getBackground();
        float rounding = AppUtils.dpToPx(8.0F, this);
        drawable.setCornerRadius(rounding);
    }

    /**
     * Acts on the option chosen by the last tap; the flag set below is the one onCreate reads to
     * skip this screen later.
     */
    public void tappedConfirm(View view) {
        if (withSignature) {
            TbPreferences.setBoolean(true, "seenSignaturePasswordScene");

            Intent passIntent = new Intent(this, SignaturePasswordActivity.class);
            startActivity(passIntent);
        } else {
            WebserviceOperation operation = SessionState.getCommunicator().createSkipRegisterSignatureKeyOperation();
            // With this activity as receiver, the result comes back through
            // receivedResponseForRequest or errorForRequest.
            operation.receiver = this;
            ViewUtils.submitOperation(operation);
        }
    }

    public void tappedWithSignature(View view) {
        withSignature = true;
        // Enabled state marks the chosen view, and the captured drawable is put back before
        // tinting so the tint lands on the original image.
        withoutSignatureImageView.setEnabled(false);
        signatureImageView.setEnabled(true);
        signatureImageView.setImageDrawable(originalDrawable);
        // SRC_IN keeps the drawable's alpha shape but fills its visible pixels with
        // colorSwitchPositive.
        signatureImageView.getDrawable().setColorFilter(this.getColor(R.color.colorSwitchPositive), PorterDuff.Mode.SRC_IN);
        withoutSignatureImageView.getDrawable().clearColorFilter();
    }

    public void tappedWithoutSignature(View view) {
        withSignature = false;
        withoutSignatureImageView.setEnabled(true);
        signatureImageView.setEnabled(false);
        withoutSignatureImageView.setImageDrawable(originalWithoutDrawable);
        withoutSignatureImageView.getDrawable().setColorFilter(this.getColor(R.color.colorSwitchPositive), PorterDuff.Mode.SRC_IN);
        signatureImageView.getDrawable().clearColorFilter();
    }

    @Override
    public void receivedResponseForRequest(WebserviceOperation operation) {
        // runOnUiThread runs the block at once on the main thread or posts it there, so the screen
        // change does not depend on the callback's thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent(SignatureKeyExplanationActivity.this, SetupDoneActivity.class);
                startActivity(intent);

                // Finishing removes this choice screen, so Back from the done screen does not
                // return to it.
                finish();
            }
        });
    }

    @Override
    public void errorForRequest(WebserviceOperation operation, String title, String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SignatureKeyExplanationActivity.this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.Button_Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry hands the failed request back to the client; the dialog just
                        // closes.
                        SessionState.getCommunicator().getClient().retryFailed();
                    }
                });
                builder.setNegativeButton(R.string.Button_Repair, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Repair clears the failed request and deletes the signature key at once,
                        // but the pairing keys are deleted and the screen finished only after the
                        // user confirms the hint.
                        SessionState.getCommunicator().getClient().clearFailed();
                        EncryptedDatabase.deleteSignatureKey();
                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(SignatureKeyExplanationActivity.this);
                        builder2.setTitle(null);
                        builder2.setMessage(R.string.SignaturePassword_RePairHint);
                        builder2.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog2, int id) {
                                SessionState.getCommunicator().getModel().deletePairingKeys();
                                finish();
                            }
                        });
                        // Not cancelable, so the hint can only be left through OK, which always
                        // runs the pairing-key deletion.
                        builder2.setCancelable(false);
                        builder2.create().show();
                    }
                });

                builder.setCancelable(false);
                builder.create().show();
            }
        });
    }

    public void animateButton(View view) {
        // Loads the on_touch animator on each call and runs it on the passed view; the cast
        // expects the resource's root to be an animator set.
        AnimatorSet moveAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getBaseContext(), R.animator.on_touch);
        moveAnimation.setTarget(view);
        moveAnimation.start();
    }

}
