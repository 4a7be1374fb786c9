/*
 * An edit box styled from the shared color theme with a boxed background, whose background
 * switches to a focus variant while it has focus, and whose cursor uses the text color.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Rect;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class VBEditText extends EditText {
	public VBEditText(Context context) {
		super(context);
		
		setTextSize(20.0f);
		setTextColor(VBWin.colorTheme.selectedItemColor);
		setHintTextColor(VBWin.colorTheme.itemColor);
		setBackgroundResource(R.drawable.editbox_bg);
		

		
		// reset the cursor drawable
		try {
		    // A cursor drawable resource of 0 makes TextView draw its cursor in the current text
		    // color; if the field cannot be reached, the exception is swallowed and the default
		    // cursor stays.
		    Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
		    f.setAccessible(true);
		    f.set(this, 0);
		}
		catch (Exception e) { ; }
	}
	

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	    if(focused)
	    	setBackgroundResource(R.drawable.editbox_bg_focus_yellow);
	    else
	    	setBackgroundResource(R.drawable.editbox_bg);

	    
	    super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
}
