/*
 * Marks a rectangular area that is drawn as a stop tape only while the editor window is active.
 * Its pointer callbacks do nothing, and it offers no edit options. Only the base geometry is
 * stored and loaded through VBDataStore.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

public class UiTouchStopper extends UiItem
{
	
	private View view;
	
	public String toString()
	{
		VBDataStore ds = new VBDataStore();
		storeParams(ds);
		return ds.toString();
	}
	
	public static UiTouchStopper fromString(String s)
	{
		UiTouchStopper ts = new UiTouchStopper();
		VBDataStore ds = VBDataStore.fromString(s);
		ts.loadParams(ds);
		return ts;
	}
	
	public void init()
	{
		view = new View(VBWin.mainActivity);
		view.setBackgroundResource(R.drawable.stoptape);
	}
	
	public UiTouchStopper(float x, float y, float w, float h)
	{
		init();
		setX(x);
		setY(y);
		setW(w);
		setH(h);
	}
	
	public UiTouchStopper()
	{
		init();
	}
	
	public void start()
	{
	}
	
	public void stop()
	{
	}
	
	public void paint(Canvas canvas)
	{
		// only visible while editing
		if(!(MainActivity.win instanceof UiEditor)) return;
		int x = (int) (getX() * VBWin.w);
		int y = (int) (getY() * VBWin.h);
		int w = (int) (getW() * VBWin.w);
		int h = (int) (getH() * VBWin.h);
		canvas.save();
		// When the item is taller than wide, the view is laid out h by w and rotated into place
		// below.
		if(w > h) view.layout(0, 0, w, h);
		else view.layout(0, 0, h, w);
		canvas.translate(x, y);
		// draw the tape rotated when the item is taller than wide
		if(w <= h)
		{
			// Rotating by -90 and shifting by -h maps view point (u, v) to (v, h - u). The h-by-w
			// view therefore exactly fills the w-by-h item rectangle.
			canvas.rotate(-90);
			canvas.translate(-h, 0);
		}
		view.draw(canvas);
		canvas.restore();
	}
	
	public void onPointerDown(float x, float y) { }
	
	public void onPointerMoved(float x, float y, float startX, float startY) { }
	
	public void onPointerUp(float x, float y, float startX, float startY) { }
	
	public String[] getEditOptions() { return new String[] { }; }
	
	public void onEditOptionSelected(String opt) { }
	
}
