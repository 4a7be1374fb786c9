/*
 * Shows HTML-formatted text in a full-window scrollable panel, with the text view inside a
 * vertical layout inside a ScrollView, placed between two grey dividers. Every way of leaving
 * calls the abstract onOk: a tap release on the text, a release that reaches the window itself, or
 * the back key. The exception is text that contains a link, where taps on the text go to the link
 * handling instead.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class VBTextDisplay extends VBWin {

    private ScrollView sv;
    private TextView tv;
    /**
     * Field initializers run after the VBWin constructor has set ct, so ct is already the activity
     * here.
     */
    private LinearLayout scrollViewLayout=new LinearLayout(ct);
    
    
    public VBTextDisplay(final String text){
        
        scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
        scrollViewLayout.setFocusable(false);
        
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight=0;
        
        // links need the default touch handling; otherwise a tap closes the display
        tv=new TextView(ct){
            @Override public boolean onTouchEvent(MotionEvent event){
                // The raw source string is checked on every event, so a single link anywhere makes
                // the whole text ignore taps as a close gesture.
                if(text.contains("<a href=")){
                    return super.onTouchEvent(event);
                }else{
                    // Returning true also for DOWN keeps the gesture on this view, so the later UP
                    // arrives and closes the display.
                    if(event.getActionMasked()==MotionEvent.ACTION_UP) onOk();
                    return true;
                }
            }
        };
        
        // Html.fromHtml turns tags such as links into styled spans, so the TextView shows
        // formatted text rather than markup.
        tv.setText(Html.fromHtml(text));
        tv.setLayoutParams(lp);
        tv.setClickable(true);
    
        tv.setTextSize(32.0f);
        tv.setTextColor(0xffb0b0b0);
        
        scrollViewLayout.addView(tv);
        
        
        sv=new ScrollView(ct);
        sv.setClickable(false);
        sv.setFocusable(false);
        sv.setBackgroundColor(0xff303030);
        sv.setScrollbarFadingEnabled(false);
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT);
        slp.weight=0;
        
        sv.addView(scrollViewLayout);
        
        
        setBackgroundColor(0xff303030);
        addView(new Divider(ct, 0xff808080));
        addView(sv);
        addView(new Divider(ct, 0xff808080));
        
        // Without LinkMovementMethod, the link spans would render but a tap would not open them.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
    }

    
    /**
     * This catches releases that VBWin.onTouchEvent receives for touches outside the text view,
     * for example on a divider.
     */
    @Override public void pointerReleased(int x, int y){
        onOk();
    }
    
    @Override public void onDraw(Canvas c){
        super.onDraw(c);
    }
    

    /**
     * Nothing is drawn by hand here, because the child views draw themselves.
     */
    @Override public void paint(Canvas g){}

    

    @Override public void backPressed(){
        onOk();
    }
    
    
    public abstract void onOk();
    

}
