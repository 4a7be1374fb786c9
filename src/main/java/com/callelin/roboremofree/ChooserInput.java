/*
 * Shows a single-choice list dialog; tapping an item dismisses it at once and calls onOk with that
 * item's text and index.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class ChooserInput
{
	private AlertDialog dia;
	
	public ChooserInput(String title, String message, final String[] choiceItems, int initialSelection)
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(VBWin.mainActivity);
		ab.setTitle(title);
		
		DialogInterface.OnClickListener dcl=new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				onOk(choiceItems[which], which);
			}
		};
		
		// There is no OK button; the item click itself confirms the choice, and initialSelection
		// marks which item starts checked.
		ab.setSingleChoiceItems(choiceItems,initialSelection,dcl);
		
		dia=ab.create();
	}

	public void show()
	{
		dia.show();
		// The dialog is registered with MainActivity after it is shown.
		MainActivity.registerDialog(dia);
	}
	
	abstract public void onOk(String selectedItem, int idx);
}
