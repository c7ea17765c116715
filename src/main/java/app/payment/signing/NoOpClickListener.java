/*
 * Lets a dialog button just close the dialog, using the single static instance, since AlertDialog
 * buttons dismiss by themselves.
 */
package app.payment.signing;

import android.content.DialogInterface;

import com.allevel.tembanking.ui.main.MoreMenuActivity;

/**
 * Shared stateless dialog listener. onClick changes nothing.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {

    public static final NoOpClickListener instance = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    }

}
