/*
 * Drives the device vibrator from received values and draws an active or inactive picture with a
 * label below it. exe turns a value into an action: empty vibrates for defaultDuration ms, a
 * positive number vibrates that many ms, 0 cancels, and a negative or unparsable value is ignored.
 * With an off timeout set, turn-on timer threads sleep that many ms and then vibrate for 60000 ms.
 * start runs a 100 ms polling thread that keeps one such timer pending, and stop ends it through
 * stopTimerStarter. Settings go through VBDataStore in toString and fromString, and are edited
 * through getEditOptions and onEditOptionSelected.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Vibrator;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

import java.util.concurrent.atomic.AtomicInteger;

public class UiVibrator extends UiItem {

    /**
     * Set by stop and cleared by start; it ends the polling thread and makes a pending turn-on
     * timer return without vibrating.
     */
    private boolean stopTimerStarter = false;

    /**
     * Counts turn-on timer threads still sleeping; only the thread that brings it back to zero
     * turns the vibrator on, so overlapping timers give a single turn-on.
     */
    private final AtomicInteger turnOnTimerCount = new AtomicInteger(); // changed by several threads
    /**
     * The same counting for the threads that switch the drawing back to the inactive view.
     */
    private int setInactiveViewTimerCount = 0;

    //stored
    public String label;
    public String id;
    private int defaultDuration;
    private String offTimeout;  //ms
    //  empty = disabled
    //  x > 0 = ON   timeout in ms

    private int offTimeoutInt;  //parse from offTimeout



    private View activeView;
    private View inactiveView;
    /**
     * The view that paint draws, always activeView or inactiveView.
     */
    private View view;

    public UiVibrator()
    {
        init();
    }



    //#################### serialization ################################

    public UiVibrator(float x, float y, float w, float h)
    {
        // paint multiplies these by the window width and height, so they are fractions of the
        // window.
        this.init();

        this.setX(x);
        this.setY(y);
        this.setW(w);
        this.setH(h);
    }

    @Override
    public String toString() {
        // Shared item params come first, then this item's own keys, which fromString reads back
        // under the same names.
        VBDataStore ds = new VBDataStore();
        storeParams(ds);

        ds.putInt("defaultDuration", defaultDuration);
        ds.putString("offTimeout", offTimeout);

        ds.putString("id", id);
        ds.putString("label", label);

        return ds.toString();
    }

    public static UiVibrator fromString(String s)
    {
        // The no-argument constructor runs init, so a key missing from s keeps its default; a
        // string without offTimeout leaves the timeout disabled.
        UiVibrator item = new UiVibrator();

        VBDataStore ds = VBDataStore.fromString(s);
        item.loadParams(ds);

        item.label = ds.getString("label", "");
        item.id = ds.getString("id", "");

        item.defaultDuration = ds.getInt("defaultDuration", 500);
        item.offTimeout = ds.getString("offTimeout", item.offTimeout);

        // offTimeout was assigned directly, so the number the timer threads sleep on must be
        // parsed here.
        item.updateOffTimeoutInt();

        return item;
    }
    //###################################################################



    public void init()
    {
        // The pointer handlers below do nothing, and the item only reacts to exe.
        isInteractive = false;

        label = "";
        id = "";
        defaultDuration = 500;
        offTimeout = "";  //empty = disabled
        updateOffTimeoutInt();

        activeView = new View(VBWin.mainActivity);
        activeView.setBackgroundResource(R.drawable.vibrator_active);

        inactiveView = new View(VBWin.mainActivity);
        inactiveView.setBackgroundResource(R.drawable.vibrator);

        view = inactiveView;
    }


    /**
     * An empty offTimeout leaves the old number in place, but startTurnOnTimer checks the text
     * first and does nothing then.
     */
    private void updateOffTimeoutInt()
    {
        if(offTimeout.length() > 0)
        {
            offTimeoutInt = Integer.parseInt(offTimeout);
        }
    }


    @Override
    public void onPointerDown(float x, float y) {
    }

    @Override
    public void onPointerMoved(float x, float y, float dx, float dy) {
    }

    @Override
    public void onPointerUp(float x, float y, float dx, float dy) {
    }

    @Override
    public void paint(Canvas can)
    {
        // Fractions become pixels; for example getX 0.25 with a window width of 800 gives cx 200.
        int cx = (int)(getX() * VBWin.w);
        int cy = (int)(getY() * VBWin.h);
        int cw = (int)(getW() * VBWin.w);
        int ch = (int)(getH() * VBWin.h);

        can.save();
        // The view is laid out at the origin with the item's size and then drawn on a translated
        // canvas; the inner restore undoes the translation before the label is drawn.
        view.layout(0, 0, cw, ch);
        can.save();
        can.translate(cx, cy);
        view.draw(can);
        can.restore();

        Ui.paint.setStrokeWidth(0.0f);
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Ui.paint.setColor(Color.BLACK);

        // The x position is the item's horizontal middle, and the y position is 5 px below its
        // bottom edge, shifted by Ui.fontAscent.
        can.drawText(label, cx + cw/2, cy + ch + 5 - Ui.fontAscent, Ui.paint);
        can.restore();
    }

    @Override
    public void onEditOptionSelected(String option)
    {
        //set id
        if(option.startsWith("set id")) {
            new StringInput(option, null, id){
                @Override
                public void onOk(String s) {
                    id = s;
                    onChanged();
                }
            }.show();
        }

        //set label
        if(option.startsWith("set label")) {
            new StringInput(option, null, label) {
                @Override
                public void onOk(String s) {
                    label = s;
                    onChanged();
                }
            }.show();
        }

        //defaultDuration
        if(option.equals("set duration"))
        {
            // Empty input is taken as 0.
            new DurationInput(option+" (ms)", null, ""+defaultDuration){
                @Override
                public void onOk(String s) {
                    if(s.length() == 0) s = "0";

                    defaultDuration = Integer.parseInt(s);

                    onChanged();
                }
            }.show();
        }

        //offTimeout
        if(option.startsWith("set off timeout"))
        {
            // The new number is parsed before acting, so a new timer sleeps for the new value.
            // Clearing the field cancels the vibration, and turnOff's own startTurnOnTimer call
            // then returns at once because the text is empty.
            new DurationInput(option+" (ms)", null, offTimeout, "empty = timeout disabled"){
                @Override
                public void onOk(String s) {
                    offTimeout = s;

                    updateOffTimeoutInt();

                    if(s.length() == 0)
                    //timeout disabled
                        turnOff();
                    else
                    //new timeout
                        startTurnOnTimer();
                }
            }.show();
        }
    }





    @Override
    protected void updateFromVersion(String v)
    {
        // When the version string is empty, a stored "0" is turned into the empty text that this
        // class treats as disabled.
        if(v.length() == 0)
        {
            if(offTimeout.equals("0"))
            {
                //use empty offTimeout for disabled
                offTimeout = "";
            }
        }
    }



    @Override
    public String[] getEditOptions()
    {
      return new String[]{"set id", "set label", "set duration", "set off timeout"};
    }


    @Override
    public void stop()
    {
        // The polling thread sees the flag within about 100 ms, and any sleeping turn-on timer
        // returns without vibrating.
        stopTimerStarter = true;

        Vibrator v = (Vibrator)VBWin.mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();

        view = inactiveView;
        onChanged();
    }

    @Override
    public void start()
    {
        // Every 100 ms a turn-on timer is started if none is pending, so with a timeout set one is
        // always counting down. With the timeout empty, startTurnOnTimer adds nothing and the loop
        // only keeps polling.
        stopTimerStarter = false;

        //this timer starter ensures turnOnTimer is always on
        new Thread()
        {
            @Override
            public void run()
            {
                while(true)
                {
                    try{ Thread.sleep(100); }
                    catch(Exception e) {}

                    if(stopTimerStarter) return;

                    if(turnOnTimerCount.get() == 0)
                        startTurnOnTimer();
                }
            }
        }.start();
    }


    //after offTimeout ms the vibrator is turned on again
    private void startTurnOnTimer()
    {
        // When the timeout is disabled, no thread is started and the count stays 0.
        if(offTimeout.length() == 0) return;

        // The count is raised before the thread starts, so the polling thread does not start a
        // second timer meanwhile.
        turnOnTimerCount.incrementAndGet();

        new Thread(){
            @Override
            public void run(){
                try{ Thread.sleep(offTimeoutInt); }
                catch(Exception e){}

                //only the last repeat should turn on the vibrator
                if(turnOnTimerCount.decrementAndGet() == 0)
                {
                    // Checked after the sleep, because stop or clearing the timeout may happen
                    // while the thread sleeps.
                    if(stopTimerStarter) return;

                    if(offTimeout.length() == 0) return;

                    // With offTimeout 2000, this runs 2 s after the timer started and vibrates for
                    // a minute unless exe or stop cancels it first.
                    turnOn(60000);

                    onChanged();
                }
            }
        }.start();
    }



    private void startSetInactiveViewTimer(final long timeoutMs)
    {
        // A zero duration starts no timer, so the view stays as turnOn set it.
        if(timeoutMs == 0) return;

        setInactiveViewTimerCount++;

        new Thread()
        {
            @Override
            public void run()
            {
                try{ Thread.sleep(timeoutMs); }
                catch(Exception e){}

                setInactiveViewTimerCount--;
                // Only the last timer to expire shows the inactive view. For example, turnOn(1000)
                // followed 500 ms later by turnOn(3000) leaves the count at 1 at 1 s and brings it
                // to 0 at 3.5 s.
                if(setInactiveViewTimerCount == 0)
                {
                    view = inactiveView;
                    onChanged();
                }
            }
        }.start();
    }


    private void turnOn(long timeoutMs)
    {
        Vibrator v = (Vibrator)VBWin.mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(timeoutMs);

        view = activeView;

        startSetInactiveViewTimer(timeoutMs);
    }


    private void turnOff()
    {
        Vibrator v = (Vibrator)VBWin.mainActivity.getSystemService(Context.VIBRATOR_SERVICE);
        v.cancel();

        view = inactiveView;
        onChanged();

        //on timer restarts again when off
        startTurnOnTimer();
    }


    /**
     * The value is a duration in ms: "250" vibrates 250 ms, "0" turns off, "-5" and "abc" do
     * nothing, and "" uses defaultDuration.
     */
    public void exe(String newValue)
    {
        //vibrate defaultDuration
        if(newValue.length() == 0)
        {
            turnOn(defaultDuration);
            return;
        }

        try {
            int duration = Integer.parseInt(newValue);

            if(duration < 0) return;

            //off
            if(duration == 0)
            {
                turnOff();
                return;
            }

            //on
            turnOn(duration);
        }
        catch(Exception e) {}
    }
}
