/*
 * Builds a dialog for editing a slider's label, its decimal count and its text size. The
 * constructor fills three edit fields from the current values. When OK is pressed the listener
 * reads the fields back, falling back to a default or to the current value when a field is empty
 * or won't parse, and passes the results to the abstract onOk. Cancel and the back key both call
 * onCancel. A subclass implements both callbacks.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class SliderLabelInput extends VBWin{

	
	
	private LinearLayout buttonLayout2;



    private VBEditText editLabel;
    private VBEditText editDecimalCount;
    private VBEditText editTextSize;

    private LinearLayout labelLayout, decimalCountLayout, textSizeLayout;




	
	/**
	 * currentDecimalCount of -1 means "use the default"; currentTextSize is final so the OK
	 * listener can fall back to it.
	 */
	public SliderLabelInput(String cmdName, String currentLabel, int currentDecimalCount, final float currentTextSize){
		

		final LinearLayout.LayoutParams buttonLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		buttonLP.weight = 1;

		
		
		TextView tv = new TextView(ct); 
		
		tv.setText(cmdName);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20);
        tv.setTextColor(colorTheme.titleColor);
        tv.setBackgroundColor(colorTheme.titleBgColor);
		addView(tv);
		
		
		
		addView(new Divider(ct, colorTheme.dividerColor));



		// label
		labelLayout = new LinearLayout(ct);
		labelLayout.setOrientation(LinearLayout.HORIZONTAL);

		addView(labelLayout);

		TextView textView = new TextView(ct);
		textView.setTextSize(20); textView.setTextColor(colorTheme.selectedItemColor); textView.setText(" label: ");
		labelLayout.addView(textView);

		editLabel = new VBEditText(ct);
		editLabel.setText(currentLabel);

		labelLayout.addView(editLabel);


		// decimal count
		textView = new TextView(ct);
		textView.setTextSize(20); textView.setTextColor(colorTheme.selectedItemColor); textView.setText(" decimal count: ");

		addView(textView);


		decimalCountLayout = new LinearLayout(ct);
		decimalCountLayout.setOrientation(LinearLayout.HORIZONTAL);

		addView(decimalCountLayout);

        textView = new TextView(ct);
		textView.setTextSize(20); textView.setTextColor(colorTheme.selectedItemColor); textView.setText(" ");
		decimalCountLayout.addView(textView);

		editDecimalCount = new VBEditText(ct);
		// -1 is shown as an empty field so the "empty=default" hint appears instead of the number.
		if(currentDecimalCount==-1)
			editDecimalCount.setText("");
		else
			editDecimalCount.setText("" + currentDecimalCount);
		editDecimalCount.setHint("empty=default");

		decimalCountLayout.addView(editDecimalCount);





        // text size
        textSizeLayout = new LinearLayout(ct);
        textSizeLayout.setOrientation(LinearLayout.HORIZONTAL);

        addView(textSizeLayout);

        textView = new TextView(ct);
        textView.setTextSize(20); textView.setTextColor(colorTheme.selectedItemColor); textView.setText(" text size: ");
        textSizeLayout.addView(textView);

        editTextSize = new VBEditText(ct);
        // Float concatenation shows whole sizes with a fraction, e.g. 18 becomes "18.0".
        editTextSize.setText("" + currentTextSize);

        textSizeLayout.addView(editTextSize);








		addView(new Divider(ct, colorTheme.dividerColor));
		

		
		buttonLayout2 = new LinearLayout(ct);  buttonLayout2.setOrientation(LinearLayout.HORIZONTAL);
		
		addView(buttonLayout2);


	


        VBButton cancelButton = new VBButton(ct); cancelButton.setText("Cancel");  cancelButton.setLayoutParams(buttonLP);
		VBButton okButton = new VBButton(ct); okButton.setText("OK");   okButton.setLayoutParams(buttonLP);
		
		buttonLayout2.addView(cancelButton);
		buttonLayout2.addView(okButton);
		
		


		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {


				String newLabel = "";

				// An empty label field yields an empty newLabel rather than keeping currentLabel.
				if(editLabel.length()>0) {
                    String sLabel = editLabel.getText().toString();
                    newLabel = sLabel;
                }


                // check decimal count
				int newDecimalCount = -1;

				// An empty field keeps -1, the default marker. Text that won't parse as an int,
				// e.g. "2.5" or "abc", is also caught and keeps -1. A negative entry such as "-3"
				// parses and is passed on as -3.
				if(editDecimalCount.length()>0){
					String sDecimalCount=editDecimalCount.getText().toString();
					try{
						newDecimalCount = Integer.parseInt(sDecimalCount);

					} catch(Exception e){

					}

				}








                // Unlike the decimal count, text size falls back to the current size: "abc" keeps
                // currentTextSize, while "18" gives 18.0.
                float newTextSize = currentTextSize;

                if(editTextSize.length()>0){
                    String sTextSize=editTextSize.getText().toString();
                    try{
                        newTextSize = Float.parseFloat(sTextSize);

                    } catch(Exception e){

                    }
                }




                // Called with the parsed values whether or not anything was changed.
                onOk(newLabel, newDecimalCount, newTextSize);


			}
		});



		// Cancel drops all edits and behaves the same as the back key.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                onCancel();
			}
		});

		
	}

	
	/**
	 * The back key counts as Cancel, so no values are applied.
	 */
	@Override
	public void backPressed()
	{
		onCancel();
	}

	
	/**
	 * Left empty; the child views added in the constructor draw the dialog.
	 */
	@Override
	public void paint(Canvas g) {
	}







    /**
     * newDecimalCount is -1 when the default should be used; newTextSize is never left empty and
     * is at least the previous size value.
     */
    public abstract void onOk(String newLabel, int newDecimalCount, float newTextSize);

    public abstract void onCancel();


	
}
