/*
 * A view that draws one bitmap scaled to its own size and centred. The scaled copy is cached and
 * rebuilt during drawing when its size differs from the view's. setBitmap replaces the source,
 * drops the cache and schedules a redraw.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class VBImageView extends View {
	private Paint paint=new Paint();
	
	private Bitmap bitmap;
	private boolean keepRatio, filter;
	
	private Bitmap scaledBitmap;
	
	
	public VBImageView(Context context) {
		super(context);

		paintFill(true);
		paint.setColor(Color.BLACK);

		setWillNotDraw(false);
	}
	

	/**
	 * postInvalidate can be called from any thread, and it leads to onDraw rebuilding the scaled
	 * copy.
	 */
	public void setBitmap(Bitmap bitmap, boolean keepRatio, boolean filter) {
		this.bitmap=bitmap;
		this.keepRatio=keepRatio;
		this.filter=filter;
		this.scaledBitmap=null;
		postInvalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		int width=getWidth();
		int height=getHeight();
		
		int w=0, h=0;
		if(scaledBitmap!=null) {
			w=scaledBitmap.getWidth();
			h=scaledBitmap.getHeight();
		}
		
		// rescale only when the view size changed
		if(w!=width || h!=height) {
			if(bitmap!=null) {
				scaledBitmap=MainActivity.scaleImage(bitmap, width, height, keepRatio, filter);
			}
		}
		
		if(scaledBitmap!=null)
			canvas.drawBitmap(scaledBitmap, (width-scaledBitmap.getWidth())/2, (height-scaledBitmap.getHeight())/2, null);
	}
	
	
	private void paintFill(boolean fill) {
		if(fill)
			paint.setStyle(Paint.Style.FILL);
		else
			paint.setStyle(Paint.Style.STROKE);
	}
}
