/*
 * Builds a window for editing a trigger: a number box prefilled with the current value, plus
 * rising and falling check boxes, above Cancel and OK buttons. OK parses the box as a float and,
 * only if that succeeds, passes the value and both check states to onOk; otherwise it shows an
 * error and leaves the window as it is. Cancel and the back key both call onCancel, which
 * subclasses implement along with onOk.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class TriggerSettingsInput extends VBWin
{
	private VBEditText text;
	private VBCheckBox risingCB;
	private VBCheckBox fallingCB;
	private LinearLayout buttonLayout2;
	
	//--------------------------------------------------------------------------
	
	public TriggerSettingsInput(String title, final String hint, float value, boolean rising, boolean falling)
	{		
		TextView tv = new TextView(ct);
		tv.setText(title);
		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(20);
		tv.setTextColor(colorTheme.titleColor);
		tv.setBackgroundColor(colorTheme.titleBgColor);
		addView(tv);
		
		addView(new Divider(ct, colorTheme.dividerColor));		

		//........................................................

		text = new VBEditText(ct);
		// Concatenating with "" formats the float with Java's default conversion, so 2 shows as
		// "2.0".
		text.setText("" + value);
		addView(text);
		
		LinearLayout checkBoxLayout = new LinearLayout(ct);		
		checkBoxLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(checkBoxLayout);
		
		// Both check boxes share this weight-1 layout, so they split the row evenly.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp2.weight = 1;

		risingCB = new VBCheckBox(ct);
		risingCB.setText("rising");
		risingCB.setChecked(rising);
		risingCB.setLayoutParams(lp2);
		checkBoxLayout.addView(risingCB);
		
		fallingCB = new VBCheckBox(ct);
		fallingCB.setText("falling");
		fallingCB.setChecked(falling);
		fallingCB.setLayoutParams(lp2);
		checkBoxLayout.addView(fallingCB);
		
		//........................................................
		
		buttonLayout2 = new LinearLayout(ct);
		buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttonLayout2);

		//........................................................
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.weight = 1;
		Button cancel = new VBButton(ct);
		cancel.setText("Cancel");
		cancel.setLayoutParams(lp);
		Button ok = new VBButton(ct);
		ok.setText("OK");
		ok.setLayoutParams(lp);
		buttonLayout2.addView(cancel);
		buttonLayout2.addView(ok);

		//........................................................

		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// value starts at 0 only to satisfy definite assignment; onOk sits inside the try,
				// so it runs only after parseFloat succeeds, e.g. "3.5" passes 3.5, while "abc" or
				// an empty box throws NumberFormatException and shows the error instead.
				float value = 0;
				String s = text.getText().toString();
				try
				{
					value = Float.parseFloat(s);
					onOk(value, risingCB.isChecked(), fallingCB.isChecked());
				}
				catch(Exception e)
				{
					mainActivity.showError("error", "please enter a number");
				}
			}// onClick
		});// OnClickListener

		//........................................................

		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCancel();
			}//onClick
		});// OnClickListener

		//........................................................
		
	}// constructor

	//--------------------------------------------------------------------------
	
	@Override
	public void paint(Canvas g)
	{
	}// paint

	//--------------------------------------------------------------------------


	@Override
	public void backPressed()
	{
		// The back key is treated exactly like the Cancel button.
		onCancel();
	}

	//--------------------------------------------------------------------------

	public abstract void onOk(float value, boolean rising, boolean falling);

	//--------------------------------------------------------------------------

	public abstract void onCancel();


}// class TriggerSettingsInput
