/*
 * Builds a scrollable settings form, prefilled from an AppSettings object. It has checkboxes for
 * connection and screen behaviour, a numeric per-character delay field and radio buttons for the
 * editor back key. When MainActivity.enConSPP is set it also shows RFCOMM port, UUID and
 * encryption options. The constructor creates every widget and wires both buttons, and nothing is
 * read back until OK is clicked. The OK handler copies widget state into the same settings
 * instance it was given and passes it to onOk, while Cancel calls onCancel without touching it.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Subclasses decide through onOk and onCancel what happens after a choice; nothing in this class
 * removes or hides the form itself.
 */
public abstract class AppSettingsInput extends VBWin{
	private LinearLayout scrollViewLayout;
	private ScrollView sv;
	private CheckBox autoConnectCB;
	private CheckBox lockAutoRotateCB;		
	private CheckBox keepScreenOnCB;		
	private EditText editCharDelay;					
	private CheckBox backDisabledCB;
	private CheckBox menuDisabledCB;
	private VBRadioButton editorBackExitRB;
	private VBRadioButton editorBackUndoRB;
	/**
	 * Created only when MainActivity.enConSPP is true during construction, so these three,
	 * rbUUIDDefault, rbUUIDFirst and encryptedCB stay null otherwise.
	 */
	private VBRadioButton rbPortManual;
	private VBRadioButton rbPortFixed;
	private VBRadioButton rbPortAutomatic;
	private VBRadioButton rbUUIDDefault;
	private VBRadioButton rbUUIDFirst;

	private VBCheckBox encryptedCB;
	private LinearLayout buttonLayout2;
	private Button cancelButton, okButton;
	/**
	 * The instance being edited; OK writes into it directly rather than into a copy.
	 */
	private AppSettings oldSettings;
	
	public AppSettingsInput(String _title, final AppSettings _oldSettings) {
		oldSettings = _oldSettings;
		TextView tv = new TextView(ct);
		tv.setText(_title);
		tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv.setTextSize(20);
		tv.setTextColor(colorTheme.titleColor);
		tv.setBackgroundColor(colorTheme.titleBgColor);
		// Title and first divider go straight into this window, outside the scroll view, so they
		// stay visible while the options scroll.
		addView(tv);
		addView(new Divider(ct,colorTheme.dividerColor));	
		
		scrollViewLayout = new LinearLayout(ct);
		scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
		scrollViewLayout.setFocusable(false);

		sv = new ScrollView(ct);
		sv.setClickable(false);
		sv.setFocusable(false);
		sv.setBackgroundColor(colorTheme.bgColor);
		sv.setScrollbarFadingEnabled(false);
		sv.addView(scrollViewLayout);
		addView(sv);

		LinearLayout autoConnectLL = new LinearLayout(ct);
		autoConnectLL.setOrientation(LinearLayout.HORIZONTAL);
		TextView autoConnectLabel = new TextView(mainActivity);
		// A blank label used only as left indentation before the checkbox; every checkbox row
		// below repeats this pattern.
		autoConnectLabel.setText("  ");
		autoConnectLabel.setTextSize(20);
		autoConnectLabel.setTextColor(colorTheme.selectedItemColor);
		autoConnectLL.addView(autoConnectLabel);
		autoConnectCB = new VBCheckBox(mainActivity);									
		autoConnectCB.setText("  autoconnect");										
		autoConnectCB.setChecked(oldSettings.autoConnect);							
		autoConnectLL.addView(autoConnectCB);
		scrollViewLayout.addView(autoConnectLL);
		
		LinearLayout lockAutoRotateLL = new LinearLayout(ct);
		lockAutoRotateLL.setOrientation(LinearLayout.HORIZONTAL);
		TextView lockAutoRotateLabel = new TextView(mainActivity);
		lockAutoRotateLabel.setText("  ");
		lockAutoRotateLabel.setTextSize(20);
		lockAutoRotateLabel.setTextColor(colorTheme.selectedItemColor);
		lockAutoRotateLL.addView(lockAutoRotateLabel);
		lockAutoRotateCB = new VBCheckBox(mainActivity);									
		lockAutoRotateCB.setText("  lock autorotate");										
		lockAutoRotateCB.setChecked(oldSettings.lockAutoRotate);							
		lockAutoRotateLL.addView(lockAutoRotateCB);
		scrollViewLayout.addView(lockAutoRotateLL);
		
		LinearLayout keepScreenOnLL = new LinearLayout(ct);
		keepScreenOnLL.setOrientation(LinearLayout.HORIZONTAL);
		TextView keepScreenOnLabel = new TextView(mainActivity);
		keepScreenOnLabel.setText("  ");
		keepScreenOnLabel.setTextSize(20);
		keepScreenOnLabel.setTextColor(colorTheme.selectedItemColor);
		keepScreenOnLL.addView(keepScreenOnLabel);
		keepScreenOnCB = new VBCheckBox(mainActivity);									
		keepScreenOnCB.setText("  keep screen on");										
		keepScreenOnCB.setChecked(oldSettings.keepScreenOn);							
		keepScreenOnLL.addView(keepScreenOnCB);
		scrollViewLayout.addView(keepScreenOnLL);
		
		LinearLayout charDelayLL = new LinearLayout(mainActivity);									
		charDelayLL.setOrientation(LinearLayout.HORIZONTAL);			
		TextView charDelayLabel = new TextView(mainActivity);					
		charDelayLabel.setText("  char delay (ms)");					
		charDelayLabel.setTextSize(20);						
		charDelayLabel.setTextColor(colorTheme.selectedItemColor);
		charDelayLL.addView(charDelayLabel);							
		editCharDelay = new VBEditText(mainActivity);						
		// Shown as a decimal string and parsed back only when OK is clicked.
		editCharDelay.setText("" + oldSettings.globalCharDelay);				
		editCharDelay.setTextSize(20);						
		editCharDelay.setTextColor(colorTheme.selectedItemColor);		
		charDelayLL.addView(editCharDelay);							
		scrollViewLayout.addView(charDelayLL);
		
		scrollViewLayout.addView(new Divider(ct,colorTheme.dividerColor));
		
		TextView preventActionLabel = new TextView(mainActivity);
		preventActionLabel.setText("  When connected:");
		preventActionLabel.setTextSize(20);
		preventActionLabel.setTextColor(colorTheme.selectedItemColor);
		scrollViewLayout.addView(preventActionLabel);
		
		LinearLayout backDisabledLL = new LinearLayout(ct);
		backDisabledLL.setOrientation(LinearLayout.HORIZONTAL);
		TextView backDisabledLabel = new TextView(mainActivity);
		backDisabledLabel.setText("  ");
		backDisabledLabel.setTextSize(20);
		backDisabledLabel.setTextColor(colorTheme.selectedItemColor);
		backDisabledLL.addView(backDisabledLabel);
		backDisabledCB = new VBCheckBox(mainActivity);									
		backDisabledCB.setText("  disable back key");										
		backDisabledCB.setChecked(oldSettings.backDisabled);							
		backDisabledLL.addView(backDisabledCB);
		scrollViewLayout.addView(backDisabledLL);
		
		LinearLayout menuDisabledLL = new LinearLayout(ct);
		menuDisabledLL.setOrientation(LinearLayout.HORIZONTAL);
		TextView menuDisabledLabel = new TextView(mainActivity);
		menuDisabledLabel.setText("  ");
		menuDisabledLabel.setTextSize(20);
		menuDisabledLabel.setTextColor(colorTheme.selectedItemColor);
		menuDisabledLL.addView(menuDisabledLabel);
		menuDisabledCB = new VBCheckBox(mainActivity);									
		menuDisabledCB.setText("  disable menu key");										
		menuDisabledCB.setChecked(oldSettings.menuDisabled);							
		menuDisabledLL.addView(menuDisabledCB);
		scrollViewLayout.addView(menuDisabledLL);
		
		scrollViewLayout.addView(new Divider(ct,colorTheme.dividerColor));	
		
		TextView backKeyFuncLabel = new TextView(mainActivity);
		backKeyFuncLabel.setText("  Back key function");
		backKeyFuncLabel.setTextSize(20);
		backKeyFuncLabel.setTextColor(colorTheme.selectedItemColor);
		scrollViewLayout.addView(backKeyFuncLabel);
		
		TextView editorBackLabel = new TextView(mainActivity);
		editorBackLabel.setText("  in editor:");
		editorBackLabel.setTextSize(20);
		editorBackLabel.setTextColor(colorTheme.selectedItemColor);
		scrollViewLayout.addView(editorBackLabel);
		
		RadioGroup editorBackGroup = new RadioGroup(mainActivity);
		editorBackGroup.setOrientation(LinearLayout.HORIZONTAL);
		editorBackExitRB = new VBRadioButton(mainActivity);
		editorBackUndoRB = new VBRadioButton(mainActivity);
		editorBackExitRB.setText("exit editor ");
		editorBackUndoRB.setText("undo");
		// Ids 0 and 1 are what check() below selects by: editorBackUndo true checks id 1, the undo
		// button, and false checks id 0, exit.
		editorBackExitRB.setId(0);						
		editorBackUndoRB.setId(1);						
		editorBackGroup.addView(editorBackExitRB);		
		editorBackGroup.addView(editorBackUndoRB);		
		if(oldSettings.editorBackUndo)	editorBackGroup.check(1); else editorBackGroup.check(0);
		scrollViewLayout.addView(editorBackGroup);
		
		scrollViewLayout.addView(new Divider(ct,colorTheme.dividerColor));
		
		// The OK handler tests this same flag before reading the RFCOMM widgets, so the flag must
		// have the same value at OK time as here, since the buttons are only created inside this
		// block.
		if(MainActivity.enConSPP)	{
			TextView setRfcomm = new TextView(mainActivity);									
			setRfcomm.setText("  RFCOMM Settings:");
			setRfcomm.setTextSize(20);						
			setRfcomm.setTextColor(colorTheme.selectedItemColor);
			scrollViewLayout.addView(setRfcomm);
			
			TextView setPortPolicy = new TextView(mainActivity);									
			setPortPolicy.setText("  port (channel) selection:");
			setPortPolicy.setTextSize(20);						
			setPortPolicy.setTextColor(colorTheme.selectedItemColor);
			scrollViewLayout.addView(setPortPolicy);
			
			RadioGroup portPolicyGroup = new RadioGroup(mainActivity);
			portPolicyGroup.setOrientation(LinearLayout.HORIZONTAL);
			rbPortManual = new VBRadioButton(mainActivity);
			rbPortFixed = new VBRadioButton(mainActivity);
			rbPortAutomatic = new VBRadioButton(mainActivity);
			rbPortManual.setText("manual ");
			rbPortFixed.setText("fixed(1) ");
			rbPortAutomatic.setText("auto ");
			rbPortManual.setTextSize(16);
			rbPortFixed.setTextSize(16);
			rbPortAutomatic.setTextSize(16);
			rbPortManual.setId(0);											
			rbPortFixed.setId(1);											
			rbPortAutomatic.setId(2);
			portPolicyGroup.addView(rbPortManual);							
			portPolicyGroup.addView(rbPortFixed);							
			portPolicyGroup.addView(rbPortAutomatic);
			// Matching is by three-letter prefix, so the values OK writes ("manual", "fixed",
			// "automatic") map back to ids 0, 1 and 2; a stored value matching none leaves no
			// button checked.
			if(oldSettings.rfcommPortSelection.startsWith("man"))	portPolicyGroup.check(0);
			if(oldSettings.rfcommPortSelection.startsWith("fix"))	portPolicyGroup.check(1);
			if(oldSettings.rfcommPortSelection.startsWith("aut"))	portPolicyGroup.check(2);
			scrollViewLayout.addView(portPolicyGroup);
			
			TextView setUUIDPolicy = new TextView(mainActivity);									
			setUUIDPolicy.setText("  UUID (for automatic)");
			setUUIDPolicy.setTextSize(20);						
			setUUIDPolicy.setTextColor(colorTheme.selectedItemColor);
			scrollViewLayout.addView(setUUIDPolicy);
			
			RadioGroup UUIDPolicyGroup = new RadioGroup(mainActivity);
			UUIDPolicyGroup.setOrientation(LinearLayout.HORIZONTAL);
			rbUUIDDefault = new VBRadioButton(mainActivity);
			rbUUIDFirst = new VBRadioButton(mainActivity);
			rbUUIDDefault.setText("default ");
			rbUUIDFirst.setText("first");
			rbUUIDDefault.setId(0);										
			rbUUIDFirst.setId(1);										
			UUIDPolicyGroup.addView(rbUUIDDefault);						
			UUIDPolicyGroup.addView(rbUUIDFirst);						
			// Same prefix matching: "default" checks id 0 and "first" id 1.
			if(oldSettings.rfcommUuidSelection.startsWith("def"))	UUIDPolicyGroup.check(0);
			if(oldSettings.rfcommUuidSelection.startsWith("fir"))	UUIDPolicyGroup.check(1);			
			scrollViewLayout.addView(UUIDPolicyGroup);
			
			encryptedCB = new VBCheckBox(mainActivity);							
			encryptedCB.setText("encrypted");									
			encryptedCB.setChecked(oldSettings.rfcommEncrypted);				
			scrollViewLayout.addView(encryptedCB);
		}
		
		buttonLayout2 = new LinearLayout(ct);
		buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
		// One shared params object with weight 1 makes Cancel and OK split the row equally.
		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		param2.weight = 1;
		cancelButton = new VBButton(ct);
		cancelButton.setText("Cancel");
		cancelButton.setLayoutParams(param2);
		okButton = new VBButton(ct);
		okButton.setText("OK");
		okButton.setLayoutParams(param2);
		buttonLayout2.addView(cancelButton);
		buttonLayout2.addView(okButton);
		// The buttons sit at the end of the scroll content, so a long form must be scrolled down
		// to reach them.
		scrollViewLayout.addView(buttonLayout2);
		
		// writes the edited values back into the given settings object
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// An alias, not a copy: every assignment below changes oldSettings itself, and
				// onOk receives that same object.
				AppSettings newSettings = oldSettings;
				newSettings.autoConnect = autoConnectCB.isChecked();	
				newSettings.lockAutoRotate = lockAutoRotateCB.isChecked();	
				newSettings.keepScreenOn = keepScreenOnCB.isChecked();	
				newSettings.backDisabled = backDisabledCB.isChecked();
				newSettings.menuDisabled = menuDisabledCB.isChecked();
				// The old delay is saved before any write, because newSettings is oldSettings and
				// the parse below replaces the value before it can be rejected.
				int cd = oldSettings.globalCharDelay;
				try	{
					// An empty field means a delay of 0; otherwise the text is parsed, e.g. "-5"
					// parses to -5, fails the sign check, shows an error and restores the saved
					// value.
					if(editCharDelay.length()==0)		newSettings.globalCharDelay = 0;
					else	{
						newSettings.globalCharDelay = Integer.parseInt(editCharDelay.getText().toString());
						if(newSettings.globalCharDelay<0)	{
							VBWin.mainActivity.showError("charDelay error", "value can not be negative.");
							newSettings.globalCharDelay = cd;
						}
					}
				}
				catch(Exception e)	{
					VBWin.mainActivity.showError("charDelay parse error", e.toString());
					newSettings.globalCharDelay = cd;
				}
				if(MainActivity.enConSPP)	{
					// If no port button is checked, the stored selection keeps its earlier value;
					// the UUID choice below behaves the same way.
					if(rbPortManual.isChecked())	newSettings.rfcommPortSelection = "manual";
					else	if(rbPortFixed.isChecked())	newSettings.rfcommPortSelection = "fixed";
					else	if(rbPortAutomatic.isChecked())	newSettings.rfcommPortSelection = "automatic";
					if(rbUUIDDefault.isChecked())	newSettings.rfcommUuidSelection = "default";
					else	if(rbUUIDFirst.isChecked())	newSettings.rfcommUuidSelection = "first";
					newSettings.rfcommEncrypted = encryptedCB.isChecked();	
				}
				// Stores true only when undo is checked; any other state of the group saves false.
				newSettings.editorBackUndo = editorBackUndoRB.isChecked();
				onOk(newSettings);
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	public abstract void onCancel();

	public abstract void onOk(AppSettings result);

	/**
	 * Nothing is drawn here; the form consists only of child views.
	 */
	@Override
	public void paint(Canvas c) {
	}

	@Override
	public void backPressed() {
		// Back runs the full OK path, including the char-delay validation and onOk, instead of
		// cancelling.
		okButton.performClick();
	}
}
