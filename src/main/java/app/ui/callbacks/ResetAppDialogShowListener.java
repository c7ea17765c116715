/*
 * Colors the dialog's positive button red once the dialog is shown. AlertDialog.getButton returns
 * null until the dialog has been shown, so this has to run from the show listener.
 */
package app.ui.callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import com.allevel.tembanking.ui.menu.ResetAppActivity;

public class ResetAppDialogShowListener implements DialogInterface.OnShowListener
{
    public final AlertDialog dialog;

    public ResetAppDialogShowListener(ResetAppActivity activity, AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }
}
