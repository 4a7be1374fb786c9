/*
 * Renders a list of instruction sections, each made of a title, its steps and a blank spacer line,
 * on one screen. It closes through the subclass's onOk on a tap or the back key.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.vbutil.UserInstructions;

public abstract class InstructionsView extends VBTextDisplay
{
	private LinearLayout llInstructions;
	private TextView tvTitle;

	
	public InstructionsView(Context context, UserInstructions[] instructions)
	{
		super("");
		
		// Clears any child views the superclass constructor added, so that only the inflated
		// instructions layout remains.
		removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.instructions, this);
		
		tvTitle = findViewById(R.id.tv_title);
		llInstructions = findViewById(R.id.ll_instructions);
		
		tvTitle.setVisibility(View.GONE);
		
		for(int i=0;i<instructions.length;i++)
		{
			String title=instructions[i].getTitle();
			String[] steps=instructions[i].getSteps();
			
			TextView tvt=(TextView)inflater.inflate(R.layout.instruction_title, null);
			// Text containing a link is parsed as HTML and given a link movement method so the
			// link can be tapped; other text is shown literally.
			if( title.contains("<a href=") )
			{
				tvt.setText( Html.fromHtml(title) );
				tvt.setClickable(true);
				tvt.setMovementMethod(LinkMovementMethod.getInstance());
			}
			else
				tvt.setText(title);
			llInstructions.addView(tvt);
			
			for(int j=0;j<steps.length;j++)
			{
				TextView tv=(TextView)inflater.inflate(R.layout.instruction_step, null);
				String instruction=steps[j];
				
				if( instruction.contains("<a href=") )
				{
					tv.setText( Html.fromHtml(instruction) );
					tv.setClickable(true);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					
				}
				else tv.setText( instruction );
				
				llInstructions.addView(tv);
			}
			
			// A title-styled view holding one space separates the sections.
			TextView tvEmpty=(TextView)inflater.inflate(R.layout.instruction_title, null);
			tvEmpty.setText(" ");
			llInstructions.addView(tvEmpty);
		}
	}
	
	
	public abstract void onOk();
	
	
	public void paint(Canvas g){}
	/**
	 * Any released touch dismisses the view, the same as the back key.
	 */
	public void pointerReleased(int x, int y)
	{
		onOk();
	}
	public void onDraw(Canvas c)
	{
		super.onDraw(c);
	}
	public void backPressed()
    {
        onOk();
    }
}
