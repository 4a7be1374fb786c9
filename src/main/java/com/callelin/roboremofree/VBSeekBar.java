/*
 * Progress bar with a thumb Drawable centered on the progress position; setThumb must be called
 * before layout and draw.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class VBSeekBar extends VBProgressBar{

	private Drawable thumb;

	public VBSeekBar(Context context) {
		super(context);
	}
	
	public void setThumb(Drawable thumb){
		this.thumb = thumb;
	}
	
	@Override
	public void layout(int x, int y, int w, int h){
		super.layout(x,y,w,h);
		
		int thumbWidth = thumb.getIntrinsicWidth();
		
		// E.g. x=10, w=101, progress=50, max=100 and a thumb 20 wide: 10 - 10 + 50 + 0.5 = 50.5,
		// so the thumb spans 50 to 70.
		int thumbX0 = (int)(x - thumbWidth / 2.0f + ( (w-1)*progress / (float)max) + 0.5f); // extra 0.5f rounds to nearest on the int cast
		int thumbX1 = thumbX0 + thumbWidth;
		int thumbY0 = y - 2;
		int thumbY1 = thumbY0 + h+5;
		
		thumb.setBounds(thumbX0, thumbY0, thumbX1, thumbY1);
		
	}

	@Override
	public void draw(Canvas c){
		super.draw(c);
		thumb.draw(c);
	}
}
