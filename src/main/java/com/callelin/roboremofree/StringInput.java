package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Dialog for a line of text. onOk gets the text as typed once checkInput accepts it; a rejected
 * text shows checkInput's message and keeps the dialog open.
 */
public abstract class StringInput
{
	private EditText input;
	private AlertDialog.Builder ab;
	private AlertDialog dia;
	
	public StringInput(String title,String msg, String startValue)
	{
		this(title,msg,startValue,null);
	}
	
	public StringInput(String title,String msg, String startValue, String hint)
	{
		input=new EditText(VBWin.mainActivity);
		
		if(startValue!=null) input.setText(startValue);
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
		// Set after show() so it replaces the default listener that dismisses the dialog.
		dia.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener( new View.OnClickListener() { public void onClick(View v)
				{
					String str=input.getText().toString();
					String err=checkInput(str);
					if(err!=null)
					{
						VBWin.mainActivity.showError("error", err);
						input.selectAll();
						return;
					}
					onOk(str);
					dia.dismiss();
				}
			}
		);
	}
	
	/**
	 * Returns null when the text is valid, else the message to show.
	 */
	public String checkInput(String input)
	{
		return null;
	}
	
	public static String toReadable(String s)
	{
		return DurationInput.toReadable(s);
	}

	public static String toWorking(String s)
	{
		return DurationInput.toWorking(s);
	}
	
	public abstract void onOk(String input);
}
