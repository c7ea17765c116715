/*
 * Provides one shared dialog click handler whose onClick takes no action.
 */
package app.payment.signing;

import android.content.DialogInterface;

public final class MoreMenuCancelListener implements DialogInterface.OnClickListener {
    public static final MoreMenuCancelListener INSTANCE = new MoreMenuCancelListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
