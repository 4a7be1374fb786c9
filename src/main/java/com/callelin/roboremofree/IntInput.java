/*
 * Shows a dialog that asks for an integer and passes it to the subclass's onOk; call show after
 * construction.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class IntInput
{
	private EditText input;
	private AlertDialog.Builder ab;
	private AlertDialog dia;
	
	
	public IntInput(String title,String msg, int startValue)
	{
		input=new EditText(VBWin.mainActivity);
		
		input.setText("" + startValue);
		
		ab=new AlertDialog.Builder(VBWin.mainActivity);
		ab.setTitle(title);
		ab.setMessage(msg);
		ab.setView(input);
		ab.setPositiveButton("Ok", null);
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
						// Integer.parseInt rejects empty text, spaces, decimals and values outside
						// the int range, such as 3000000000. All of these show the error and keep
						// the dialog open with the text selected.
						int str=Integer.parseInt( input.getText().toString() );
						onOk(str);
						dia.dismiss();
					}
					catch(Exception e)
					{
						VBWin.mainActivity.showError("error", "please enter an integer");
						input.selectAll();
					}
				}
			}
		);
		// Selecting all lets the first keystroke replace the start value.
		input.selectAll();
		if(imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	
	public abstract void onOk(int input);
	

}
