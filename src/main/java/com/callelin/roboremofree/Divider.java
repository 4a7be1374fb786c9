/*
 * A full-width bar, 2 pixels high, in the given colour, used to separate a panel's title from its
 * content.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.widget.LinearLayout;

public class Divider extends LinearLayout
{
	public Divider(Context context, int color)
	{
		super(context);
		super.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2));
		super.setBackgroundColor(color);
	}
}
