/*
 * Clickable text span on the license acceptance screen; a tap opens the license content screen on
 * top of it, and since the acceptance screen is not finished, Back returns to it.
 */
package app.setup.tasks;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.allevel.tembanking.ui.setup.LicenseAcceptActivity;
import com.allevel.tembanking.ui.setup.LicenseContentActivity;

public class LicenseLinkSpan extends ClickableSpan {
    public final LicenseAcceptActivity licenseAcceptActivity;

    public LicenseLinkSpan(LicenseAcceptActivity licenseAcceptActivity) {
        this.licenseAcceptActivity = licenseAcceptActivity;
    }

    @Override
    public void onClick(View view) {
        licenseAcceptActivity.startActivity(new Intent(licenseAcceptActivity, LicenseContentActivity.class));
    }
}
