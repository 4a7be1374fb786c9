/*
 * Shows a non-interactive, scrolling text log on the panel canvas. It also passes each appended
 * message, prefixed with logPrefix, to doLogToFile. An off-screen EditText holds the text: append
 * adds to it, and paint trims it, lays it out at the item's pixel size and draws it. toString and
 * fromString round-trip the id, label and text size through VBDataStore. While started, a log
 * whose id is VBWinDebu9 is registered as VBWin.debugTextLog, and editing the id updates that
 * registration at once.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.callelin.vbutil.VBDataStore;

public class UiTextLog extends FileLoggableUiItem
{
	
	public String id;
	public String label;
	private EditText et;
	

	public UiTextLog(float x, float y, float w, float h)
	{
		setX(x);
		setY(y);
		setW(w);
		setH(h);
		init();
	}
	
	public UiTextLog()
	{
		init();
	}
	
	public String toString()
	{
		VBDataStore ds = new VBDataStore();
		storeParams(ds);
		ds.putString("label", label);
		ds.putString("id", id);
		// Text size is stored in scaled pixels. getTextSize returns pixels, so dividing by the
		// density and adding 0.5 before truncating rounds the result; for example, 24 px at
		// density 2.0 gives 12.
		ds.putFloat("textSize", (int) (et.getTextSize() / VBWin.scaledPixelDensity + 0.5f));
		return ds.toString();
	}
	
	public static UiTextLog fromString(String s)
	{
		final UiTextLog tl = new UiTextLog();
		VBDataStore ds = VBDataStore.fromString(s);
		tl.loadParams(ds);
		tl.label = ds.getString("label", "");
		tl.id = ds.getString("id", "");
		// The default of 12 matches init, so a store without textSize gives a new log's size.
		tl.et.setTextSize(ds.getFloat("textSize", 12));
		return tl;
	}
	
	protected void init()
	{
		super.init();
		isInteractive = false;
		id = "";
		label = "";
		et = new EditText(VBWin.mainActivity);
		et.setTextSize(12);
		et.setBackgroundResource(R.drawable.textlog2);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		et.setLayoutParams(layout);
		// The filter caps edits at 8192 characters, while paint separately trims the text to the
		// last 4096.
		setMaxLength(et, 8192);
	}
	
	public void onPointerDown(float x, float y)
	{
	}
	
	public void onPointerMoved(float x, float y, float startX, float startY)
	{
	}
	
	public void onPointerUp(float x, float y, float startX, float startY)
	{
	}
	
	/**
	 * With timestamp set, the first character of msg is dropped from the file entry, and also from
	 * the display when the log is still empty. Display errors are swallowed so that file logging
	 * still happens.
	 */
	public void append(String msg, boolean timestamp)
	{
		synchronized(et) {
			if(timestamp)
			{
				if(et != null) try
				{
					if(et.length() == 0) et.append(msg.substring(1));
					else et.append(msg);
				}
				catch(Exception e) {}
				doLogToFile(logPrefix+msg.substring(1));
			}
			else
			{
				if(et != null) try { et.append(msg); } catch(Exception e) {}
				doLogToFile(logPrefix+msg);
			}
		}
	}
	
	public void paint(Canvas canvas)
	{
		// Geometry is stored as fractions of the window, so x = 0.25 on an 800 px wide window
		// gives 200.
		int x = (int) (getX() * VBWin.w);
		int y = (int) (getY() * VBWin.h);
		int w = (int) (getW() * VBWin.w);
		int h = (int) (getH() * VBWin.h);
		canvas.save();
		synchronized(et)
		{
			int etoldWidth = et.getWidth();
			int etoldHeight = et.getHeight();
			Editable ed = et.getText();
			// keep only the last 4096 characters
			int trunc = ed.length() - 4096;
			if(trunc > 0) ed.delete(0, trunc);
			// re-flow the text when the size has changed
			if(etoldWidth != w)
			{
				// The width is compared with the previous paint's layout, so this runs on the
				// first paint and after each resize.
				et.setHorizontallyScrolling(true);
				et.setHorizontallyScrolling(false);
				et.setText("");
				et.append(ed);
			}
			if(etoldHeight != h)
			{
				et.setText("");
				et.append(ed);
			}
			et.layout(0, 0, w, h);
			et.onPreDraw();
			// Subtracting the scroll offset keeps the scrolled-to lines at the item's top edge.
			canvas.translate(x, y - et.getScrollY());
			et.draw(canvas);
		}
		canvas.restore();
		Ui.paint.setColor(Color.BLACK);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setStrokeWidth(0);
		// The label sits at the horizontal midpoint, 5 px below the bottom edge, with the font
		// ascent subtracted to place the baseline.
		canvas.drawText(label, x + w / 2, y + h + 5 - Ui.fontAscent, Ui.paint);
	}
	
	public void start()
	{
		super.start();
		// Only the log with this id becomes the debug log, and stop clears that registration.
		if(id.equals("VBWinDebu9")) VBWin.debugTextLog = this; 
	}
	
	public void stop()
	{
		super.stop();
		if(id.equals("VBWinDebu9")) VBWin.debugTextLog = null;
	}
	
	public String[] getEditOptions()
	{
		return new String[] {
			"set id",
			"set label",
			"set text size",
			"log to file",
		};
	}
	
	public void onEditOptionSelected(String opt)
	{
		final UiTextLog textLog = this;
		if(opt.startsWith("set id")) new StringInput(opt, null, id, "empty = log all") {
			public void onOk(String s)
			{
				id = s;
				// A log that held the debug slot but is given another id gives the slot up.
				if(id.equals("VBWinDebu9")) VBWin.debugTextLog = textLog;
				else if(VBWin.debugTextLog == textLog) VBWin.debugTextLog = null;
				onChanged();
			}
		}.show();
		if(opt.startsWith("set label")) new StringInput(opt, null, label) {
			public void onOk(String s)
			{
				label = s;
				onChanged();
			}
		}.show();
		if(opt.equals("set text size")) new IntInput(opt, null, (int) (et.getTextSize() / VBWin.scaledPixelDensity + 0.5f)) {
			public void onOk(int value)
			{
				et.setTextSize(value);
				onChanged();
			}
		}.show();
		if(opt.equals("log to file")) onEditLogToFile(opt);
	}
	
	/**
	 * If a LengthFilter exists, its slot in the array from getFilters is replaced and the method
	 * returns without calling setFilters. Otherwise the new filter goes at the end of a copy one
	 * slot longer, or is set alone when getFilters returned null.
	 */
	public static void setMaxLength(EditText et, int max)
	{
		InputFilter.LengthFilter newFlt = new InputFilter.LengthFilter(max);
		InputFilter[] curFlts = et.getFilters();
		if(curFlts != null)
		{
			for(int i = 0; i<curFlts.length; i++)
			{
				if(curFlts[i] instanceof InputFilter.LengthFilter)
				{
					curFlts[i] = newFlt;
					return;
				}
			}

			// add if needed
			InputFilter[] newFlts = new InputFilter[curFlts.length+1];
			System.arraycopy(curFlts, 0, newFlts, 0, curFlts.length);
			newFlts[curFlts.length] = newFlt;
			et.setFilters(newFlts);
		} else et.setFilters(new InputFilter[] {newFlt});
	}
	
}
