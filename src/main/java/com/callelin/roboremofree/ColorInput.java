/*
 * Shows a text dialog for an ARGB hex colour. The dialog's text uses toReadable, which writes
 * control characters as backslash escapes, and toWorking turns them back. On OK, the text is
 * un-escaped and has 0x, 0X, #, spaces and quote characters removed. If it does not parse as hex,
 * an error is shown and the dialog stays open; otherwise onOk receives the cleaned string and the
 * dialog closes.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public abstract class ColorInput
{
	private AlertDialog dia;
	private EditText input;
	private AlertDialog.Builder ab;
	
	public ColorInput(String title, String message, String initialARGB)
	{
		this(title,message,initialARGB,null);
	}
	
	public ColorInput(String title, String message, String initialARGB, String hint)
	{
		String ia=toReadable(initialARGB);
		input=new EditText(VBWin.mainActivity);		
		if(ia!=null) input.setText(ia);
		if(hint!=null) input.setHint(hint);
		
		ab=new AlertDialog.Builder(VBWin.mainActivity);
		ab.setTitle(title);
		ab.setMessage(message);
		
		ab.setView(input);
		ab.setPositiveButton("Ok",null);
		ab.setNegativeButton("Cancel",null);		
		
		dia=ab.create();
	}

	public void show()
	{
		dia.show();
		MainActivity.registerDialog(dia);
		input.selectAll();
		
		InputMethodManager imm=(InputMethodManager) VBWin.mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null)
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
				
		// The positive button's listener is replaced after show, because the button only exists
		// once the dialog is shown; this is also what keeps the dialog open when the input is
		// invalid. -1 is DialogInterface.BUTTON_POSITIVE.
		dia.getButton(-1).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// For example, "#FF 00 ff00" becomes "FF00ff00", and that cleaned string is what
				// onOk receives.
				String s=toWorking(input.getText().toString()).replace("0x","").replace("0X","").replace("#","").replace(" ","").replace("\"","").replace("'","");

				try
				{
					// The parsed value is thrown away; parsing only checks the text is hex and
					// fits in a long. If onOk throws, the same catch shows the error and the
					// dialog stays open.
					Long.parseLong(s,16);
					
					onOk(s);
					dia.dismiss();
				}
				catch(Exception e)
				{
					VBWin.mainActivity.showError("ARGB parse error",e.toString());
					input.selectAll();
					return;
				}
			}
		});
	}
	
	public static String toReadable(String s)
	{
		// Backslashes are doubled first so the backslashes added by the later escapes are not
		// doubled again; a tab becomes the two characters backslash and t.
		String old = "\\";
		String _new = "\\\\";
		s=s.replace(old,_new);
		old = "\t";
		_new = "\\t";
		s=s.replace(old,_new);
		old = "\b";
		_new = "\\b";
		s=s.replace(old,_new);
		old = "\n";
		_new = "\\n";
		s=s.replace(old,_new);
		old = "\r";
		_new = "\\r";
		s=s.replace(old,_new);
		old = "\f";
		_new = "\\f";
		s=s.replace(old,_new);
		return s;
	}

	public static String toWorking(String s)
	{
		// Escaped backslashes are swapped for a marker string first, so a following t or n is not
		// read as an escape, and the marker becomes a single backslash at the end;
		// backslash-backslash-n therefore ends as backslash and n, not a newline.
		String old = "\\\\";
		String _new = "low pRobability strIng";
		s=s.replace(old,_new);
		old = "\\t";
		_new = "\t";
		s=s.replace(old,_new);
		old = "\\b";
		_new = "\b";
		s=s.replace(old,_new);
		old = "\\n";
		_new = "\n";
		s=s.replace(old,_new);
		old = "\\r";
		_new = "\r";
		s=s.replace(old,_new);
		old = "\\f";
		_new = "\f";
		s=s.replace(old,_new);
		old = "low pRobability strIng";
		_new = "\\";
		s=s.replace(old,_new);
		return s;
	}
	
	abstract public void onOk(String input);
}
