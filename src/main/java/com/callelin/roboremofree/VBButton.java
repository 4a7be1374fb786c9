/*
 * A button with the theme's selected-item text color on the dark button background.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.widget.Button;

public class VBButton extends Button
{
    public VBButton(Context c)
    {
        super(c);

        setTextColor(VBWin.colorTheme.selectedItemColor);

        setBackgroundResource(R.drawable.btn_dark);
    }
}
