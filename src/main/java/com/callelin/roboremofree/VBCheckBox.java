/*
 * A check box with 20 sp text in the theme's selected-item color and the app's own checkbox
 * drawable.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.widget.CheckBox;

public class VBCheckBox extends CheckBox
{
    public VBCheckBox(Context c)
    {
        super(c);

        setTextSize(20.0f);
        setTextColor(VBWin.colorTheme.selectedItemColor);

        setButtonDrawable(R.drawable.checkbox);
    }
}
