/*
 * Builds a form for a button's repeat settings: a delay and a period in milliseconds, each kept as
 * a string, and a choice of whether the release action repeats as well as the press action. On OK,
 * each field must be empty or parse as a non-negative int; the first field that fails shows an
 * error, has its text selected and stops the handler before onOk. Delay is checked and stored
 * before period, so a valid delay is already kept in repeatDelay when the period then fails.
 * Cancel and the back button call onCancel.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public abstract class ButtonRepeatSettingsInput extends VBWin
{
	private EditText editDelay, editPeriod;
	private RadioButton repeatBothRB, repeatOnlyPressRB;
	/**
	 * Stored as strings so that an empty value can be passed on as-is; the field hints describe
	 * what empty means.
	 */
	private String repeatDelay, repeatPeriod;
	private boolean repeatReleaseAction;
	
	public ButtonRepeatSettingsInput(String title, String _repeatDelay, String _repeatPeriod, boolean _repeatReleaseAction)
	{
		repeatDelay=_repeatDelay;
		repeatPeriod=_repeatPeriod;
		repeatReleaseAction=_repeatReleaseAction;
		
		TextView titleTV=new TextView(ct);
		titleTV.setText(title);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setTextSize(20);
		titleTV.setTextColor(colorTheme.titleColor);
		titleTV.setBackgroundColor(colorTheme.titleBgColor);
		addView(titleTV);
		addView(new Divider(ct,colorTheme.dividerColor));
		
		
		LinearLayout.LayoutParams lp_1_1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp_1_1.weight=1f;
		
		LinearLayout delayLayout=new LinearLayout(ct);
		delayLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvDelay=new TextView(ct);
		tvDelay.setTextSize(20);
		tvDelay.setTextColor(colorTheme.selectedItemColor);
		tvDelay.setText(" delay (ms)");
		tvDelay.setLayoutParams(lp_1_1);
		delayLayout.addView(tvDelay);		
		editDelay=new VBEditText(ct);
		editDelay.setText(""+repeatDelay);
		editDelay.setHint("empty = use period");
		editDelay.setLayoutParams(lp_1_1);
		delayLayout.addView(editDelay);
		addView(delayLayout);
		
		
		LinearLayout periodLayout=new LinearLayout(ct);
		periodLayout.setOrientation(LinearLayout.HORIZONTAL);
		TextView tvPeriod=new TextView(ct);
		tvPeriod.setTextSize(20);
		tvPeriod.setTextColor(colorTheme.selectedItemColor);
		tvPeriod.setText(" period (ms)");
		tvPeriod.setLayoutParams(lp_1_1);
		periodLayout.addView(tvPeriod);
		editPeriod=new VBEditText(ct);
		editPeriod.setText(""+repeatPeriod);
		editPeriod.setHint("empty = repeat disabled");
		editPeriod.setLayoutParams(lp_1_1);
		periodLayout.addView(editPeriod);
		addView(periodLayout);
		
		TextView tvRepeat=new TextView(ct);
		tvRepeat.setTextSize(20);
		tvRepeat.setTextColor(colorTheme.selectedItemColor);
		tvRepeat.setText(" repeat: ");
		addView(tvRepeat);		
		
		RadioGroup rg=new RadioGroup(ct);
		rg.setOrientation(RadioGroup.VERTICAL);
		
		repeatBothRB=new VBRadioButton(ct);
		repeatOnlyPressRB=new VBRadioButton(ct);
		
		repeatBothRB.setText(" both release and press actions");
		repeatOnlyPressRB.setText(" only press action");
		repeatBothRB.setTextSize(18);
		repeatOnlyPressRB.setTextSize(18);
		// The explicit ids 0 and 1 are what let rg.check(0) and rg.check(1) below select these
		// buttons.
		repeatBothRB.setId(0);
		repeatOnlyPressRB.setId(1);
		rg.addView(repeatBothRB);
		rg.addView(repeatOnlyPressRB);
		if(repeatReleaseAction) rg.check(0);
		else rg.check(1);		
		addView(rg);
		
		
		LinearLayout buttonLayout=new LinearLayout(ct);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		addView(buttonLayout);
		
		
		Button cancelButton=new VBButton(ct);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutParams(lp_1_1);
		
		Button okButton=new VBButton(ct);
		okButton.setText("OK");
		okButton.setLayoutParams(lp_1_1);
		
		buttonLayout.addView(cancelButton);
		buttonLayout.addView(okButton);
		
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String _delay=editDelay.getText().toString();
				// Empty text skips parsing and is stored as an empty string.
				if(_delay.length()==0)
					repeatDelay=_delay;
				else
				{
					try
					{
						// For example, "-5" gives the negative-value error, while "abc" or
						// "2147483648", which is past the int range, throws and shows the
						// exception text.
						int i=Integer.parseInt(_delay);
						if(i<0)
						{
							mainActivity.showError("error","Value can not be negative.");
							editDelay.selectAll();
							return;						
						}
						else repeatDelay=_delay;
					} 
					catch(Exception e)
					{
						mainActivity.showError("error",e.toString());
						editDelay.selectAll();
						return;
					}
				}
				
				String _period=editPeriod.getText().toString();
				if(_period.length()==0)
					repeatPeriod=_period;
				else
				{					
					try
					{
						int i=Integer.parseInt(_period);
						if(i<0)
						{
							mainActivity.showError("error","Value can not be negative.");
							editPeriod.selectAll();
							return;
						}
						else repeatPeriod=_period;
					} 
					catch(Exception e)
					{
						mainActivity.showError("error",e.toString());
						editPeriod.selectAll();
						return;
					}
				}
				
				// The group allows only one checked button, so anything other than "both" means
				// only the press action repeats.
				if(repeatBothRB.isChecked()) repeatReleaseAction=true;
				else repeatReleaseAction=false;
				
				onOk(repeatDelay,repeatPeriod,repeatReleaseAction);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onCancel();
			}
		});
	}

	//called when back button on phone is pressed
	public void backPressed()
	{
		onCancel();		
	}
	
	@Override
	public void paint(Canvas c)
	{		
	}

	abstract public void onOk(String repeatDelay, String repeatPeriod, boolean repeatReleaseAction);
	abstract public void onCancel();
}
