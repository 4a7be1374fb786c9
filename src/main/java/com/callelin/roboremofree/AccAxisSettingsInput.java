/*
 * Shows a form for editing one AccAxisSettings: id, gain, float or int output, min and max, and a
 * limit checkbox, followed by Cancel and OK buttons. The passed settings fill the fields at
 * construction and are never written to. OK clones them, overwrites the clone with whatever parses
 * from the fields and hands the clone to the abstract onOk. Cancel and the back key both go to the
 * abstract onCancel, so a subclass decides how the form is dismissed.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public abstract class AccAxisSettingsInput extends VBWin{

	
	private AlertDialog dia;
	private AccAxisSettings oldSettings;
	
	private EditText editId;
	private EditText editGain;
	private RadioButton floatRB, intRB;
	private EditText editMin, editMax;
	private CheckBox limitCB;
	private LinearLayout buttonLayout2;
	
	
	
	
	public AccAxisSettingsInput(String title, final AccAxisSettings settings){ 
		
		// Kept only as the base for the clone built on OK; the form never changes it.
		oldSettings = settings;

		TextView titleTV = new TextView(ct);
		titleTV.setText(title);
		titleTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		titleTV.setTextSize(20f);
		titleTV.setTextColor(colorTheme.titleColor);
		titleTV.setBackgroundColor(colorTheme.titleBgColor);
		addView(titleTV);
		
		addView(new Divider(ct, colorTheme.dividerColor));
		
		//id
		{
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		{
			TextView tv = new TextView(mainActivity);
			tv.setText("  id "); tv.setTextSize(20f); 	tv.setTextColor(colorTheme.selectedItemColor);
			layout.addView(tv);
		}
		editId = new VBEditText(mainActivity);
		editId.setText(settings.id);
		// A null or empty id leaves the field blank, so this hint shows.
		editId.setHint("empty=disabled");
		layout.addView(editId);
		addView(layout);
		}
		
		//gain
		{
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		{
			TextView tv = new TextView(mainActivity);
			tv.setText("  gain "); tv.setTextSize(20f); 	tv.setTextColor(colorTheme.selectedItemColor);
			layout.addView(tv);
		}
		editGain = new VBEditText(mainActivity);
		editGain.setText(""+settings.gain);
		editGain.setTextSize(20f);
		editGain.setTextColor(colorTheme.selectedItemColor);
		layout.addView(editGain);
		addView(layout);
		}
		
		//float output
		{
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		{
			TextView tv = new TextView(mainActivity);
			tv.setText("  output "); tv.setTextSize(20f); 	tv.setTextColor(colorTheme.selectedItemColor);
			layout.addView(tv);
		}
		        
		RadioGroup radioGroup = new RadioGroup(mainActivity);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);
		floatRB = new VBRadioButton(mainActivity);
		intRB = new VBRadioButton(mainActivity);
		floatRB.setText("float");
		intRB.setText("int");
		// radioGroup.check uses ids 0 and 1 just below to preselect float or int from
		// settings.outputFloat.
		floatRB.setId(0);
		intRB.setId(1);
		radioGroup.addView(floatRB);
		radioGroup.addView(intRB);
		if (settings.outputFloat)
			radioGroup.check(0);
		else 
			radioGroup.check(1);
		
		layout.addView(radioGroup);
		addView(layout);
		}
		
		//min - max
		{
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		{
			TextView tv = new TextView(mainActivity);
			tv.setText("  min "); tv.setTextSize(20f); 	tv.setTextColor(colorTheme.selectedItemColor);
			layout.addView(tv);
		}
		
		editMin = new VBEditText(mainActivity);
		// The radio choice is already made above, so min and max start with the float pair or the
		// int pair that matches the stored output type; only one pair shows at a time.
		if (floatRB.isChecked())
			editMin.setText(""+settings.minFloat);
		else
			editMin.setText(""+settings.minInt);
		editMin.setTextSize(20f);
		editMin.setTextColor(colorTheme.selectedItemColor);
		layout.addView(editMin);
		
		{
			TextView tv = new TextView(mainActivity);
			tv.setText("  max "); tv.setTextSize(20f); 	tv.setTextColor(colorTheme.selectedItemColor);
			layout.addView(tv);
		}
		
		editMax = new VBEditText(mainActivity);
		if (floatRB.isChecked())
			editMax.setText(""+settings.maxFloat);
		else
			editMax.setText(""+settings.maxInt);
		editMax.setTextSize(20f);
		editMax.setTextColor(colorTheme.selectedItemColor);
		layout.addView(editMax);
		
		addView(layout);
		}
		
		// Attached after the initial check, so it reacts only to the user switching. floatRB also
		// fires when it is unchecked because int was picked, so this one listener covers both
		// directions. Each switch reloads min and max from the passed settings and drops anything
		// typed: typing 5 under float, then switching to int and back, shows settings.minFloat
		// again.
		floatRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (floatRB.isChecked()){
					editMin.setText(""+settings.minFloat);
					editMax.setText(""+settings.maxFloat);
				}
				else{
					editMin.setText(""+settings.minInt);
					editMax.setText(""+settings.maxInt);
				}
			}
		});


		//limit
		{
		LinearLayout layout = new LinearLayout(mainActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		{
			TextView tv = new TextView(mainActivity);
			tv.setText("  "); tv.setTextSize(20f); 	tv.setTextColor(colorTheme.selectedItemColor);
			layout.addView(tv);
		}
		
		limitCB = new VBCheckBox(mainActivity);
		limitCB.setText("  limit to [min,max]");
		limitCB.setChecked(settings.limit);
		layout.addView(limitCB);
		
		addView(layout);
		}
		
		
		
		
		
		//buttons
		buttonLayout2 = new LinearLayout(ct);
		buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttonLayout2);

		// MATCH_PARENT with weight 1 on both buttons splits the row evenly between Cancel and OK.
		LinearLayout.LayoutParams lpButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lpButton.weight = 1;

		Button cancelButton = new VBButton(ct);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutParams(lpButton);
		
		Button okButton = new VBButton(ct);
		okButton.setText("OK");
		okButton.setLayoutParams(lpButton);

		buttonLayout2.addView(cancelButton);
		buttonLayout2.addView(okButton);
		
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AccAxisSettings as = oldSettings.clone();
				// The id text is assigned directly, so an empty field gives an empty string, not
				// null.
				as.id = editId.getText().toString();
				// A gain that does not parse, such as "abc" or an empty field, is ignored, and the
				// clone keeps the old gain.
				try {as.gain = Float.parseFloat(editGain.getText().toString()); } catch (Exception e) {}
				as.outputFloat = floatRB.isChecked();
				// Only the pair for the selected type is parsed; the other pair stays as cloned.
				// Under int, "2.5" fails Integer.parseInt, so the old minInt is kept.
				if (floatRB.isChecked()){
					try{ as.minFloat = Float.parseFloat(editMin.getText().toString()); } catch(Exception e){}
					try{ as.maxFloat = Float.parseFloat(editMax.getText().toString()); } catch(Exception e){}
				}
				else{
					try{ as.minInt = Integer.parseInt(editMin.getText().toString()); } catch(Exception e){}
					try{ as.maxInt = Integer.parseInt(editMax.getText().toString()); } catch(Exception e){}
				}
				as.limit = limitCB.isChecked();
				onOk(as);
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		
	}

	@Override
	public void paint(Canvas g) { }

	@Override
	public void backPressed() {
		// Back drops all edits, exactly as the Cancel button does.
		onCancel();
	}
	
	public abstract void onOk(AccAxisSettings s);
	public abstract void onCancel();
	
	
}
