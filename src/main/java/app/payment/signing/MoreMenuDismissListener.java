/*
 * Provides one shared, stateless dialog click handler whose onClick takes no action when pressed.
 */
package app.payment.signing;

import android.content.DialogInterface;

public final class MoreMenuDismissListener implements DialogInterface.OnClickListener {
    public static final MoreMenuDismissListener INSTANCE = new MoreMenuDismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
