/*
 * Wraps a single-choice dialog offering true and false, preselected from the old value; tapping
 * either choice closes it and reports the choice through onOk at once.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.DialogInterface;

public abstract class BooleanInput {
	private AlertDialog dia;

	public BooleanInput(String _title, String _hint, boolean _old) {
		AlertDialog.Builder builder = new AlertDialog.Builder(VBWin.mainActivity);
		builder.setTitle(_title);
		final String[] items = new String[]{"true", "false"};
		int checked;
		// Index 0 is "true" and 1 is "false", matching the items order.
		if(_old)	checked = 0; else checked = 1;
	    builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item) {
	            dialog.dismiss();
	            if(item==0)	onOk(true);
	            if(item==1)	onOk(false);
	        }
	    });

		dia = builder.create();
	}

	/**
	 * The dialog is built in the constructor but appears only once this is called.
	 */
	public void show()	{
		dia.show();
		MainActivity.registerDialog(dia);	
	}

	public abstract void onOk(boolean _b);
}
