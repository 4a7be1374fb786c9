/*
 * Builds a window for editing a slider's value range. The user picks int or float output and, for
 * float, also a decimal count and a step count. The constructor copies the incoming settings into
 * fields, builds the rows of views and wires the listeners. Toggling the float radio button
 * switches the min and max boxes between the int and float fields, and adds or removes the extra
 * float row. On OK, only the fields of the selected type are re-parsed from the text boxes, then
 * all seven current values go to onOk. Cancel and the back key both call onCancel, which
 * subclasses supply along with onOk.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public abstract class SliderMinMaxSettingsInput extends VBWin
{
	/**
	 * The int range and the float range are kept separately, so switching output type restores the
	 * last value of each kind; only the selected kind is updated on OK.
	 */
	private int min;
	private int max;
	private float minF;
	private float maxF;
	/**
	 * steps and decimalCount apply only to float output; decimalCount -1 stands for an empty box,
	 * which is shown with an "empty=default" hint.
	 */
	private int steps;
	private int decimalCount;
	private boolean outputFloat;

	/**
	 * These boxes are created only by populateMoreSettingsLayout; the OK handler reads them only
	 * in float mode, when that method has run.
	 */
	private VBEditText editDecimalCount;
	private VBEditText editSteps;

	private RadioButton floatRB;
	private RadioButton intRB;
	private EditText editMin;
	private EditText editMax;
	
	private AlertDialog dia;
	/**
	 * moreSettingsLayout stays in the window and is emptied or refilled in place, so toggling the
	 * output type never changes the order of the window's rows.
	 */
	private LinearLayout moreSettingsLayout;
	private LinearLayout buttonLayout2;
	
	//--------------------------------------------------------------------------
	
	public SliderMinMaxSettingsInput(final String title, final int min, final int max, final float minF, final float maxF, final int steps, final int decimalCount, final boolean outputFloat)
	{
		this.min = min;
		this.max = max;
		this.minF = minF;
		this.maxF = maxF;
		this.steps = steps;
		this.decimalCount = decimalCount;
		this.outputFloat =outputFloat;

		TextView tv = new TextView(ct);
		tv.setText(title);
		tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(20);
		tv.setTextColor(colorTheme.titleColor);
		tv.setBackgroundColor(colorTheme.titleBgColor);
		addView(tv);
		
		addView(new Divider(ct, colorTheme.dividerColor));

		//........................................................
		
		LinearLayout outputTypeLayout = new LinearLayout(mainActivity);
		outputTypeLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView tv2 = new TextView(mainActivity);
		tv2.setText("  output ");
		tv2.setTextSize(20);
		tv2.setTextColor(colorTheme.selectedItemColor);
		outputTypeLayout.addView(tv2);

		RadioGroup rg = new RadioGroup(mainActivity);
		rg.setOrientation(LinearLayout.HORIZONTAL);
		floatRB = new VBRadioButton(mainActivity);
		intRB = new VBRadioButton(mainActivity);
		floatRB.setText("float");
		intRB.setText("int");
		// Explicit ids 0 and 1 let rg.check select a button by id.
		floatRB.setId(0);
		intRB.setId(1);
		rg.addView(floatRB);
		rg.addView(intRB);
		if(this.outputFloat)
			rg.check(floatRB.getId());
		else
			rg.check(intRB.getId());
		outputTypeLayout.addView(rg);
		
		//........................................................
		
		LinearLayout minMaxLayout = new LinearLayout(mainActivity);
		minMaxLayout.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvMin = new TextView(mainActivity);
		tvMin.setText("  min ");
		tvMin.setTextSize(20);
		tvMin.setTextColor(colorTheme.selectedItemColor);
		minMaxLayout.addView(tvMin);
		
		editMin = new VBEditText(mainActivity);
		// The initial text follows the checked radio button: with outputFloat true and minF 0.5
		// the box shows "0.5", otherwise it shows the int min, such as "0".
		if(floatRB.isChecked())
			editMin.setText("" + minF);			
		else
			editMin.setText("" + min);
		editMin.setTextSize(20);
		editMin.setTextColor(colorTheme.selectedItemColor);
		minMaxLayout.addView(editMin);

		TextView tvMax = new TextView(mainActivity);
		tvMax.setText("  max ");
		tvMax.setTextSize(20);
		tvMax.setTextColor(colorTheme.selectedItemColor);
		minMaxLayout.addView(tvMax);

		editMax = new VBEditText(mainActivity);
		if(floatRB.isChecked())
			editMax.setText("" + maxF);			
		else
			editMax.setText("" + max);
		editMax.setTextSize(20);
		editMax.setTextColor(colorTheme.selectedItemColor);
		minMaxLayout.addView(editMax);
		
		//........................................................
		
		addView(minMaxLayout);
		
		addView(outputTypeLayout);
		
		//........................................................

		moreSettingsLayout = new LinearLayout(ct);
		moreSettingsLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The extra float row is filled now only for float output; for int it starts empty.
		if(floatRB.isChecked())
		{
			populateMoreSettingsLayout();
		}
		else // int
		{
			clearMoreSettingsLayout();
		}// if-else
		addView(moreSettingsLayout);
		
		// Only floatRB gets a listener, because both buttons share one RadioGroup and checking
		// either one changes floatRB's state, so this callback covers both directions; it is
		// attached after the initial check, so setup does not fire it.
		floatRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Box text is reset from the stored fields, not converted, so edits made before
				// switching are discarded; e.g. typing 7 as int min and then choosing float shows
				// minF again.
				if(floatRB.isChecked())
				{
					editMin.setText("" + SliderMinMaxSettingsInput.this.minF);
					editMax.setText("" + SliderMinMaxSettingsInput.this.maxF);
					populateMoreSettingsLayout();
				}
				else
				{
					editMin.setText("" + SliderMinMaxSettingsInput.this.min);
					editMax.setText("" + SliderMinMaxSettingsInput.this.max);
					clearMoreSettingsLayout();
				}// if-else
			}
		});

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
				// fields are qualified because the constructor parameters shadow them here
				SliderMinMaxSettingsInput.this.outputFloat =  floatRB.isChecked();
				
				// Each parse has its own try, so a bad box leaves only that field at its previous
				// value while the others still update; e.g. in int mode, min "abc" and max "9"
				// keep min and set max to 9.
				if(SliderMinMaxSettingsInput.this.outputFloat == true)
				{
					try
					{
						SliderMinMaxSettingsInput.this.minF = Float.parseFloat(editMin.getText().toString());
					}
					catch(Exception e)
					{
					}//catch
					try
					{
						SliderMinMaxSettingsInput.this.maxF = Float.parseFloat(editMax.getText().toString());
					}
					catch(Exception e)
					{
					}//catch
					try
					{
						SliderMinMaxSettingsInput.this.steps = Integer.parseInt(editSteps.getText().toString());
					}
					catch(Exception e)
					{
					}//catch
					// An empty decimal-count box maps to -1, the same marker that
					// populateMoreSettingsLayout turns back into an empty box.
					if(editDecimalCount.length() == 0)
						SliderMinMaxSettingsInput.this.decimalCount = -1;
					else
					{
						try
						{
							SliderMinMaxSettingsInput.this.decimalCount = Integer.parseInt(editDecimalCount.getText().toString());
						}
						catch(Exception e)
						{
						}//catch
					}// if-else
				}
				else
				{
					try
					{
						SliderMinMaxSettingsInput.this.min = Integer.parseInt(editMin.getText().toString());
					}
					catch(Exception e)
					{
					}//catch
					try
					{
						SliderMinMaxSettingsInput.this.max = Integer.parseInt(editMax.getText().toString());
					}
					catch(Exception e)
					{
					}//catch
				}// if-else
				
				// All seven values are passed in either mode; the fields of the unselected type
				// still hold their constructor values or those saved by an earlier OK.
				onOk(SliderMinMaxSettingsInput.this.min, SliderMinMaxSettingsInput.this.max,
						SliderMinMaxSettingsInput.this.minF, SliderMinMaxSettingsInput.this.maxF,
						SliderMinMaxSettingsInput.this.steps, SliderMinMaxSettingsInput.this.decimalCount,
						SliderMinMaxSettingsInput.this.outputFloat);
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

	private void populateMoreSettingsLayout()
	{
		// Builds two equal-width columns, decimal count and steps, each a label above a row that
		// holds a spacer label and an edit box, and appends both to moreSettingsLayout; new edit
		// boxes are created on each call and are filled from the stored fields.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.weight = 1;
		LinearLayout decimalCountLayout = new LinearLayout(ct);
		decimalCountLayout.setOrientation(LinearLayout.VERTICAL);
		decimalCountLayout.setLayoutParams(lp);
		TextView dcTV1 = new TextView(ct);
		dcTV1.setTextSize(20);
		dcTV1.setTextColor(colorTheme.selectedItemColor);
		dcTV1.setText(" decimal count: ");
		decimalCountLayout.addView(dcTV1);
		
		LinearLayout decimalCountLayout2 = new LinearLayout(ct);
		decimalCountLayout2.setOrientation(LinearLayout.HORIZONTAL);
		decimalCountLayout.addView(decimalCountLayout2);
		TextView dcTV2 = new TextView(ct);
		dcTV2.setTextSize(20);
		dcTV2.setTextColor(colorTheme.selectedItemColor);
		dcTV2.setText(" ");
		decimalCountLayout2.addView(dcTV2);
		editDecimalCount = new VBEditText(ct);
		if(decimalCount == -1)
			editDecimalCount.setText("");
		else
			editDecimalCount.setText("" + decimalCount);
		editDecimalCount.setHint("empty=default");
		decimalCountLayout2.addView(editDecimalCount);
		
		//........................................................
		
		LinearLayout stepsLayout = new LinearLayout(ct);
		stepsLayout.setOrientation(LinearLayout.VERTICAL);
		stepsLayout.setLayoutParams(lp);
		TextView stepsTV1 = new TextView(ct);
		stepsTV1.setTextSize(20);
		stepsTV1.setTextColor(colorTheme.selectedItemColor);
		stepsTV1.setText(" steps: ");
		stepsLayout.addView(stepsTV1);
		LinearLayout stepsLayout2 = new LinearLayout(ct);
		stepsLayout2.setOrientation(LinearLayout.HORIZONTAL);
		stepsLayout.addView(stepsLayout2);
		TextView stepsTV2 = new TextView(ct);
		stepsTV2.setTextSize(20);
		stepsTV2.setTextColor(colorTheme.selectedItemColor);
		stepsTV2.setText(" ");
		stepsLayout2.addView(stepsTV2);
		editSteps = new VBEditText(ct);
		editSteps.setText("" + steps);
		stepsLayout2.addView(editSteps);
		
		//........................................................
		
		moreSettingsLayout.addView(decimalCountLayout);			
		moreSettingsLayout.addView(stepsLayout);
	}// populateMoreSettingsLayout

	//----------------------------------

	private void clearMoreSettingsLayout()
	{
		// Removing all children hides the float settings; editDecimalCount and editSteps keep
		// referring to the removed boxes until the next populate.
		moreSettingsLayout.removeAllViews();		
	}// clearMoreSettingsLayout
	
	//--------------------------------------------------------------------------
	
	@Override
	public void paint(Canvas g)
	{
	}// paint

	//--------------------------------------------------------------------------


	@Override
	public void backPressed()
	{
		// The back key behaves exactly like the Cancel button.
		onCancel();
	}// backPressed

	//--------------------------------------------------------------------------

	public abstract void onOk(int min, int max, float minf, float maxf, int steps, int decimalCount, boolean outputFloat);

	//--------------------------------------------------------------------------

	public abstract void onCancel();


}// class SliderMinMaxSettingsInput
