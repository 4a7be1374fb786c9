/*
 * Shows an LED indicator that incoming commands switch on and off, and that can switch itself back
 * after a timeout. exe compares each received command with onCommand and offCommand, by equality
 * or by a numeric threshold, and calls turnOn. turnOn arms a timer thread that flips the LED after
 * onTimeoutInt or offTimeoutInt milliseconds, so with both timeouts set the LED blinks. paint
 * draws one of two off-screen Views holding the coloured drawables, plus an outline and label.
 * Settings round-trip through VBDataStore, and start re-applies the stored state.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

import java.util.concurrent.atomic.AtomicInteger;

public class UiLed extends UiItem
{
	/**
	 * Never added to a layout; used only as drawables that paint sizes and draws by hand.
	 */
	private View onView;
	private View offView;
	
	public String id;
	public String onCommand;
	public String offCommand;
	public String label;
	public boolean on;
	/**
	 * One letter, r, g, b or y, mapped to drawables by updateColor.
	 */
	private String color;
	
	/**
	 * Milliseconds the LED stays on before turning itself off; empty disables it. onTimeoutInt
	 * holds the parsed value, and 0 there means disabled; offTimeout works the same way for the
	 * off state.
	 */
	public String onTimeout;
	public String offTimeout;
	public int onTimeoutInt;
	public int offTimeoutInt;
	
	private final AtomicInteger turnOnTimerCount = new AtomicInteger(); // changed by several threads
	private final AtomicInteger turnOffTimerCount = new AtomicInteger(); // changed by several threads
	
	@Override
	public String toString()
	{
		VBDataStore ds = new VBDataStore();
		
		storeParams(ds);		
		ds.putString("id", id);
		ds.putString("onCommand", onCommand);
		ds.putString("offCommand", offCommand);
		ds.putString("label", label);
		ds.putBoolean("on", on);
		ds.putString("color", color);
		ds.putString("onTimeout", onTimeout);
		ds.putString("offTimeout", offTimeout);
		
		return ds.toString();
	}
	
	/**
	 * The colour is applied and the timeouts are parsed right after loading. on is restored last,
	 * but no timer starts until start calls turnOn.
	 */
	public static UiLed fromString(String str)
	{
		UiLed ui = new UiLed();
		
		VBDataStore ds = VBDataStore.fromString(str);
		ui.loadParams(ds);
		
		ui.id = ds.getString("id", "");
		ui.onCommand = ds.getString("onCommand", "1");
		ui.offCommand = ds.getString("offCommand", "0");
		ui.label = ds.getString("label", "");		
		ui.color = ds.getString("color", "g");
		ui.updateColor();
		// The default keeps the empty string set by init.
		ui.onTimeout = ds.getString("onTimeout", ui.onTimeout);
		ui.offTimeout = ds.getString("offTimeout", ui.offTimeout);
		ui.updateTimeoutInts();
		ui.on = ds.getBoolean("on", false);
		
		return ui;
	}

	public UiLed(float x, float y, float w, float h)
	{
		setX(x);
		setY(y);
		setW(w);
		setH(h);
		
		init();
		
	}
	
	public UiLed()
	{
		init();		
	}
	
	private void init()
	{
		isInteractive = false;
		
		id = "";
		onCommand = "1";
		offCommand = "0";
		label = "";
		
		color = "g";
		on = false;
		onView = new View(VBWin.mainActivity);
		onView.setBackgroundResource(R.drawable.led_on_g);
		
		offView = new View(VBWin.mainActivity);
		offView.setBackgroundResource(R.drawable.led_off_g);
		
		onTimeout = "";
		offTimeout = "";
		updateTimeoutInts();
	}
	
	/**
	 * An empty string leaves the int unchanged, 0 after construction, which the timer methods
	 * treat as disabled.
	 */
	private void updateTimeoutInts()
	{
		if (onTimeout.length() > 0) onTimeoutInt = Integer.parseInt(onTimeout);
		if (offTimeout.length() > 0) offTimeoutInt = Integer.parseInt(offTimeout); 
	}
	
	/**
	 * An unknown code leaves the current drawables in place.
	 */
	private void updateColor()
	{
		if (color.equals("r"))
		{
			onView.setBackgroundResource(R.drawable.led_on_r);
			offView.setBackgroundResource(R.drawable.led_off_r);			
		}
		if (color.equals("g"))
		{
			onView.setBackgroundResource(R.drawable.led_on_g);
			offView.setBackgroundResource(R.drawable.led_off_g);			
		}
		if (color.equals("b"))
		{
			onView.setBackgroundResource(R.drawable.led_on_b);
			offView.setBackgroundResource(R.drawable.led_off_b);			
		}
		if (color.equals("y"))
		{
			onView.setBackgroundResource(R.drawable.led_on_y);
			offView.setBackgroundResource(R.drawable.led_off_y);			
		}
	}
	
	@Override
	public void paint(Canvas c)
	{
		int x = (int)(getX()*VBWin.w);
		int y = (int)(getY()*VBWin.h);
		int w = (int)(getW()*VBWin.w);
		int h = (int)(getH()*VBWin.h);

		// The views are not in a view tree, so each is laid out at w × h at the origin and the
		// canvas is translated to (x, y).
		if (on)
		{
			onView.layout(0, 0, w, h);			
			c.save();
	        c.translate(x, y);
			onView.draw(c);
	        c.restore();	            
		}
		else
		{
			offView.layout(0, 0, w, h);			
			c.save();
	        c.translate(x, y);
			offView.draw(c);
	        c.restore();	            
		}
		
		
		Ui.paint.setStrokeWidth(0.0f);//mora biti 0 da bude SAMO 1 piksel
		Ui.paint.setStyle(Paint.Style.STROKE);
		Ui.paint.setColor(Color.BLACK);
	    
	    // The outline is inset by 1 px so it stays inside the item bounds.
	    c.drawOval(new RectF(x+1,y+1,x+w-1,y+h-1), Ui.paint);
		
		Ui.paint.setStrokeWidth(0.0f);
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setColor(Color.BLACK);	                
        c.drawText(label, x + w/2, y + h + 5 - Ui.fontAscent, Ui.paint);
		
		
	}

	@Override
	public void onEditOptionSelected(String option)
	{
		if (option.startsWith("set id"))
		{
			new StringInput(option, null, id)
			{

				@Override
				public void onOk(String str) {
					id = str;
					onChanged();					
				}
				
			}.show();
		}
		if (option.startsWith("set on command"))
		{
			new StringInput(option, null, onCommand)
			{

				@Override
				public void onOk(String str) {
					onCommand = str;
					onChanged();					
				}
				
			}.show();
		}
		
		if (option.startsWith("set off command"))
		{
			new StringInput(option, null, offCommand)
			{

				@Override
				public void onOk(String str) {
					offCommand = str;
					onChanged();					
				}
				
			}.show();
		}

		if (option.startsWith("set label"))
		{
			new StringInput(option, null, label)
			{

				@Override
				public void onOk(String str) {
					label = str;
					onChanged();					
				}
				
			}.show();
		}				
		
		if (option.startsWith("set color"))
		{
			// Index order matches the chooser list: r 0, g 1, b 2, y 3. An unknown code shows red
			// selected.
			int colorIdx = 0;
			if (color.equals("r")) colorIdx = 0;
			if (color.equals("g")) colorIdx = 1;
			if (color.equals("b")) colorIdx = 2;
			if (color.equals("y")) colorIdx = 3;
			
			new ChooserInput("set color", null, new String[]{"red","green","blue","yellow"}, colorIdx)
			{

				@Override
				public void onOk(String s, int idx)
				{
					if (idx==0) color = "r";
					if (idx==1) color = "g";
					if (idx==2) color = "b";
					if (idx==3) color = "y";
					updateColor();
					onChanged();					
				}
				
			}.show();
		}
		
		if (option.startsWith("set on timeout"))
		{
			new DurationInput(option + " (ms)", null, onTimeout, "empty = timeout disabled")
			{

				@Override
				public void onOk(String str)
				{
					// A value that does not parse, such as the empty string, sets the int to 0 and
					// disables the timeout. A valid value restarts the off timer at once if the
					// LED is lit.
					onTimeout = str;
					try
					{
						onTimeoutInt = Integer.parseInt(onTimeout);
						if (on) startTurnOffTimer();
					}
					catch (Exception e)
					{
						onTimeoutInt = 0;
					}					
				}
								
			}.show();			
		}
		
		if (option.startsWith("set off timeout"))
		{
			new DurationInput(option + " (ms)", null, offTimeout, "empty = timeout disabled")
			{

				@Override
				public void onOk(String str)
				{
					offTimeout = str;
					try
					{
						offTimeoutInt = Integer.parseInt(offTimeout);
						// Likewise, a valid off timeout restarts the on timer at once while the
						// LED is dark.
						if (!on) startTurnOnTimer();
					}
					catch (Exception e)
					{	
						offTimeoutInt = 0;
					}
				}
								
			}.show();			
		}
		
	}

	@Override
	public String[] getEditOptions() {
		String[] options = {"set id","set on command","set off command","set label","set color", "set on timeout", "set off timeout"};
		return options;
	}

	@Override
	public void onPointerDown(float x, float y) {
		
	}

	@Override
	public void onPointerMoved(float x, float y, float xPrev, float yPrev) {
		
	}

	@Override
	public void onPointerUp(float x, float y, float xPrev, float yPrev) {
		
	}

	@Override
	public void stop()
	{
	}
	
	@Override
	public void start()
	{
		// Re-applying the stored state arms the timer that matches it.
		turnOn(on);
	}
	
	public void exe(String cmd)
	{
		// "#>=" is tested before "#>", and "#<=" before "#<", because the shorter prefix also
		// matches; in the other order "#>=5" would try to parse "=5". Example: onCommand "#>=5"
		// with cmd "7" gives 7 >= 5 and lights the LED. With a prefix, cmd must parse as a float,
		// or parseFloat throws NumberFormatException.
		if (onCommand.startsWith("#>="))
		{
			float val = Float.parseFloat(onCommand.substring(3));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal >= val) turnOn(true);
		}
		else if (onCommand.startsWith("#>"))
		{
			float val = Float.parseFloat(onCommand.substring(2));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal > val) turnOn(true);
		}
		else if (onCommand.startsWith("#<="))
		{
			float val = Float.parseFloat(onCommand.substring(3));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal <= val) turnOn(true);
		}
		else if (onCommand.startsWith("#<"))
		{
			float val = Float.parseFloat(onCommand.substring(2));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal < val) turnOn(true);
		}
		else
		{
			if (onCommand.equals(cmd))
				turnOn(true);
		}
		

		// The off test runs after the on test on the same command, so a command matching both
		// leaves the LED off.
		if (offCommand.startsWith("#>="))
		{
			float val = Float.parseFloat(offCommand.substring(3));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal >= val) turnOn(false);
		}
		else if (offCommand.startsWith("#>"))
		{
			float val = Float.parseFloat(offCommand.substring(2));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal > val) turnOn(false);
		}
		else if (offCommand.startsWith("#<="))
		{
			float val = Float.parseFloat(offCommand.substring(3));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal <= val) turnOn(false);
		}
		else if (offCommand.startsWith("#<"))
		{
			float val = Float.parseFloat(offCommand.substring(2));
			float reqVal = Float.parseFloat(cmd);
			if (reqVal < val) turnOn(false);
		}
		else
		{
			if (offCommand.equals(cmd))
				turnOn(false);
		}
			
	}
	
	public void turnOn(boolean on)
	{
		// Each switch arms the opposite timer. With on and off timeouts of 500 ms, turnOn(true)
		// starts a 500 ms off timer, whose turnOn(false) starts a 500 ms on timer, so the LED
		// blinks with a 1000 ms period.
		this.on = on;
		if (on)
		{
			startTurnOffTimer();
		}
		else
		{
			startTurnOnTimer();
		}
				
	}
	
	private void startTurnOffTimer()
	{
		// A disabled timeout starts no thread.
		if (onTimeoutInt == 0) return;
		
		// only the most recently started timer switches the LED
		turnOffTimerCount.incrementAndGet();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(onTimeoutInt);
				}
				catch (Exception e) {}
				
				// Example: turned on at 0 and 300 ms with a 1000 ms timeout, the count reaches 2.
				// The first thread brings it to 1 at 1000 ms and does nothing; the second brings
				// it to 0 at 1300 ms and turns the LED off, one timeout after the latest turn-on.
				if (turnOffTimerCount.decrementAndGet() == 0)
				{
					turnOn(false);
					// Runs on this timer thread, not on the thread that called turnOn.
					onChanged();										
				}
			}
		}.start();			
	}

	private void startTurnOnTimer()
	{
		if (offTimeoutInt == 0) return;
		
		// Same counting as startTurnOffTimer, here for the switch from off to on.
		turnOnTimerCount.incrementAndGet();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(offTimeoutInt);
				}
				catch (Exception e) {}
				
				if (turnOnTimerCount.decrementAndGet() == 0)
				{
					turnOn(true);
					onChanged();										
				}
			}
		}.start();			
	}
	
	@Override
	protected void updateFromVersion(String ver)
	{
		// For an empty version string, a stored "0" timeout becomes empty, the form the timeout
		// dialog labels as disabled.
		if (ver.length()==0)
		{
			if (onTimeout.equals("0")) onTimeout="";
			if (offTimeout.equals("0")) offTimeout="";
		}

	}
	
}
