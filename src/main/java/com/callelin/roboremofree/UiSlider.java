/*
 * A touch slider item that holds either an integer value between minVal and maxVal or a float
 * value between minValF and maxValF, snapped to a fixed number of steps. Pointer events map the
 * touch position to a value, and the value is sent under the slider's id either on every change or
 * on release, depending on sendMode. Auto return then resets the value and sends it again. paint
 * draws an off-screen seek bar, scaled or rotated into the item's box, with a label under it.
 * toString and fromString persist every setting, and start and stop arm or cancel a periodic
 * resend. Either bound may be the larger one, and every branch handles both orders.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.callelin.vbutil.VBDataStore;

import java.util.Locale;

public class UiSlider extends ProcessableUiItem
{
	/**
	 * These are used only when outputFloat is false; minVal may exceed maxVal for a reversed
	 * slider. oldVal holds the last value from move, so "m" mode sends only on a change.
	 */
	public int minVal, maxVal, val, oldVal;
	/**
	 * These are the float bounds used when outputFloat is true; they may be reversed in the same
	 * way as the int bounds.
	 */
	public float minValF, maxValF;
	private float floatVal, oldFloatVal;
	/**
	 * This is the count of discrete float positions including both ends, so 201 gives 200
	 * intervals.
	 */
	private int steps;
	/**
	 * Chooses which value fields are live, float or int; each value method branches on it.
	 */
	private boolean outputFloat;
	public String id;
	public String label;
	private UiSliderLabel uiSliderLabel;
	/**
	 * A negative value prints floats with the default conversion; zero or more prints that many
	 * decimals with Locale.US.
	 */
	private int decimalCount;
	private float textSize;
	/**
	 * "r" sends on pointer up, and "m" sends on each move that changes the value.
	 */
	public String sendMode;
	/**
	 * The period is in milliseconds, held as text; empty disables the periodic resend.
	 */
	public String repeatPeriod;
	/**
	 * Holds "mid", "min", "max" or a number, parsed as float or int per outputFloat.
	 */
	public String returnValue;
	/**
	 * Set to "h" or "v" by paint from the box's shape; move reads it to pick the touch axis.
	 */
	public String ori;
	private String color;
	private boolean sendSpace = true;
	private boolean autoReturn = false;
	
	private Drawable thumb;
	/**
	 * The seek bar is laid out and drawn by hand onto the canvas; paint and updateColor both lock
	 * on it.
	 */
	private VBSeekBar sb;
	
	private VBPeriodicTask task;
	
	
	public UiSlider()
	{
		init();
	}
	
	/**
	 * Geometry is in window fractions, since paint multiplies it by VBWin.w and VBWin.h.
	 */
	public UiSlider(float x, float y, float w, float h)
	{
		setX(x);
		setY(y);
		setW(w);
		setH(h);
		
		init();
	}

	// ===============================================================================================
	// external format methods
	// ===============================================================================================
	
	public String toString()
	{
		// Shared item params are written first, then each slider field under its own key, which
		// fromString reads back.
		VBDataStore ds = new VBDataStore();
		
		storeParams(ds);
		
		ds.putString("label", label);
		ds.putInt("minVal", minVal);
		ds.putInt("maxVal", maxVal);
		ds.putInt("val", val);
		
		ds.putFloat("minValF", minValF);
		ds.putFloat("maxValF", maxValF);
		ds.putFloat("floatVal", floatVal);
		ds.putBoolean("outputFloat", outputFloat);
		ds.putInt("steps", steps);
		
		ds.putString("id", id);
		ds.putString("sendMode", sendMode);	
		ds.putString("ori", ori);
		ds.putString("color", color);
		ds.putBoolean("sendSpace", sendSpace);
		ds.putBoolean("autoReturn", autoReturn);
		
		ds.putString("repeatPeriod", repeatPeriod);
		
		ds.putString("returnValue", returnValue);
		
		ds.putInt("decimalCount", decimalCount);
		ds.putFloat("textSize", textSize);
		
		return ds.toString();
	}
	
	/**
	 * The slider starts from the init defaults, so any key missing from the text keeps its default
	 * value.
	 */
	public static UiSlider fromString(String lastParams)
	{
		UiSlider s = new UiSlider();
		
		VBDataStore ds = VBDataStore.fromString(lastParams);
		
		s.loadParams(ds);
		
		s.label = ds.getString("label", "");
		// The label object was built in init with an empty text, so it must be refreshed here.
		s.uiSliderLabel.setLabel(s.label);
		
		s.minVal = ds.getInt("minVal", s.minVal);
		s.maxVal = ds.getInt("maxVal", s.maxVal);
		s.val = ds.getInt("val", s.val);
		// The old value is synced so the first move compares against the restored value, not the
		// default.
		s.oldVal = s.val;
		
		s.minValF = ds.getFloat("minValF", s.minValF);
		s.maxValF = ds.getFloat("maxValF", s.maxValF);
		s.floatVal = ds.getFloat("floatVal", s.floatVal);
		s.oldFloatVal = s.floatVal;
		s.outputFloat = ds.getBoolean("outputFloat", s.outputFloat);
		s.steps = ds.getInt("steps", s.steps);

		
		s.id = ds.getString("id", s.id);
		
		s.sendMode = ds.getString("sendMode", "r");
		
		s.color = ds.getString("color", "y");
		// Without this call the seek bar keeps the "y" colour set in init.
		s.updateColor();
		s.sendSpace = ds.getBoolean("sendSpace", true);
		s.autoReturn = ds.getBoolean("autoReturn", false);
		
		s.repeatPeriod = ds.getString("repeatPeriod", s.repeatPeriod);		
		
		s.returnValue = ds.getString("returnValue", "mid");
		
		s.decimalCount = ds.getInt("decimalCount", -1);
		s.uiSliderLabel.overWriteDecimalCount(s.decimalCount);
		s.textSize = ds.getFloat("textSize", Ui.getDefaultTextSize());
		
		return s;
	}
	
	// ===============================================================================================
	// item specific code
	// ===============================================================================================
	
	private void init()
	{
		// Defaults are an int range of 0..255 at 128, and a float range of -1..1 at 0 with 201
		// steps, which gives 0.01 per step.
		minVal = 0;
		maxVal = 255;
		val = 128;
		oldVal = val;
		
		minValF = -1;
		maxValF = 1;
		floatVal = 0;
		oldFloatVal = floatVal;
		
		steps = 201;
		
		id = "";
		label = "";
		uiSliderLabel = new UiSliderLabel(label);
		decimalCount = -1;
		textSize = Ui.getDefaultTextSize();
		
		sendMode = "r";
		repeatPeriod = "";
		returnValue = "mid";
		
		ori = "h";
		color = "y";
		
		// Needs VBWin.mainActivity to be set before any slider is built.
		thumb =	VBWin.mainActivity.getResources().getDrawable(R.drawable.slider_thumb);
		
		sb = new VBSeekBar(VBWin.mainActivity);
		sb.setColor("y");
		sb.setThumb(thumb);
		
		// The periodic task calls the private send, so an empty id also suppresses periodic sends.
		task = new VBPeriodicTask(new Runnable()
			{
				public void run()
				{
					send();
				}
			});
	}
	
	private void updateColor()
	{
		// Locks on the same object as paint, so a colour change can't interleave with a layout and
		// draw.
		synchronized(sb)
		{	
			sb.setColor(color);
		}
	}
	
	public void paint(Canvas c)
	{
		// Window fractions become pixels; for example, x = 0.1 on a 1080-pixel-wide window gives
		// 108.
		int sx = (int)(getX() * VBWin.w);
		int sy = (int)(getY() * VBWin.h);
		int sw = (int)(getW() * VBWin.w);
		int sh = (int)(getH() * VBWin.h);
		
		// Sizes are kept at least 1 pixel for layout.
		if (sw < 1)
			sw = 1;
		
		if (sh < 1)
			sh = 1;

		c.save();
			
			// ori is recomputed on every paint, so move uses the orientation of the last drawn
			// frame.
			if (sh > sw)
				ori = "v";
			else
				ori = "h";
			
			synchronized(sb)
			{
				if (outputFloat)
				{
					if (maxValF > minValF)
					{
						sb.setMax(steps - 1);
						// Maps floatVal to a progress between 0 and steps-1, rounded. For min -1,
						// max 1, 201 steps and a value of 0.5: 1.5*200/2 = 150.
						float z = (floatVal - minValF) * (steps - 1) / (maxValF - minValF);
						sb.setProgress((int)(z + 0.5F));
					}
					else
					{
						sb.setMax(steps - 1);
						// A reversed range is measured down from minValF, so progress 0 still sits
						// at minValF. For min 1, max -1 and a value of 0.5: 0.5*200/2 = 50.
						float z = (minValF - floatVal) * (steps - 1) / (minValF - maxValF);
						sb.setProgress((int)(z + 0.5F));
					}
				}
				else
				{
					// Progress is the offset from minVal, counted downward when the range is
					// reversed. For 0..255 at 128, max is 255 and progress is 128.
					if (maxVal > minVal)
					{
						sb.setMax(maxVal - minVal);
						sb.setProgress(val - minVal);
					}
					else
					{
						sb.setMax(minVal - maxVal);
						sb.setProgress(minVal - val);
					}
				}
				
				
				if (ori.equals("h"))
				{
					sb.layout(0, 0, sw, sh);
				}
				
				if (ori.equals("v"))
				{
					// A vertical bar is laid out with width and height swapped, then rotated into
					// place.
					sb.layout(0, 0, sh, sw);
				}
				
				c.translate(sx, sy);
				
				if (ori.equals("v"))
				{
					// A local point (x, y) lands at (y, sh - x) relative to the box, so the bar
					// fills the box with progress 0 at the bottom. This matches move's vertical
					// formula.
					c.rotate(-90);
					c.translate(-sh, 0);
				}
				
				sb.draw(c);
			}
			
		c.restore();
		
		
		// The label is drawn after restore, so it is never rotated; it is placed at the box's
		// horizontal middle, below its bottom edge and offset by Ui.fontAscent.
		Ui.paint.setColor(0xff000000);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setStrokeWidth(0);
		
		Ui.setTextSize(textSize);
		
		float v = val;
		if (outputFloat)
			v = floatVal;
		
		c.drawText(uiSliderLabel.getLabel(v), sx + sw/2, sy + sh + 5 - Ui.fontAscent, Ui.paint);
		
		// Ui.paint is shared, so its text size is put back.
		Ui.setDefaultTextSize();
	}
	
	private void move(float touchX, float touchY)
	{
		if (outputFloat)
		{
			if (minValF < maxValF)
			{
				// The fraction along the bar is taken from the left edge horizontally, or up from
				// the bottom edge vertically, so the top is the max.
				if (ori.startsWith("h"))
					floatVal = minValF + (maxValF - minValF) * (touchX - getX()) / getW();
				else
					floatVal = minValF + (maxValF - minValF) * (getY() + getH() - touchY) / getH();
				
				// The value is snapped first and clamped after, because touches outside the box
				// give out-of-range values.
				floatVal = applySteps(floatVal, minValF, maxValF, steps);
				
				if (floatVal > maxValF) floatVal = maxValF;
				if (floatVal < minValF) floatVal = minValF;
			}
			else
			{
				if (ori.startsWith("h"))
					floatVal = minValF + (maxValF - minValF) * (touchX - getX()) / getW();
				else
					floatVal = minValF + (maxValF - minValF) * (getY() + getH() - touchY) / getH();
				
				floatVal = applySteps(floatVal, minValF, maxValF, steps);
				
				// With reversed bounds minValF is the upper limit, so the clamps swap.
				if (floatVal > minValF) floatVal = minValF;
				if (floatVal < maxValF) floatVal = maxValF;
			}
			
			// oldFloatVal is updated even in "r" mode, so switching modes does not cause a stale
			// comparison.
			if (sendMode.equals("m") && floatVal != oldFloatVal)
				send();
			
			oldFloatVal = floatVal;
		}
		else
		{
			float f;
			
			if (minVal < maxVal)
			{
				// For example, with 0..255, x = 0.1, w = 0.5 and touchX = 0.35: the fraction is
				// 0.5 and f is 127.5, so val becomes 128.
				if (ori.startsWith("h"))
					f = minVal + (maxVal - minVal) * (touchX - getX()) / getW();
				else
					f = minVal + (maxVal - minVal) * (getY() + getH() - touchY) / getH();
				
				// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
				if (f > 0)
					val = (int)(f + 0.5F);
				else
					val = (int)(f - 0.5F);
				
				if (val > maxVal) val = maxVal;
				if (val < minVal) val = minVal;
			}
			else
			{
				if (ori.startsWith("h"))
					f = minVal + (maxVal - minVal) * (touchX - getX()) / getW();
				else
					f = minVal + (maxVal - minVal) * (getY() + getH() - touchY) / getH();
			
				if (f > 0)
					val = (int)(f + 0.5F);
				else
					val = (int)(f - 0.5F);
				
				if (val > minVal) val = minVal;
				if (val < maxVal) val = maxVal;
			}
			
			if (sendMode.equals("m") && val != oldVal)
				send();
			
			oldVal = val;
		}
	}
	
	public void onPointerDown(float touchX, float touchY)
	{
		move(touchX, touchY);
	}
	
	public void onPointerMoved(float touchX, float touchY, float prevX, float prevY)
	{
		move(touchX, touchY);
	}
	
	/**
	 * In "r" mode with auto return this sends twice: first the released value, then the return
	 * value.
	 */
	public void onPointerUp(float touchX, float touchY, float downX, float downY)
	{
		if (sendMode.equals("r"))
			send();
		
		if (autoReturn)
		{
			updateValueIfAutoReturn();
			
			send();
		}
	}
	
	public String[] getEditOptions()
	{
		// These texts double as commands for onEditOptionSelected; each toggle entry shows the
		// action that flips the current state.
		return new String[]
		{
			"set id",
			"set label",
			"set min, max",
			sendMode.equals("r") ? "send when moved" : "send when released",
			"set color",
			sendSpace ? "don't send space" : "send space",
			autoReturn ? "don't auto return" : "auto return",
			"set return value",
			"set repeat period"
		};
	}
	
	public void stop()
	{
		task.stopTask();
	}
	
	public void onEditOptionSelected(String s)
	{
		// Every branch is tested in turn by prefix, so an option text must not start with another
		// branch's text.
		if (s.startsWith("set id"))
		{
			new StringInput(s, null, id)
			{
				public void onOk(String id)
				{
					UiSlider.this.id = id;
					UiSlider.this.onIdChanged();
					UiSlider.this.onChanged();
				}
			}.show();
		}
		
		if (s.startsWith("set label"))
		{
			// On OK or cancel, control goes back to prevWin.
			new SliderLabelInput("set label", label, decimalCount, textSize)
			{
				public void onOk(String label, int decimalCount, float textSize)
				{
					UiSlider.this.label = label;
					UiSlider.this.decimalCount = decimalCount;
					UiSlider.this.textSize = textSize;
					UiSlider.this.uiSliderLabel.setLabel(UiSlider.this.label);
					UiSlider.this.uiSliderLabel.overWriteDecimalCount(UiSlider.this.decimalCount);
					UiSlider.this.onChanged();
					UiSlider.this.prevWin.show();
				}
				
				public void onCancel()
				{
					UiSlider.this.prevWin.show();
				}
			}.show();
		}
		
		if (s.startsWith("set min, max"))
		{
			new SliderMinMaxSettingsInput(s, minVal, maxVal, minValF, maxValF, steps, decimalCount, outputFloat)
			{
				public void onOk(int minVal, int maxVal, float minValF, float maxValF, int steps, int decimalCount, boolean outputFloat)
				{
					UiSlider.this.minVal = minVal;
					UiSlider.this.maxVal = maxVal;
					UiSlider.this.minValF = minValF;
					UiSlider.this.maxValF = maxValF;
					UiSlider.this.steps = steps;
					UiSlider.this.decimalCount = decimalCount;
					UiSlider.this.uiSliderLabel.overWriteDecimalCount(decimalCount);
					UiSlider.this.outputFloat = outputFloat;
					
					// The value is clamped into the new range first, then the auto-return value is
					// recomputed from that range.
					UiSlider.this.limitValueToMinMax();
					UiSlider.this.updateValueIfAutoReturn();
					UiSlider.this.onChanged();
					
					UiSlider.this.prevWin.show();
				}
				
				public void onCancel()
				{
					UiSlider.this.prevWin.show();
				}
			}.show();
		}
		
		if (s.startsWith("set max"))
		{
			new IntInput(s, null, maxVal)
			{
				public void onOk(int maxVal)
				{
					UiSlider.this.maxVal = maxVal;
					UiSlider.this.limitValueToMinMax();
					UiSlider.this.updateValueIfAutoReturn();
					UiSlider.this.onChanged();
				}
			}.show();
		}
		
		if (s.startsWith("send when moved"))
		{
			sendMode = "m";
			onChanged();
		}
		
		if (s.startsWith("send when released"))
		{
			sendMode = "r";
			onChanged();
		}
		
		if (s.startsWith("send space"))
		{
			sendSpace = true;
			onChanged();
		}
		
		if (s.startsWith("don't send space"))
		{
			sendSpace = false;
			onChanged();
		}
		
		if (s.startsWith("auto return"))
		{
			autoReturn = true;
			limitValueToMinMax();
			updateValueIfAutoReturn();
			onChanged();
		}
		
		if (s.startsWith("don't auto return"))
		{
			autoReturn = false;
			onChanged();
		}
		
		if (s.startsWith("set color"))
		{
			// An unknown colour letter leaves the index at 0, so the chooser preselects red.
			int idx = 0;
			if (color.equals("r")) idx = 0;
			if (color.equals("g")) idx = 1;
			if (color.equals("b")) idx = 2;
			if (color.equals("y")) idx = 3;
			
			new ChooserInput("set color", null, new String[]{"red", "green", "blue", "yellow"}, idx)
			{
				public void onOk(String item, int idx)
				{
					if (idx == 0) UiSlider.this.color = "r";
					if (idx == 1) UiSlider.this.color = "g";
					if (idx == 2) UiSlider.this.color = "b";
					if (idx == 3) UiSlider.this.color = "y";
					
					UiSlider.this.updateColor();
					
					UiSlider.this.onChanged();
				}
			}.show();
		}
		
		if (s.equals("set repeat period"))
		{
			new DurationInput(s + " (ms)", null, repeatPeriod, "empty = repeat disabled")
			{
				public void onOk(String repeatPeriod)
				{
					UiSlider.this.repeatPeriod = repeatPeriod;
					// A new period restarts the task at once; an empty period stops it.
					if (UiSlider.this.repeatPeriod.length() > 0)
						UiSlider.this.task.restart(Integer.parseInt(UiSlider.this.repeatPeriod));
					else
						UiSlider.this.task.stopTask();
					
					UiSlider.this.onChanged();
				}
			}.show();
		}
		
		if (s.startsWith("set return value"))
		{
			new StringInput(s, null, returnValue)
			{
				public void onOk(String returnValue)
				{
					UiSlider.this.returnValue = returnValue;
					UiSlider.this.limitValueToMinMax();
					UiSlider.this.updateValueIfAutoReturn();
					UiSlider.this.onChanged();
				}
				
				// Returns null to accept the input or a message to reject it; a number is checked
				// with the float or int parser according to the current outputFloat.
				public String checkInput(String input)
				{
					String err = null;
					boolean ok = true;
					
					if (input.equals("mid"))	ok = true;
					else if (input.equals("min"))	ok = true;
					else if (input.equals("max"))	ok = true;
					else
					{
						ok = true;
						try
						{
							if (UiSlider.this.outputFloat)
								Float.parseFloat(input);
							else
								Integer.parseInt(input);
						}
						catch(Exception e)
						{
							ok = false;
						}
					}
					
					if (!ok) err = "Please enter an integer or min/mid/max";
					return err;
				}
			}.show();
		}
	}
	
	/**
	 * Clamps the value, applies any auto-return value, then arms or stops the periodic resend.
	 */
	public void start()
	{
		limitValueToMinMax();
		updateValueIfAutoReturn();
		
		if (repeatPeriod.length() > 0)
			task.restart(Integer.parseInt(repeatPeriod));
		else
			task.stopTask();
	}
	
	/**
	 * Sets the value from incoming text without sending it; text that fails to parse leaves the
	 * value unchanged.
	 */
	public void exe(String cmd)
	{
		float f;
		
		if (outputFloat)
		{
			try
			{
				// set float value
				
				floatVal = Float.parseFloat(cmd);
				
				if (minValF < maxValF)
				{
					if (floatVal < minValF) floatVal = minValF;
					if (floatVal > maxValF) floatVal = maxValF;
				}
				else
				{
					if (floatVal > minValF) floatVal = minValF;
					if (floatVal < maxValF) floatVal = maxValF;
				}
				
				// For float input, the value is clamped first and snapped after.
				floatVal = applySteps(floatVal, minValF, maxValF, steps);
			}
			catch(Exception e) {}
		}
		else
		{
			try
			{
				// set int value
				
				val = Integer.parseInt(cmd);
				
				if (minVal < maxVal)
				{
					if (val < minVal) val = minVal;
					if (val > maxVal) val = maxVal;
				}
				else
				{
					if (val > minVal) val = minVal;
					if (val < maxVal) val = maxVal;
				}
			}
			catch(Exception e1)
			{
				// set int value from a decimal number, rounded
				
				try
				{
					// An int slider given decimal text rounds half away from zero, so "3.5" gives
					// 4 and "-3.5" gives -4.
					f = Float.parseFloat(cmd);
					if (f < 0) val = (int)(f - 0.5F);
					else val = (int)(f + 0.5F);
					if (minVal < maxVal)
					{
						if (val < minVal) val = minVal;
						if (val > maxVal) val = maxVal;
					}
					else
					{
						if (val > minVal) val = minVal;
						if (val < maxVal) val = maxVal;
					}
				}
				catch(Exception e2) {}
			}
		}
	}
	
	/**
	 * Clamps only the active value; the inactive value is left untouched.
	 */
	private void limitValueToMinMax()
	{
		if (outputFloat)
		{
			if (minValF < maxValF)
			{
				if (floatVal < minValF) floatVal = minValF;
				if (floatVal > maxValF) floatVal = maxValF;
			}
			else
			{
				if (floatVal > minValF) floatVal = minValF;
				if (floatVal < maxValF) floatVal = maxValF;
			}
		}
		else
		{
			if (minVal < maxVal)
			{
				if (val < minVal) val = minVal;
				if (val > maxVal) val = maxVal;
			}
			else
			{
				if (val > minVal) val = minVal;
				if (val < maxVal) val = maxVal;
			}
		}
	}
	
	/**
	 * Also syncs the old value, so the next move compares against the returned value.
	 */
	private void updateValueIfAutoReturn()
	{
		if (autoReturn)
		{
			if (outputFloat)
			{
				if (returnValue.equals("mid"))
					floatVal = (minValF + maxValF) / 2;
				else
				if (returnValue.equals("min"))
					floatVal = minValF;
				else
				if (returnValue.equals("max"))
					floatVal = maxValF;
				else
				{
					try
					{
						floatVal = Float.parseFloat(returnValue);
					}
					catch(Exception e)
					{
						// An unparsable return value is permanently replaced by "mid".
						returnValue = "mid";
						floatVal = (minValF + maxValF) / 2;
					}
				}
				
				floatVal = applySteps(floatVal, minValF, maxValF, steps);
				oldFloatVal = floatVal;
			}
			else
			{
				if (returnValue.equals("mid"))
					val = (minVal + maxVal) / 2;
				else
				if (returnValue.equals("min"))
					val = minVal;
				else
				if (returnValue.equals("max"))
					val = maxVal;
				else
				{
					try
					{
						val = Integer.parseInt(returnValue);
					}
					catch(Exception e)
					{
						returnValue = "mid";
						val = (minVal + maxVal) / 2;
					}
				}
				oldVal = val;
			}
		}
	}
	
	// ===============================================================================================
	// online mode methods
	// ===============================================================================================

	public int hasThisId(String id)
	{
		// Returns 0 on a match and -1 otherwise.
		if (this.id.equals(id))
			return 0;
		else
			return -1;
	}

	/**
	 * Formats the value the same way as send does; a non-matching id yields "0".
	 */
	public String getValueForPrintf(String id)
	{
		if (this.id.equals(id))
		{
			if (outputFloat)
			{
				if (decimalCount >= 0)
					return String.format(Locale.US, "%." + decimalCount + "f", floatVal);
				else
					return floatVal + "";
			}
			else
				return val + "";
		}
		else
			return "0";
	}
	
	private void send()
	{
		// With an empty id, nothing is sent.
		if (id.length() == 0)
			return;
		
		if (outputFloat)
		{
			if (decimalCount >= 0)
			{
				// For example, decimalCount 2 and a value of 0.5 give "0.50"; Locale.US keeps the
				// decimal point as '.'.
				String s = String.format(Locale.US, "%." + decimalCount + "f", floatVal);
				send(id, s, sendSpace);
			}
			else
			{
				send(id, floatVal + "", sendSpace);
			}
		}
		else
		{
			send(id, val + "", sendSpace);
		}
	}
	
	protected void updateFromVersion(String oldAppVersion)
	{
		// An empty old version with a stored "0" becomes an empty period, so start stops the task
		// instead of restarting it.
		if (oldAppVersion.length() == 0 && repeatPeriod.equals("0"))
			repeatPeriod = "";
	}
	
	// ===============================================================================================
	// support methods
	// ===============================================================================================
	
	// v should be between "min" and "max" inclusive
	// v will be converted to a discrete value
	// the set of discrete values contain "steps" different values
	private static float applySteps(float v, float min, float max, int steps)
	{
		steps --; // number of intervals between the discrete values
		
		// afterwards "min" holds the larger bound and "max" the smaller one
		if (!(min > max))
		{
			float f = max;
			max = min;
			min = f;
		}
		
		float range = min - max;
		// For example, v = 0.337 with bounds -1..1 and 201 steps: the range is 2, and (1.337*200/2
		// + 0.5) truncates to 134, which returns -1 + 1.34 = 0.34.
		int posInSteps = (int)((v - max) * steps / range + 0.5F);
		float posNormalized = posInSteps * (range / steps);
		return max + posNormalized;
	}
}
