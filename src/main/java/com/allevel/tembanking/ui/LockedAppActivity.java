/*
 * Shows the screen for a locked app and offers a way to set the app up again. onCreate reads the
 * EncryptedDatabase status and picks the explanation text: one for a locked app password, another
 * for a locked signing password. It also gives the setup button rounded corners. The setup
 * button's handler opens IntroActivity and closes this screen.
 */
package com.allevel.tembanking.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.AppUtils;

import com.allevel.sbusiness.R;
import com.allevel.tembanking.tlib.EncryptedDatabase;
import com.allevel.tembanking.tlib.TbLog;
import com.allevel.tembanking.ui.intro.IntroActivity;

public class LockedAppActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locked_app);

        TextView explanationTextView = (TextView) findViewById(R.id.locked_app_explanation);
        EncryptedDatabase.Status status = EncryptedDatabase.getStatus();

        // Any other status, including APP_LOCK_JAILBREAK (which the login screen also sends
        // here), keeps the layout's text and is only logged as an error.
        switch (status) {
            case APP_LOCK_APP_PIN: {
                explanationTextView.setText(R.string.LockedAppDescription_AppPwd);
                break;
            }
            case APP_LOCK_SIGN_PIN: {
                explanationTextView.setText(R.string.LockedAppDescription_SignPwd);
                break;
            }
            default: {
                TbLog.logError("Invalid DB status: " + status);
                break;
            }
        }

        Button button = (Button)findViewById(R.id.locked_app_setup_button);
        // The cast requires the button's layout background to be a GradientDrawable. The radius of
        // 8 dp is converted to pixels for this display before it is applied.
        GradientDrawable buttonBackgoundDrawable = (GradientDrawable) button.getBackground();
        buttonBackgoundDrawable.setCornerRadius(AppUtils.dpToPx(8, this));
        button.setBackground(buttonBackgoundDrawable);

    }

    /**
     * The public method with a single View parameter can be bound as a click handler from the
     * layout. Calling finish() removes the locked screen, so pressing back from the intro does not
     * return here.
     */
    public void tappedSetup(View view){
        Intent intent = new Intent(LockedAppActivity.this, IntroActivity.class);
        startActivity(intent);
        finish();
    }
}
