/*
 * Turns touches on a rectangular pad into text commands. Each pointer down, move and up is mapped
 * to an integer point in the configured x and y ranges and sent as an id followed by the two
 * numbers. Press, drag and release each have their own id, and an empty id disables that event.
 * oldX and oldY are set on press and on each sent move, which lets drags skip points that round to
 * the same values. toString and fromString round-trip the ids, label and ranges through
 * VBDataStore.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

public class UiTouchPad extends UiItem
{
	
	/**
	 * Last point sent on press or drag; used to drop repeated drag points.
	 */
	private float oldX;
	private float oldY;
	public String pressId;
	public String dragId;
	public String releaseId;
	public int xMin;
	public int yMin;
	public int xMax;
	public int yMax;
	public String label;
	private View view;
	
	public UiTouchPad(float x, float y, float w, float h)
	{
		setX(x); setY(y);
		setW(w); setH(h);
		init();
	}
	
	public UiTouchPad()
	{
		init();
	}
	
	public String toString()
	{
		VBDataStore ds = new VBDataStore();
		storeParams(ds);
		ds.putString("label", label);
		ds.putString("pressId", pressId);
		ds.putString("dragId", dragId);
		ds.putString("releaseId", releaseId);
		ds.putInt("xMin", xMin);
		ds.putInt("xMax", xMax);
		ds.putInt("yMin", yMin);
		ds.putInt("yMax", yMax);
		return ds.toString();
	}
	
	public static UiTouchPad fromString(String s)
	{
		UiTouchPad tp = new UiTouchPad();
		VBDataStore ds = VBDataStore.fromString(s);
		tp.loadParams(ds);
		tp.label = ds.getString("label", "");
		tp.pressId  = ds.getString("pressId", "");
		tp.dragId   = ds.getString("dragId", "");
		tp.releaseId = ds.getString("releaseId", "");
		tp.xMin = ds.getInt("xMin", 0);
		// Missing range keys fall back to 0..640 and 0..480, the same defaults as init.
		tp.xMax = ds.getInt("xMax", 640);
		tp.yMin = ds.getInt("yMin", 0);
		tp.yMax = ds.getInt("yMax", 480);
		return tp;
	}
	
	private void init()
	{
		isInteractive = true;
		pressId   = "";
		dragId    = "";
		releaseId = "";
		xMin = 0;
		yMin = 0;
		xMax = 640;
		yMax = 480;
		label = "";
		view = new View(VBWin.mainActivity);
		view.setBackgroundResource(R.drawable.touchpad);
	}
	
	public void start()
	{
		
	}
	
	public void stop()
	{
		
	}
	
	public void paint(Canvas canvas)
	{
		int x = (int) (getX() * VBWin.w);
		int y = (int) (getY() * VBWin.h);
		int w = (int) (getW() * VBWin.w);
		int h = (int) (getH() * VBWin.h);
		// The background view is laid out at the item's pixel size, then translated to its
		// position, since geometry is stored as window fractions.
		view.layout(0, 0, w, h);
		canvas.save();
		canvas.translate(x, y);
		view.draw(canvas);
		canvas.restore();
		Ui.paint.setStrokeWidth(0);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setColor(Color.BLACK);
		canvas.drawText(label, x + w / 2, y + h + 5 - Ui.fontAscent, Ui.paint);
	}
	
	public void onPointerDown(float x, float y)
	{
		// map the pointer position to the configured range and clamp it
		float valX = xMin + (x - getX()) * (xMax - xMin) / getW();
		// Pointer and item coordinates share window-fraction units. With x = 0.1, w = 0.5, xMin 0
		// and xMax 640, a pointer at 0.35 gives 0.25 * 640 / 0.5 = 320.
		float valY = yMin + (y - getY()) * (yMax - yMin) / getH();
		// The range may be inverted, for example xMin 100 and xMax 0. The bounds then swap roles,
		// so the value is still clamped to 0..100.
		if(xMax > xMin) {
			if(valX < xMin) valX = xMin;
			if(valX > xMax) valX = xMax;
		} else {
			if(valX > xMin) valX = xMin;
			if(valX < xMax) valX = xMax;
		}
		if(yMax > yMin) {
			if(valY < yMin) valY = yMin;
			if(valY > yMax) valY = yMax;
		} else {
			if(valY > yMin) valY = yMin;
			if(valY < yMax) valY = yMax;
		}
		// Rounding is half away from zero, so 2.5 gives 3 and -2.5 gives -3, where a plain cast
		// would truncate toward zero.
		int ix = (int) (valX > 0 ? (valX + 0.5f) : (valX - 0.5f));
		int iy = (int) (valY > 0 ? (valY + 0.5f) : (valY - 0.5f));
		oldX = ix;
		oldY = iy;
		// The message is the id, a space, x, a space and y; for example, with id p and the point
		// above, "p 320 240".
		if(pressId.length() > 0) send(pressId + " " + ix + " " + iy);
	}
	
	/**
	 * Uses the same mapping and clamping as a press, but a move is sent only when the rounded
	 * point differs from the last one sent.
	 */
	public void onPointerMoved(float x, float y, float startX, float startY)
	{
		float valX = xMin + (x - getX()) * (xMax - xMin) / getW();
		float valY = yMin + (y - getY()) * (yMax - yMin) / getH();
		if(xMax > xMin) {
			if(valX < xMin) valX = xMin;
			if(valX > xMax) valX = xMax;
		} else {
			if(valX > xMin) valX = xMin;
			if(valX < xMax) valX = xMax;
		}
		if(yMax > yMin) {
			if(valY < yMin) valY = yMin;
			if(valY > yMax) valY = yMax;
		} else {
			if(valY > yMin) valY = yMin;
			if(valY < yMax) valY = yMax;
		}
		int ix = (int) (valX > 0 ? (valX + 0.5f) : (valX - 0.5f));
		int iy = (int) (valY > 0 ? (valY + 0.5f) : (valY - 0.5f));
		// oldX always holds an int widened to float, so comparing the cast ix is exact.
		if(((float)ix) == oldX && iy == oldY) return;
		oldX = ix;
		oldY = iy;
		if(dragId.length() > 0) send(dragId + " " + ix + " " + iy);
	}
	
	/**
	 * Release sends the final point even when it equals the last drag point, and it leaves oldX
	 * and oldY unchanged.
	 */
	public void onPointerUp(float x, float y, float startX, float startY)
	{
		float valX = xMin + (x - getX()) * (xMax - xMin) / getW();
		float valY = yMin + (y - getY()) * (yMax - yMin) / getH();
		if(xMax > xMin) {
			if(valX < xMin) valX = xMin;
			if(valX > xMax) valX = xMax;
		} else {
			if(valX > xMin) valX = xMin;
			if(valX < xMax) valX = xMax;
		}
		if(yMax > yMin) {
			if(valY < yMin) valY = yMin;
			if(valY > yMax) valY = yMax;
		} else {
			if(valY > yMin) valY = yMin;
			if(valY < yMax) valY = yMax;
		}
		int ix = (int) (valX > 0 ? (valX + 0.5f) : (valX - 0.5f));
		int iy = (int) (valY > 0 ? (valY + 0.5f) : (valY - 0.5f));
		if(releaseId.length() > 0) send(releaseId + " " + ix + " " + iy);
	}
	
	public String[] getEditOptions()
	{
		return new String[] {
			"set press id", "set drag id", "set release id",
			"set label",
			"set x min", "set x max", "set y min", "set y max"
		};
	}
	
	/**
	 * Each option opens an input dialog preset with the current value. On OK, the field is
	 * replaced and onChanged is called so the change is recorded.
	 */
	public void onEditOptionSelected(String opt)
	{
		if(opt.startsWith("set press id")) new StringInput(opt, null, pressId, "empty = press events disabled") {
			public void onOk(String s)
			{
				pressId = s;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set drag id")) new StringInput(opt, null, dragId, "empty = drag events disabled") {
			public void onOk(String s)
			{
				dragId = s;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set release id")) new StringInput(opt, null, releaseId, "empty = release events disabled") {
			public void onOk(String s)
			{
				releaseId = s;
				onChanged();
			}
		}.show();
		if(opt.equals("set label")) new StringInput(opt, null, label) {
			public void onOk(String s)
			{
				label = s;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set x min")) new IntInput(opt, null, xMin) {
			public void onOk(int value)
			{
				xMin = value;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set x max")) new IntInput(opt, null, xMax) {
			public void onOk(int value)
			{
				xMax = value;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set y min")) new IntInput(opt, null, yMin) {
			public void onOk(int value)
			{
				yMin = value;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set y max")) new IntInput(opt, null, yMax) {
			public void onOk(int value)
			{
				yMax = value;
				onChanged();
			}
		}.show();
	}
	
}
