/*
 * Plots a stream of numeric text as a green line on a black bitmap inside a non-interactive layout
 * item. Each value reaching exe is parsed, clamped between minVal and maxVal, logged, and mapped
 * to -1..+1. In scrolling mode the value is appended to a CircularBuffer; in oscilloscope mode it
 * is written straight into that buffer's data array, and a new sweep starts only on the configured
 * trigger edge. paint copies windowSampleCount samples into windowData, which drawPlot scales to
 * pixel rows and joins with drawLine, then writes the latest value as a label below. Settings
 * round-trip through toString and fromString, and edit options change them through dialogs that
 * end in onChanged.
 */
package com.callelin.roboremofree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

public class UiPlot extends FileLoggableUiItem {
	
	/**
	 * Turns label, decimalCount and a value into the text drawn under the plot; fromString and the
	 * label dialog keep it in step with label and decimalCount.
	 */
	private UiSliderLabel uiSliderLabel;
	
	public String id;
	public String label;
	public char displayMode;
	public float minVal;
	public float maxVal;
	public int windowSampleCount; // oscilloscope window sample count / scrolling plot displayed sample count
	public float triggerLevel;
	public char triggerEdge;     // o : no trigger, b: trigger on both edges, r: trigger on rising edge, f: trigger on falling edge
	public boolean dontRepaint = false;
	/**
	 * -1 on a fresh item; only handed on to uiSliderLabel.overWriteDecimalCount.
	 */
	private int decimalCount;
	
	private int lineWidth;
	private float textSize;

	private CircularBuffer buf;
	
	/**
	 * Draws the plot frame drawable behind the pixel area, at the item's full size.
	 */
	private View bgView;
	/**
	 * Reused on each paint and replaced only when the inner size changes; argb holds its w*h
	 * pixels row by row, at index x + y*w.
	 */
	private Bitmap bmp;
	private int[] argb;
	
	/**
	 * Scratch array of windowSampleCount samples; drawPlot overwrites it with pixel rows, so paint
	 * refills it from buf before every draw.
	 */
	private float[] windowData;
	/**
	 * Array from buf.getData(), written directly in oscilloscope mode; bufDataIndex is the next
	 * slot and returns to 0 after windowSampleCount writes, which is when a new trigger is looked
	 * for.
	 */
	private float[] bufData;
	private int bufDataIndex;
	private float oldVal; // for triggering
	
	public UiPlot() {
		init();
	}
	
	public UiPlot(float x, float y, float w, float h) {
		this.setX(x);
		this.setY(y);
		this.setW(w);
		this.setH(h);
		init();
	}
	
	@Override
	public String toString() {
		// Base position and size go in first through storeParams, then the plot settings; char
		// fields are stored as ints, and windowSampleCount goes under the key "length", which
		// fromString reads back.
		VBDataStore d = new VBDataStore();
		this.storeParams(d);
		
		d.putString("id",              id);
		d.putString("label",           label);
		d.putInt(   "displayMode",     displayMode);
		d.putFloat( "minVal",          minVal);
		d.putFloat( "maxVal",          maxVal);
		d.putInt(   "length",          windowSampleCount);
		d.putFloat( "triggerLevel",    triggerLevel);
		d.putInt(   "triggerEdge",     triggerEdge);
		d.putBoolean("dontRepaint",    dontRepaint);
		d.putInt(   "decimalCount",    decimalCount);
		d.putInt(   "lineWidth",       lineWidth);
		d.putFloat( "textSize",        textSize);
		
		return d.toString();
	}
	
	/**
	 * Starts from a fully initialised item, so every key missing from the string keeps the default
	 * set by init().
	 */
	public static UiPlot fromString(String s) {
		UiPlot c = new UiPlot();
		VBDataStore d = VBDataStore.fromString(s);
		c.loadParams(d);
		
		c.id           = d.getString("id",           "");
		c.label        = d.getString("label",        "");
		c.uiSliderLabel.setLabel(c.label);
		c.displayMode  = (char) d.getInt("displayMode",  's');
		c.minVal       = d.getFloat("minVal",           c.minVal);
		c.maxVal       = d.getFloat("maxVal",           c.maxVal);
		c.windowSampleCount = d.getInt("length",        c.windowSampleCount);
		// A stored length is clamped into 0..buf.getLen(), and windowData is reallocated to match,
		// so paint never asks the buffer for more samples than it holds.
		if (c.windowSampleCount > c.buf.getLen()) {
			c.windowSampleCount = c.buf.getLen();
		}
		if (c.windowSampleCount < 0) {
			c.windowSampleCount = 0;
		}
		c.windowData   = new float[c.windowSampleCount];
		c.triggerLevel = d.getFloat("triggerLevel",     0.0f);
		c.triggerEdge  = (char) d.getInt("triggerEdge", 'o');
		c.dontRepaint  = d.getBoolean("dontRepaint",    false);
		c.decimalCount = d.getInt("decimalCount",       -1);
		c.uiSliderLabel.overWriteDecimalCount(c.decimalCount);
		c.lineWidth    = d.getInt("lineWidth",          1);
		c.textSize     = d.getFloat("textSize",         Ui.getDefaultTextSize());
		
		return c;
	}
	
	/**
	 * Both constructors call this; it needs VBWin.mainActivity to exist already, because the
	 * background View is built from it.
	 */
	protected void init() {
		super.init();
		isInteractive = false;
		
		id = "";
		label = "";
		uiSliderLabel = new UiSliderLabel(label);
		
		decimalCount = -1;
		
		lineWidth = 1;
		textSize = Ui.getDefaultTextSize();
		
		displayMode = 's'; // scrolling
		triggerLevel = 0.0f;
		triggerEdge = 'o';
		
		minVal = 0.0f;
		maxVal = 255.0f;
		windowSampleCount = 256;
		windowData = new float[windowSampleCount];
		
		bgView = new View(VBWin.mainActivity);
		bgView.setBackgroundResource(R.drawable.plot);
		buf = new CircularBuffer(10000);
		bufData = buf.getData();
		bufDataIndex = 0;
	}
	
	public void paint(Canvas cv) {
		int x = (int)(getX() * VBWin.w);
		int y = (int)(getY() * VBWin.h);
		int w = (int)(getW() * VBWin.w);
		int h = (int)(getH() * VBWin.h);
		
		bgView.layout(0, 0, w, h);
		cv.save();
		cv.translate(x, y);
		bgView.draw(cv);
		cv.restore();
		
		// The frame takes 2 pixels on each side. For example, a 200x100 item leaves a 196x96
		// bitmap, and an item 4 pixels or less in either direction gets only the frame.
		x += 2;
		y += 2;
		w -= 4;
		h -= 4;
		
		if (w <= 0) return;
		if (h <= 0) return;
		if (bmp == null) {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			argb = new int[w * h];
		}
		if (bmp.getWidth() != w || bmp.getHeight() != h) {
			bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			argb = new int[w * h];
		}
		
		// Cleared to opaque black on every frame, because drawPlot sets only the line's pixels.
		for (int i=0; i<argb.length; i++) {
			argb[i] = 0xff000000; // black
		}
		
		// draw buffered data
		if (this.displayMode == 's') { // scrolling
			// Scrolling shows the newest windowSampleCount samples; oscilloscope reads from the
			// start of the buffer, where exe writes each sweep.
			buf.getLastSamples(windowSampleCount, windowData);
		}
		else if (this.displayMode == 'o') { // oscilloscope
			buf.getSamples(windowSampleCount, windowData);
		}
		
		drawPlot(argb, windowData, w, h, 0xff00ff00, lineWidth);
		
		bmp.setPixels(argb, 0, w, 0, 0, w, h);
		cv.drawBitmap(bmp, x, y, null);
		
		// Ui.paint is shared, so its style and text size are set here and the text size is reset
		// afterwards.
		Ui.paint.setStrokeWidth(0.0f);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setColor(Color.BLACK);
		
		Ui.setTextSize(textSize);
		// buf.lastSample is on the -1..+1 plot scale and is mapped back into minVal..maxVal for
		// the label.
		cv.drawText(
				uiSliderLabel.getLabel(
						map(buf.lastSample, -1.0f, +1.0f, minVal, maxVal)
						),
				x + w/2, y + h + 5 - Ui.fontAscent,
				Ui.paint);
		Ui.setDefaultTextSize();
		
	}
	
	@Override
	public String[] getEditOptions() {
		String[] eo = {
				"set id" , 
				"set label", 
				"set min", 
				"set max",
				"set length",
				"set display mode",
				"set trigger",
				dontRepaint ? "repaint" : "don't repaint",
				"log to file", 
				"set line width"
				};
		return eo;
	}
	
	@Override
	public void onEditOptionSelected(String option) {
		
		// Each dialog's onOk writes the field and calls onChanged; the label and trigger dialogs
		// also reopen prevWin on both OK and cancel.
		if (option.startsWith("set id")) {
			new StringInput(option, null, id) {
				public void onOk(String str) {
					id = str;
					onChanged();
				}
			}.show();
		}
		
		if (option.startsWith("set label")) {
			new SliderLabelInput("set label", label, decimalCount, textSize) {
				
				public void onOk(String str, int decimalCount, float textSize) {
					label = str;
					UiPlot.this.decimalCount = decimalCount;
					UiPlot.this.textSize     = textSize;
					
					uiSliderLabel.setLabel(label);
					uiSliderLabel.overWriteDecimalCount(UiPlot.this.decimalCount);
					onChanged();
					prevWin.show();
				}
				
				public void onCancel() {
					prevWin.show();
				}
				
			}.show();
		}
		
		if (option.startsWith("set min")) {
			new FloatInput(option, null, minVal) {
				public void onOk(float val) {
					minVal = val;
					onChanged();
				}
			}.show();
		}
		
		if (option.startsWith("set max")) {
			new FloatInput(option, null, maxVal) {
				public void onOk(float val) {
					maxVal = val;
					onChanged();
				}
			}.show();
		}
		
		if (option.startsWith("set length")) {
			new IntInput(option, null, windowSampleCount) {
				public void onOk(int val) {
					// Kept between 0 and the buffer length, as when a layout is loaded.
					if (val > buf.getLen()) {
						val = buf.getLen();
					}
					if (val < 0) {
						val = 0;
					}
					windowSampleCount = val;
					windowData = new float[windowSampleCount];
					onChanged();
				}
			}.show();
		}
		
		if (option.startsWith("set display mode")) {
			final String[] displayModes = { "scrolling", "oscilloscope" };
			// Preselects the entry whose first letter matches displayMode ('s' or 'o'); the first
			// letter of the chosen entry becomes the new mode.
			int selected = 0;
			for (int i=0; i<displayModes.length; i++) {
				if (this.displayMode == displayModes[i].charAt(0)) {
					selected = i;
				}
			}
			new ChooserInput("set display mode", null, displayModes, selected) {
				
				public void onOk(String value, int pos) {
					UiPlot.this.displayMode = displayModes[pos].charAt(0);
					onChanged();
				}
				
			}.show();
		}
		
		if (option.equals("set trigger")) {
			// b means a rising-edge check and f a falling one; mode 'b' ticks both boxes, and
			// unticking both stores 'o', which free-runs.
			boolean b = (triggerEdge == 'r');
			boolean f = (triggerEdge == 'f');
			if (triggerEdge == 'b') {
				b = true;
				f = true;
			}
			
			new TriggerSettingsInput(option, null, triggerLevel, b ,f) {
				
				public void onOk(float triggerLevel, boolean b, boolean f) {
					UiPlot.this.triggerLevel = triggerLevel;

					if (b && f) {
						UiPlot.this.triggerEdge = 'b';
					}
					else if (b) {
						UiPlot.this.triggerEdge = 'r';
					}
					else if (f) {
						UiPlot.this.triggerEdge = 'f';
					}
					else {
						UiPlot.this.triggerEdge = 'o';
					}
					
					onChanged();
					prevWin.show();
				}
				
				public void onCancel() {
					prevWin.show();
				}
				
			}.show();
		}
		
		// The toggle option reads "repaint" or "don't repaint" depending on dontRepaint, so at
		// most one of these two branches matches.
		if (option.startsWith("repaint")) {
			this.dontRepaint = false;
			this.onChanged();
		}
		
		if (option.startsWith("don't repaint")) {
			this.dontRepaint = true;
			this.onChanged();
		}
		
		if (option.equals("log to file")) {
			onEditLogToFile(option);
		}
		
		if (option.startsWith("set line width")) {
			new IntInput(option, null, lineWidth) {
				public void onOk(int lineWidth) {
					UiPlot.this.lineWidth = lineWidth;
					onChanged();
				}
			}.show();
		}
	}
	
	/**
	 * isInteractive is false and these overrides ignore touches, so the plot can't be dragged or
	 * tapped.
	 */
	public void onPointerDown(float x, float y) {
		// disable functionality here
	}
	
	public void onPointerMoved(float x, float y, float sx, float sy) {
		// disable functionality here
	}
	
	public void onPointerUp(float x, float y, float sx, float sy) {
		// disable functionality here
	}
	
	public void exe(String s) {
		
		if (s == null) return;
		
		float v = 0.0f; // raw
		float vf = 0.0f; // filtered
		
		try {
			// Text that isn't a number is reported to stderr and dropped without touching the
			// buffer or the log.
			v = Float.parseFloat(s);
		} catch (NumberFormatException e) {
			e.printStackTrace(System.err);
			return;
		}
		
		// Clamps for either orientation. With minVal 10 and maxVal 0, 15 becomes 10 and -3 becomes
		// 0; mapping still sends minVal to -1, so such a plot is drawn upside down.
		if (this.minVal < this.maxVal) {
			vf = v;
			if (v < minVal) vf = minVal;
			if (v > maxVal) vf = maxVal;
		}
		else {
			vf = v;
			if (v > minVal) vf = minVal;
			if (v < maxVal) vf = maxVal;
		}
		doLogToFile(logPrefix + vf); // will add 'logPrefix' as a prefix to every line of logged data
		
		if (displayMode == 's') { // scrolling
			// For example, with range 0..255, 127.5 maps to 0.0 and 255 maps to +1.0.
			float r = map(vf, this.minVal, this.maxVal, -1.0f, +1.0f);
			
			try {
				buf.add(r);
			} catch (Exception e) {
				VBWin.mainActivity.showError("plot error", e.toString());
			}
		}
		else if (displayMode == 'o') { // oscilloscope
			boolean triggered = false;
			
			// Edges are found by comparing oldVal with the clamped value, so oldVal is updated
			// even when no trigger fires. Once a sweep starts, samples are stored unchecked until
			// bufDataIndex wraps.
			if (triggerEdge != 'o' && bufDataIndex == 0) { // bufDataIndex == 0 : check only on trigger event that is _not_ already filling the buffer
				if (triggerEdge == 'b') { // both edges
					// The tests are inclusive. At level 100, going from 90 to 100 or from 100 to
					// 110 fires a rising trigger. Staying at 100 fires only in both-edges mode,
					// where 100 to 100 passes the first test.
					if      (oldVal <= triggerLevel && vf >= triggerLevel) { triggered = true; }
					else if (oldVal >= triggerLevel && vf <= triggerLevel) { triggered = true; }
				}
				else if (triggerEdge == 'r') { // rising edge
					if      (oldVal < triggerLevel && vf >= triggerLevel) { triggered = true; }
					else if (oldVal <= triggerLevel && vf > triggerLevel) { triggered = true; }
				}
				else if (triggerEdge == 'f') { // falling edge
					if      (oldVal > triggerLevel && vf <= triggerLevel) { triggered = true; }
					else if (oldVal >= triggerLevel && vf < triggerLevel) { triggered = true; }
				}
				
				oldVal = vf;
				if (!triggered) {
					return;
				}
			}
			oldVal = vf;
			float r = map(vf, this.minVal, this.maxVal, -1.0f, +1.0f);
			bufData[bufDataIndex] = r;
			bufDataIndex++;
			if (bufDataIndex >= windowSampleCount) {
				bufDataIndex = 0;
			}
		}
	}
	
	// Bresenham line; wider lines are drawn as pixel runs across the major axis, clamped to the bitmap
	private static void drawLine(int[] argb, int w, int x0, int y0, int x1, int y1, int c, int lineWidth) {
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		// For width n the run spans js..je around the centre line: width 3 covers -1..+1 and width
		// 4 covers -2..+1, so the run is always n pixels.
		int je = (lineWidth - 1) / 2;
		int js = -lineWidth / 2;
		// The row count is recovered from the array and used to clamp thick runs vertically.
		// Single-width pixels and the major-axis position are not clamped, so both endpoints have
		// to lie inside the bitmap.
		int h = argb.length / w;
		
		int sx;
		int sy = -1;
		if (x0 > x1) {
			sx = -1;
		}
		else {
			sx = 1;
		}
		if (y0 <= y1) {
			sy = 1;
		}
		
		// x-major lines step x on every pixel and step y when the error term is non-negative; the
		// else branch swaps the roles for steep lines.
		if (dx >= dy) {
			int dy2 = dy * 2;
			// err starts at 2dy-dx. With dx=4 and dy=2 it is 0, so the second pixel already steps
			// in y, and the line ends exactly at y0+2.
			int err = dy2 - dx;
			for (int i = 0; i <= dx; i++) {
				if (lineWidth == 1) {
					argb[x0 + y0*w] = c;
				}
				else {
					for (int j = js; j <= je; j++) {
						int y = y0 + j;
						if (y < 0) y = 0;
						if (y >= h) y = h - 1;
						argb[y*w + x0] = c;
					}
				}
				if (err < 0) {
					err += dy2;
					x0 += sx;
				}
				else {
					err += dy2 - dx * 2;
					x0 += sx;
					y0 += sy;
				}
			}
		}
		else {
			int dx2 = dx * 2;
			int err = dx2 - dy;
			for (int i = 0; i <= dy; i++) {
				if (lineWidth == 1) {
					argb[y0*w + x0] = c;
				}
				else {
					for (int j = js; j <= je; j++) {
						int x = x0 + j;
						if (x < 0) x = 0;
						if (x >= w) x = w - 1;
						argb[x + y0*w] = c;
					}
				}
				if (err < 0) {
					err += dx2;
				}
				else {
					err += dx2 - dy * 2;
					x0 += sx;
				}
				y0 += sy;
			}
		}
	}
	
	private static void drawPlot(int[] argb, float[] v, int w, int h, int c, int lineWidth) {
		
		for (int i=0; i<v.length; i++) {
			// Values are clamped to -1..+1 and turned into rows in place. With h=100, -(h-1)/2 is
			// the integer -49 and h/2 is 50, so +1 lands on row 1, 0 on row 50 and -1 on row 99.
			if (v[i] >  1.0f) { v[i] =  1.0f; }
			if (v[i] < -1.0f) { v[i] = -1.0f; }
			v[i] *= - (h-1) / 2;
			v[i] += h/2;
		}
		
		// Samples are spread evenly over w-1 pixels, and px starts at 0.5 so truncation rounds.
		// For example, w=101 with 256 samples gives a step of about 0.39 px.
		float pxs = ((float)(w-1))/((float)(v.length-1));
		float px = 0.5f;
		
		int lastX = 0;
		int lastY = 0;
		for (int i=0; i<v.length; i++) {
			int x = (int)(px);
			int y = (int)(v[i]);
			// The first sample draws a one-point line onto itself; each later sample is joined to
			// the previous point.
			if (i == 0) {
				lastX = x;
				lastY = y;
			}
			drawLine(argb, w, lastX, lastY, x, y, c, lineWidth);
			px += pxs;
			lastX = x;
			lastY = y;
		}
		
	}
	
	/**
	 * Linear rescale between ranges; for example, map(0, -1, 1, 0, 255) gives 127.5.
	 */
	private float map(float val, float fromMin, float fromMax, float toMin, float toMax) {
		return ( (val - fromMin) * (toMax-toMin) ) / (fromMax-fromMin) + toMin;
	}
}
