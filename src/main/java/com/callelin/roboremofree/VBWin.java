/*
 * Serves as the base for full-screen windows: a vertical LinearLayout that fills its parent and
 * takes its colours from static theme state. The activity, theme, colours, sizes and Paint are
 * static and shared by all windows, so they must be set before any window is built or measured
 * text is asked for. Raw touch events become the pointerPressed, pointerDragged and
 * pointerReleased hooks, and drawing becomes the paint hook. show makes a window current by
 * storing it in MainActivity.win and asking the activity to repaint.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public abstract class VBWin extends LinearLayout {
    
    public static VBColorTheme colorTheme;
    public static int masterColor;
    
    public static int bgColor;
    
    public static MainActivity mainActivity;
    
    public static float density;
    public static float scaledPixelDensity;
    public static int w;
    public static int h;

    protected Context ct;
    
    private static String debugString = "";
    
    public static UiTextLog debugTextLog;
    
    
    protected static Paint p;

    /**
     * Precondition: mainActivity and colorTheme must already be non-null, because both are used
     * here without checks.
     */
    public VBWin() {
        
        super(mainActivity);
        
        
        LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.weight=0;
        this.setLayoutParams(lp);
        
        
        setBackgroundColor(VBWin.colorTheme.bgColor);
        
        
        setOrientation(VERTICAL);
        
        // LinearLayout skips onDraw by default, so without this the paint hook of a subclass would
        // never run.
        setWillNotDraw(false);
        postInvalidate();
        
        ct=mainActivity;
        
    }
    
    
    // scales the master color's RGB components by a/255, fully opaque
    protected static int mcol(int a){

        // Worked example: with masterColor 0x00ff8040 and a=128, r=128*255/255=128,
        // g=128*128/255=64 and b=128*64/255=32, giving 0xff804020. With a above 255, for example
        // 510, r=510 is clamped to 0xff.
        int r=a*((masterColor>>16)&0xff)/255;
        int g=a*((masterColor>>8)&0xff)/255;
        int b=a*(masterColor&0xff)/255;

        if(r>0xff) r=0xff;
        if(g>0xff) g=0xff;
        if(b>0xff) b=0xff;

        return (0xff<<24)+((r&0xff)<<16)+((g&0xff)<<8)+((b&0xff)<<0);

    }
    
    
    @Override public boolean onTouchEvent(MotionEvent event){
        
        int action=event.getActionMasked();
        int x=(int)event.getX();
        int y=(int)event.getY();
        
        // The coordinates are relative to this view, truncated to whole pixels.
        if(action==MotionEvent.ACTION_DOWN) pointerPressed(x, y);
        if(action==MotionEvent.ACTION_MOVE) pointerDragged(x, y);
        if(action==MotionEvent.ACTION_UP) pointerReleased(x, y);
        
        // Consuming every event, DOWN included, keeps the MOVE and UP events of the same gesture
        // coming to this window.
        return true;
    }
    
    
    @Override public void onDraw(Canvas c){
        
        paint(c);
        
    }    
    
    
    public void pointerDragged(int x, int y){}
    public void pointerPressed(int x, int y){}
    public void pointerReleased(int x, int y){}
    
    
    public void show(){
        // Only the current-window reference and a repaint request happen here; displaying the
        // window is left to the activity.
        MainActivity.win=this;
        repaint();
    }
    
    
    public void repaint(){
        mainActivity.repaint();
    }
    
    
    public abstract void paint(Canvas g);
    
    
    public static int textW(String text){
        Rect bounds=new Rect();
        // The static Paint p must be set first; the result is the pixel width of the glyphs'
        // bounding box in that paint's font and size.
        p.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }    
    
    public abstract void backPressed();
    
    
    public static void debug(final String s){
        // Messages are dropped silently until a log view is attached, and each one goes on its own
        // new line.
        if(debugTextLog==null) return;
        debugTextLog.append("\n"+s, true);
        debugTextLog.onChanged();
    }
    
    public static String getDebugString(){
        return debugString;
    }
    
    
    public static int max(int a, int b){
        return a>b ? a : b;
    }

    
    public static int min(int a, int b){
        return a<b ? a : b;
    }
    
    
    /**
     * This is an empty hook that subclasses may override for periodic work.
     */
    public void onTick(){
    }

    

}//VBWin
