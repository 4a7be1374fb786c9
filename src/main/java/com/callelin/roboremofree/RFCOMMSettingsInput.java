/*
 * Builds a dialog for choosing how an RFCOMM connection is made: a port mode (manual, fixed(1) or
 * automatic), a UUID mode for automatic (default or first), and an encryption flag. The
 * constructor creates every view and preselects them from the prior values. OK turns the checked
 * buttons back into text labels and hands them to the abstract onOk; Cancel and the back key both
 * go to onCancel. A subclass supplies those two callbacks and decides what to do with the choices.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

public abstract class RFCOMMSettingsInput extends VBWin{



    private LinearLayout buttonLayout2;


    /**
     * Kept as fields because the OK listener reads their checked state after the constructor has
     * returned.
     */
    private VBRadioButton manualRB, fixedRB, automaticRB, defaultRB, firstRB;
    private VBCheckBox encryptedCB;


    @Override
    public void backPressed()
    {
        onCancel();
    }


    /**
     * portPrior and uuidPrior must not be null, because startsWith is called on both; they are
     * matched by prefix, not whole text.
     */
    public RFCOMMSettingsInput(String cmdName, String cmdPrefix, String portPrior, String uuidPrior, boolean useEncryption)
    {
        // One params object is shared by both buttons; weight 1 on each makes Cancel and OK split
        // the row equally.
        final LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonLP.weight = 1;

        TextView textView = new TextView(ct);

        textView.setText(cmdName);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(20);
        textView.setTextColor(colorTheme.titleColor);
        textView.setBackgroundColor(colorTheme.titleBgColor);
        addView(textView);

        addView(new Divider(ct, colorTheme.dividerColor));


        // port selection
        textView = new TextView(VBWin.mainActivity);
        textView.setText("port (channel) selection:");
        textView.setTextSize(20);
        textView.setTextColor(colorTheme.selectedItemColor);
        addView(textView);


        RadioGroup rg = new RadioGroup(VBWin.mainActivity);
        rg.setOrientation(LinearLayout.HORIZONTAL);

        manualRB = new VBRadioButton(VBWin.mainActivity);
        fixedRB = new VBRadioButton(VBWin.mainActivity);
        automaticRB = new VBRadioButton(VBWin.mainActivity);
        manualRB.setText("manual "); fixedRB.setText("fixed(1) "); automaticRB.setText("auto ");
        manualRB.setTextSize(16); fixedRB.setTextSize(16); automaticRB.setTextSize(16);

        // These ids let rg.check pick a button by number below; the UUID group reuses 0 and 1 for
        // its own buttons.
        manualRB.setId(0); fixedRB.setId(1); automaticRB.setId(2);

        rg.addView(manualRB); rg.addView(fixedRB); rg.addView(automaticRB);

        // A prior that matches none of the prefixes leaves no button checked, and OK then reports
        // an empty port string.
        if(portPrior.startsWith("man")) rg.check(0);
        if(portPrior.startsWith("fix")) rg.check(1);
        if(portPrior.startsWith("aut")) rg.check(2);

        addView(rg);


        // in case automatic UUID selection
        textView = new TextView(VBWin.mainActivity);
        textView.setText("UUID (for automatic)");
        textView.setTextSize(20);
        textView.setTextColor(colorTheme.selectedItemColor);
        addView(textView);

        rg = new RadioGroup(VBWin.mainActivity);
        rg.setOrientation(LinearLayout.HORIZONTAL);

        defaultRB = new VBRadioButton(VBWin.mainActivity);
        firstRB = new VBRadioButton(VBWin.mainActivity);
        defaultRB.setText("default "); firstRB.setText("first");
        defaultRB.setId(0); firstRB.setId(1);

        rg.addView(defaultRB); rg.addView(firstRB);

        // As with the port, an unmatched uuidPrior leaves both unchecked and OK reports an empty
        // uuid.
        if(uuidPrior.startsWith("def")) rg.check(0);
        if(uuidPrior.startsWith("fir")) rg.check(1);

        addView(rg);




        // encrypted connection
        encryptedCB = new VBCheckBox(VBWin.mainActivity);
        encryptedCB.setText("encrypted");
        encryptedCB.setChecked(useEncryption);

        addView(encryptedCB);





        buttonLayout2 = new LinearLayout(ct);  buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);

        addView(buttonLayout2);

        VBButton cancelButton;

        cancelButton = new VBButton(ct); cancelButton.setText("Cancel"); cancelButton.setLayoutParams(buttonLP);
        VBButton okButton = new VBButton(ct); okButton.setText("OK"); okButton.setLayoutParams(buttonLP);

        buttonLayout2.addView(cancelButton);
        buttonLayout2.addView(okButton);


        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // send radio selections and encryption selection and return
                String port = "";
                // The labels produced here start with the prefixes tested above ("manual"/"man",
                // "fixed(1)"/"fix", "automatic"/"aut"), so passing a result back in as portPrior
                // restores the same selection.
                if(manualRB.isChecked()) port = "manual";
                if(fixedRB.isChecked()) port = "fixed(1)";
                if(automaticRB.isChecked()) port = "automatic";

                String uuid = "";
                // "default" and "first" likewise begin with "def" and "fir", so the UUID choice
                // round-trips too.
                if(defaultRB.isChecked()) uuid = "default";
                if(firstRB.isChecked()) uuid = "first";

                onOk(port, uuid, encryptedCB.isChecked());

            }
        });




        // Cancel does the same as the back key: the choices are dropped and onCancel is called.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCancel();
            }
        });


    }



    /**
     * Left empty; everything shown is drawn by the child views added in the constructor.
     */
    @Override
    public void paint(Canvas g) {
    }


    /**
     * Receives the port label, the UUID label (each possibly empty) and the encryption checkbox
     * state.
     */
    public abstract void onOk(String port, String uuid, boolean encrypted);
    public abstract void onCancel();




}
