/*
 * Wraps an AlertDialog with a title, a message and one positive button whose click calls the
 * subclass's onOk.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class VBAlertDialog
{
    private AlertDialog.Builder ab;
    private AlertDialog dia;

    public VBAlertDialog(
            String title,
            String content,
            String okButtonLabel)
    {
        ab = new AlertDialog.Builder(VBWin.mainActivity);
        ab.setTitle(title);
        ab.setMessage(content);

        ab.setPositiveButton(okButtonLabel,
            new DialogInterface.OnClickListener(){
                public void onClick(
                        DialogInterface dia, int which)
                {
                    VBAlertDialog.this.onOk();
                }
            });

        // The dialog is built once here, so show and dismiss act on the same dialog.
        dia = ab.create();
    }

    public abstract void onOk();

    public void show()
    {
        dia.show();

        // The dialog is handed to MainActivity after it is shown.
        MainActivity.registerDialog(dia);
    }

    public void dismiss()
    {
        dia.dismiss();
    }
}
