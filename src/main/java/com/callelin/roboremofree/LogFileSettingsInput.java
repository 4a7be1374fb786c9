/*
 * Builds a window for a UI item's log-to-file settings. It shows the chosen file's readable path,
 * Browse and Clear File buttons, an editable prefix, a log-enabled checkbox, and Cancel and OK
 * buttons. The selected file lives in logFile, which Browse can replace through the app's file
 * chooser. OK hands that file, the prefix text as typed and the checkbox state to the subclass's
 * onOk; Cancel and the back key call onCancel. Clear File empties the current file after a
 * confirmation dialog.
 */
package com.callelin.roboremofree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.vbfile.OnFileOpenedListener;
import com.callelin.vbfile.UniFile;

import java.io.IOException;

public abstract class LogFileSettingsInput extends VBWin
{
	private UniFile logFile;
	private TextView tvReadablePath;
    private VBEditText editPrefix;
    private VBCheckBox logEnabledCB;
    private LinearLayout prefixLayout;
    private LinearLayout buttonLayout1;
    private LinearLayout buttonLayout2;


    public LogFileSettingsInput(String s, UniFile startFile, String startPrefix, boolean startLogState)
    {
    	logFile=startFile;

        TextView titleText=new TextView(ct);
		titleText.setText(s);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextSize(20f);
		titleText.setTextColor(colorTheme.titleColor);
		titleText.setBackgroundColor(colorTheme.titleBgColor);
		addView(titleText);

    	Divider div=new Divider(ct, colorTheme.dividerColor);
    	addView(div);

    	tvReadablePath=new TextView(ct);
		tvReadablePath.setText(startFile.getReadablePath());
		tvReadablePath.setTextSize(20f);
		tvReadablePath.setTextColor(colorTheme.selectedItemColor);
		tvReadablePath.setBackgroundColor(colorTheme.itemBgColor);
		addView(tvReadablePath);

        buttonLayout1 = new LinearLayout(ct);
		buttonLayout1.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttonLayout1);
		
    	// The shared layout parameters fill the row, and weight 1 splits each button row into
    	// equal halves.
    	LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-1);
    	lp.weight=1;
        VBButton browseButton = new VBButton(ct);
        browseButton.setText("Browse");
        browseButton.setLayoutParams(lp);
        
        VBButton clearFileButton = new VBButton(ct);
        clearFileButton.setText("Clear File");
        clearFileButton.setLayoutParams(lp);
        
        buttonLayout1.addView(browseButton);
        buttonLayout1.addView(clearFileButton);
		
    	prefixLayout=new LinearLayout(ct);
		prefixLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(prefixLayout);
    	
    	TextView tvChainName=new TextView(ct);
		tvChainName.setTextSize(20f);
		tvChainName.setTextColor(colorTheme.selectedItemColor);
    	tvChainName.setText(" prefix: ");
    	prefixLayout.addView(tvChainName);
    	
    	editPrefix=new VBEditText(ct);
    	editPrefix.setText(startPrefix);
    	prefixLayout.addView(editPrefix);
    	
    	
        logEnabledCB=new VBCheckBox(ct);
        logEnabledCB.setText("  log enabled");
        logEnabledCB.setTextSize(20f);
        logEnabledCB.setChecked(startLogState);
        addView(logEnabledCB);
    	
    	div=new Divider(ct, colorTheme.dividerColor);
    	addView(div);
    	
    	buttonLayout2 = new LinearLayout(ct);
		buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
		addView(buttonLayout2);

        VBButton cancelButton = new VBButton(ct);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutParams(lp);
        
        VBButton okButton = new VBButton(ct);
        okButton.setText("OK");
        okButton.setLayoutParams(lp);
        
        buttonLayout2.addView(cancelButton);
        buttonLayout2.addView(okButton);
        
        
        //handlers
       
        okButton.setOnClickListener(
    		new View.OnClickListener() { public void onClick(View v){
    	    	// The prefix is passed unconverted, so any escape handling is left to the
    	    	// receiver.
    	    	onOk(		logFile,
    						editPrefix.getText().toString(),
    						logEnabledCB.isChecked()
    			);
    		}}
        );
        
        cancelButton.setOnClickListener(
    		 new View.OnClickListener() { public void onClick(View v){
    			 onCancel();
    		 }}
        );
        
        // Kept so the file chooser callbacks can show this window again after the chooser closes.
        final LogFileSettingsInput me=this;
        
        browseButton.setOnClickListener(
                 new View.OnClickListener() { public void onClick(View v){

					 String fileChooserTitle=VBWin.mainActivity.getResources().getString(R.string.select_file);

					 OnFileOpenedListener ofol = new OnFileOpenedListener()
					 {
						 public void onFileOpened(UniFile uf)
						 {
							 // Picking a file replaces the one that OK will report and ticks the
							 // checkbox, so choosing a file enables logging unless the user
							 // unticks it.
							 logFile=uf;
							 tvReadablePath.setText(uf.getReadablePath());
							 logEnabledCB.setChecked(true);
							 me.show();
						 }

						 // The window is shown again whether or not an error is given; a null
						 // error shows no message.
						 public void onFileNotOpened(String error)
						 {
							 me.show();
							 if (error != null) VBWin.mainActivity.showError(fileChooserTitle, "Error: " + error);
						 }
					 };

					 // The current file's name is passed to the chooser together with the
					 // callbacks above.
					 VBWin.mainActivity.tryOpenFile(fileChooserTitle, "ui_item_log_file", logFile.getName(), null, ofol, true, false);

				 }}
        );
        
        clearFileButton.setOnClickListener(
        		 new View.OnClickListener() { public void onClick(View v){
        			 // The file held in logFile at click time is cleared, even if OK has not been
        			 // pressed yet.
        			 onClearFile(logFile);
        		 }}
          );
    }
    
    
    /**
     * Asks for confirmation, naming the file. Only Yes truncates it through FileLog.doClearFile,
     * and an IOException is printed rather than shown to the user.
     */
    private void onClearFile(final UniFile file)
	{
    	AlertDialog.Builder ab = new AlertDialog.Builder(VBWin.mainActivity);
		ab.setTitle("Clear File");
		ab.setMessage("Data from \""+file.getName()+"\" will be lost. Are you sure?");
		ab.setPositiveButton("Yes",
			new DialogInterface.OnClickListener(){ public void onClick(DialogInterface dialog, int which) {
							try{FileLog.doClearFile(file);}
							catch(IOException e){ e.printStackTrace(System.err); }
							LogFileSettingsInput.this.repaint();
							
						}
			}
		);
		ab.setNegativeButton("No", null);
		AlertDialog d=ab.create();
		d.show();
		MainActivity.registerDialog(d);
    }
    

	public abstract void onOk(UniFile file, String prefix, boolean logEnabled);
	
	public abstract void onCancel();

	
	/**
	 * The back key counts as Cancel, so settings changed in the window are not passed on.
	 */
	public void backPressed()
	{
		onCancel();
	}
	
	public void paint(Canvas g){}
}
