/*
 * Provides a dialog for editing XON and XOFF flow-control characters, either as plain strings or
 * as hex text. Both pairs of values are kept at once, and the two edit fields always show the pair
 * of the selected mode. Switching the radio buttons reloads the fields from the stored values. OK
 * copies the fields into the selected mode's pair only, then hands all four values and the mode to
 * the abstract onOk. Cancel and the back key both go to onCancel, which leaves the stored values
 * unchanged.
 */
package com.callelin.roboremofree;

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

public abstract class XonXoffSettingsInput extends VBWin {
    
    
    private RadioButton normalRB;
    private RadioButton hexRB;
    
    private EditText editXon;
    private EditText editXoff;
    
    private LinearLayout buttonLayout2;
    
    
    /**
     * These hold the last saved values. Only the pair for the checked mode is overwritten on OK,
     * and the other pair passes through to onOk unchanged.
     */
    private String xon,xoff,xonHex,xoffHex;
    
    
    public XonXoffSettingsInput(final String title, String xon, String xoff,
            String xonHex, String xoffHex, boolean checkedHex){

        // The values are stored before the fields are built, because both the initial fill and the
        // mode listener read these members.
        this.xon=xon;
        this.xoff=xoff;        
        this.xonHex=xonHex;
        this.xoffHex=xoffHex;        
        
        
        TextView tv=new TextView(ct);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20.0f);
        tv.setTextColor(colorTheme.titleColor);
        tv.setBackgroundColor(colorTheme.titleBgColor);
        this.addView(tv);

        
        addView(new Divider(ct, colorTheme.dividerColor));

        
        LinearLayout modeLayout=new LinearLayout(mainActivity);
        modeLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        TextView tvmode=new TextView(mainActivity);
        tvmode.setText("  mode ");
        tvmode.setTextSize(20.0f);
        tvmode.setTextColor(colorTheme.selectedItemColor);
        modeLayout.addView(tvmode);
        
        
        RadioGroup rg=new RadioGroup(mainActivity);
        rg.setOrientation(LinearLayout.HORIZONTAL);
        
        normalRB=new VBRadioButton(mainActivity);
        hexRB=new VBRadioButton(mainActivity);
        normalRB.setText("String");
        hexRB.setText("HEX");
        // The fixed ids 0 and 1 let rg.check below choose the initial mode by id.
        normalRB.setId(0);
        hexRB.setId(1);
        rg.addView(normalRB);
        rg.addView(hexRB);
        // The listener is attached only later, so this initial check does not fire it, and the
        // fields are filled explicitly below instead.
        if(checkedHex) rg.check(1);   
        else rg.check(0);   
        
                
        modeLayout.addView(rg);
        
        
        addView(modeLayout);
        
        
        LinearLayout xonLayout=new LinearLayout(mainActivity);
        xonLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        tv=new TextView(mainActivity);
        tv.setText("  XON ");
        tv.setTextSize(20.0f);
        tv.setTextColor(colorTheme.selectedItemColor);
        xonLayout.addView(tv);

        
        editXon=new VBEditText(mainActivity);
        // this.xonHex and the parameter xon hold the constructor arguments at this point, so
        // either source gives the initial text.
        if(checkedHex) editXon.setText(this.xonHex);
        else editXon.setText(xon);
        editXon.setHint("empty=disabled");
        xonLayout.addView(editXon);
        

        addView(xonLayout);

        
        LinearLayout xoffLayout=new LinearLayout(mainActivity);
        xoffLayout.setOrientation(LinearLayout.HORIZONTAL);
        
        tv=new TextView(mainActivity);
        tv.setText("  XOFF ");
        tv.setTextSize(20.0f);
        tv.setTextColor(colorTheme.selectedItemColor);
        xoffLayout.addView(tv);

        
        editXoff=new VBEditText(mainActivity);
        if(checkedHex) editXoff.setText(this.xoffHex);
        else editXoff.setText(xoff);
        editXoff.setHint("empty=disabled");
        xoffLayout.addView(editXoff);
        
        addView(xoffLayout);
        
        
        // switching mode shows the stored values of that mode
        normalRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                
                // Text typed but not confirmed with OK is replaced here by the stored values of
                // the newly chosen mode.
                if(normalRB.isChecked()){
                    
                    editXon.setText(""+XonXoffSettingsInput.this.xon);
                    editXoff.setText(""+XonXoffSettingsInput.this.xoff);                    
                    
                }else{
                    
                    editXon.setText(""+XonXoffSettingsInput.this.xonHex);
                    editXoff.setText(""+XonXoffSettingsInput.this.xoffHex);
                    
                }
                
            }
            
        });
        
            
        buttonLayout2=new LinearLayout(ct);
        buttonLayout2.setOrientation(HORIZONTAL);
        addView(buttonLayout2);
        
        // A single LayoutParams with weight 1 is shared by both buttons, so they split the row
        // equally.
        LayoutParams buttonWeight=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT);
        buttonWeight.weight=1;

        //--------
        
        Button cancelButton=new VBButton(ct);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutParams(buttonWeight);        
        
        Button okButton=new VBButton(ct);
        okButton.setText("OK");
        okButton.setLayoutParams(buttonWeight);
        
        buttonLayout2.addView(cancelButton);
        buttonLayout2.addView(okButton);

        //--------
        
        
        okButton.setOnClickListener(new View.OnClickListener() {
         
            public void onClick(View v) {
                
               // an empty field disables its character, as its hint says
               if(normalRB.isChecked()){
                   
                   // Example: in HEX mode with fields "11" and "13", xonHex and xoffHex become
                   // those strings, while xon and xoff keep their earlier values.
                   XonXoffSettingsInput.this.xon=""+editXon.getText().toString();
                   XonXoffSettingsInput.this.xoff=""+editXoff.getText().toString();
                   
               }else{
                   
                   XonXoffSettingsInput.this.xonHex=""+editXon.getText().toString();
                   XonXoffSettingsInput.this.xoffHex=""+editXoff.getText().toString();

               }
               
               // The last argument is true when HEX is selected.
               onOk(XonXoffSettingsInput.this.xon, XonXoffSettingsInput.this.xoff,
                       XonXoffSettingsInput.this.xonHex, XonXoffSettingsInput.this.xoffHex, hexRB.isChecked());
                
            }
        });

        
        cancelButton.setOnClickListener(new View.OnClickListener() {
         
            public void onClick(View v) {
                
                // Nothing stored is changed on cancel, so any edits in the fields are discarded.
                onCancel();
                
            }
        });
        
    }

    
    @Override public void paint(Canvas g){}

    
    /**
     * The back key acts exactly like the Cancel button.
     */
    @Override public void backPressed(){
        onCancel();
    }
    
    
    /**
     * Receives both pairs every time, plus mode set to true for HEX.
     */
    public abstract void onOk(String xon, String xoff, String xonHex, String xoffHex, boolean mode);
    public abstract void onCancel();
    

}
