/*
 * Shows a modal dialog that asks for a whole, non-negative number and passes the accepted text to
 * the subclass's onOk. The start value is escaped for display with toReadable. The typed text goes
 * through toWorking, which reverses those escapes, before it is checked. Call show after
 * construction: it opens the dialog, then replaces the OK handler so that invalid input keeps the
 * dialog open.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class DurationInput
{
	private EditText input;
	private AlertDialog.Builder ab;
	private AlertDialog dia;
	
	public DurationInput(String title,String msg, String startValue)
	{
		this(title,msg,startValue,null);
	}
	
	
	public DurationInput(String title,String msg, String startValue, String hint)
	{
		String tmpStartValue=toReadable(startValue);
		
		input=new EditText(VBWin.mainActivity);
		
		if(tmpStartValue!=null) input.setText(tmpStartValue);
		if(hint!=null) input.setHint(hint);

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
		input.selectAll();
		InputMethodManager imm = (InputMethodManager) VBWin.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		// The positive button is rebound after show because getButton returns a button only once
		// the dialog is shown. This listener does not dismiss on its own, so an error leaves the
		// dialog up with the text selected.
		dia.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener( new View.OnClickListener() { public void onClick(View v)
				{
					String str=toWorking( input.getText().toString() );
					
					if( str.length() == 0 )
					{
						onOk(str);
						dia.dismiss();
						return;
					}
					
					try
					{
						int tmpVal=Integer.parseInt( str );
						if(tmpVal<0)
						{
							VBWin.mainActivity.showError("error","Value can not be negative.");
							input.selectAll();
						}
						else
						{
							onOk(str);
							dia.dismiss();
						}
					}
					catch(Exception e)
					{
						VBWin.mainActivity.showError("error", e.toString() );
						input.selectAll();
					}
				}
			}
		);
	}
	
	public static String toReadable(String s)
	{
		return s.replace("\\","\\\\").replace("\t","\\t").replace("\b","\\b").replace("\n","\\n").replace("\r","\\r").replace("\f","\\f");
	}

	public static String toWorking(String s)
	{
		// Escaped backslashes are swapped for a marker first, so typing backslash, backslash, n
		// ends as backslash and n rather than a newline.
		s=s.replace("\\\\", "low pRobability strIng");
		return s.replace("\\t", "\t").replace("\\b", "\b").replace("\\n", "\n").replace("\\r", "\r").replace("\\f", "\f").replace("low pRobability strIng", "\\");
	}

	
	public abstract void onOk(String input);
}
