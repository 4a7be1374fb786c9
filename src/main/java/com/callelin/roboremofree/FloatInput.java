/*
 * Shows a dialog that asks for a decimal number and passes the parsed float to the subclass's
 * onOk. Call show after construction. Text that does not parse keeps the dialog open and shows an
 * error.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class FloatInput
{
	private EditText input;
	private AlertDialog.Builder ab;
	private AlertDialog dia;
	
	
	public FloatInput(String title,String msg, float startValue)
	{
		input=new EditText(VBWin.mainActivity);
		
		// Whole values are shown without a fraction, e.g. 3.0 as "3" and 2.5 as "2.5". A value
		// beyond the int range, such as 1e10, fails the comparison because the cast clamps it, so
		// it keeps its float form.
		int startValueInt=(int)startValue;
		if(startValueInt==startValue)
		{
			input.setText( "" + startValueInt );
		}
		else input.setText( "" + startValue );
		
		ab=new AlertDialog.Builder(VBWin.mainActivity);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setView(input);
		ab.setPositiveButton("OK", null);
		ab.setNegativeButton("Cancel", null);
		dia=ab.create();
	}
	
	
	public void show()
	{
		dia.show();
		MainActivity.registerDialog(dia);
		InputMethodManager imm = (InputMethodManager) VBWin.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		dia.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener( new View.OnClickListener() { public void onClick(View v)
				{
					try
					{
						
						float f=Float.parseFloat( input.getText().toString() );
						onOk(f);
						dia.dismiss();
					}
					catch(Exception e)
					{
						VBWin.mainActivity.showError("error", "please enter a number");
						input.selectAll();
					}
				}
			}
		);
		input.selectAll();
		if(imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}


	public abstract void onOk(float input);
}
