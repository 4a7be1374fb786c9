/*
 * Radio button preset with text size 20, the theme's selected-item text color and the radiobutton
 * drawable.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.widget.RadioButton;

public class VBRadioButton extends RadioButton {

	public VBRadioButton(Context context) {
		super(context);
		
		setTextSize(20);
		setTextColor(VBWin.colorTheme.selectedItemColor);
		setButtonDrawable(R.drawable.radiobutton);
		
	}
}
