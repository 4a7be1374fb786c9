/*
 * Builds a scrollable menu: a header showing the title, a divider, then a ScrollView holding one
 * centered TextView per option, all added to this window. Each item's touch handler keeps a
 * per-item pressed flag. Pressing an item highlights it. Dragging off the item or scrolling the
 * list cancels the press. Releasing a still-pressed item calls the subclass's onSelect with its
 * text and index. Highlighting goes through selectMenuItem and unselectMenuItem, which pick theme
 * colors from optionEnabled, so that array must exist before any item is colored. The back key
 * reports onSelect with an empty name and index -1.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

abstract public class VBMenu extends VBWin {

	private String title;
	private String[] options;
	private boolean[] optionEnabled;
	/**
	 * Changed only by setIndex; touching an item highlights it but leaves this value as it was.
	 */
	private int index;
	private TextView[] tv;
	private ScrollView sv;
	private LinearLayout scrollViewLayout;
        /**
         * One flag per option, set on ACTION_DOWN and cleared when the press is cancelled or
         * completed; ACTION_UP calls onSelect only while the flag is still set.
         */
        private boolean[] optionPressed;

	@Override
	public void onDraw(Canvas c){
		super.onDraw(c);
	}

	public void disableOption(int opt){
		optionEnabled[opt] = false;
		unselectMenuItem(opt);
	}

	/**
	 * Disables every option whose text equals opt, so duplicate names are all affected; a name
	 * that matches nothing changes nothing.
	 */
	public void disableOption(String opt){
		for(int i=0;i<options.length;i++){
			if(options[i].equals(opt)){
				disableOption(i);
			}
		}
	}

	public VBMenu(String title, String[] options, boolean[] optionsEnabled) {
		// The two-argument constructor builds every view with all options enabled; the given array
		// then replaces that default and each item is recolored to match it. The array needs at
		// least options.length entries.
		this(title, options);
		optionEnabled = optionsEnabled;
		for(int i=0;i<options.length;i++)
			unselectMenuItem(i);

	}

	public VBMenu(String title, String[] options) {
		
		this.options = options;
		this.title = title;
		index = 0;
		
		optionEnabled = new boolean[options.length];
		for(int i=0;i<options.length;i++){
			optionEnabled[i] = true;
		}
		
		// create scroll view
		// ------------------
		// create intermediate layout
		scrollViewLayout = new LinearLayout(VBWin.mainActivity) {@Override
			public boolean onTouchEvent(MotionEvent me) {
			me.getActionMasked();
			return super.onTouchEvent(me);
		}};
		scrollViewLayout.setOrientation(LinearLayout.VERTICAL);
		scrollViewLayout.setFocusable(false);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 0;
		scrollViewLayout.setLayoutParams(lp);
		scrollViewLayout.setGravity(Gravity.CENTER);
		
		// create tv entries for intermediate layout
		// -----------------------
		optionPressed = new boolean[options.length];
		tv = new TextView[options.length];
		for (int i = 0; i < options.length; i++) {

			optionPressed[i] = false;
			
			
			final int itemIndex = i;
			
			tv[i] = new TextView(VBWin.mainActivity) {@Override
				        public boolean onTouchEvent(MotionEvent me) {
					int action = me.getActionMasked();
					if (action == MotionEvent.ACTION_DOWN) {
						optionPressed[itemIndex] = true;
						selectMenuItem(itemIndex);
					}
					if (action == MotionEvent.ACTION_MOVE) {
						// finger left the item: cancel the press
						float y = me.getY();
						// getY is relative to this item, so a value above 0 or below its height
						// means the finger has left the item vertically.
						if(y < 0 || y > getHeight()){
							optionPressed[itemIndex] = false;	
							unselectMenuItem(itemIndex);
						}
					}
					if (action == MotionEvent.ACTION_UP) {
						if(optionPressed[itemIndex]) {
							optionPressed[itemIndex] = false;			
							onSelect(options[itemIndex], itemIndex);
						}
					}
				        return super.onTouchEvent(me);
				}
			};
			tv[i].setText(options[i]);
			// Every item shares the one LayoutParams object created above for the intermediate
			// layout.
			tv[i].setLayoutParams(lp);
			tv[i].setGravity(Gravity.CENTER);
			tv[i].setClickable(true);
			tv[i].setTextSize(32);
			// Padding scales with density, e.g. a scaledPixelDensity of 2 gives 20 pixels above
			// and below the text.
			int p = (int)(10*VBWin.scaledPixelDensity);
			tv[i].setPadding(0,p,0,p);
			unselectMenuItem(i);
			
			
			scrollViewLayout.addView(tv[i]);
		}
		
		
		
		// create scroll view
		// ------------------
		sv = new ScrollView(VBWin.mainActivity){@Override
			public boolean onTouchEvent(MotionEvent me) {
			int action = me.getActionMasked();
			if (action == MotionEvent.ACTION_MOVE) {
				// scrolling cancels any pressed item
				for(int i=0;i<optionPressed.length;i++){
					optionPressed[i] = false;
					unselectMenuItem(i);
				}
				
			}
			return super.onTouchEvent(me);
		}};
                sv.setClickable(false);
		sv.setFocusable(false);
		sv.setBackgroundColor(colorTheme.bgColor);
		sv.setScrollbarFadingEnabled(false);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 0;
		
		sv.addView(scrollViewLayout);
		
		
		// create header
		// --------------
		TextView tvHeader = new TextView(VBWin.mainActivity);
		tvHeader.setText(this.title);
		tvHeader.setGravity(Gravity.CENTER);
		tvHeader.setClickable(true);
		tvHeader.setTextSize(32);
		tvHeader.setTextColor(colorTheme.titleColor);
		tvHeader.setBackgroundColor(colorTheme.titleBgColor);

		setBackgroundColor(colorTheme.bgColor);

		addView(tvHeader);
		addView(new Divider(VBWin.mainActivity, colorTheme.dividerColor));
		addView(sv);
	}
	
	abstract public void onSelect(String optName, int optIndex);
	
        @Override
	public void paint(Canvas c) {

	}
	public String[] getOptions(){
		return options;
	}
	
	public int getIndex(){
		return index;
	}
	/**
	 * Clears every highlight, then highlights the item at i, which must be a valid option index.
	 */
	public void setIndex(int i){
		index = i;
		
		for(int j=0;j<tv.length;j++){
			unselectMenuItem(j);
		}

		selectMenuItem(index);
	}

	@Override
	public void backPressed(){
		onSelect("",-1);
	}
	
	
	/**
	 * Leaves at most one item highlighted. A disabled item gets the selected background but keeps
	 * the disabled text color that unselectMenuItem just set.
	 */
	private void selectMenuItem(int itemIndex){
        
                // unselect all items first
		for(int i=0;i<tv.length;i++){
			unselectMenuItem(i);	
		}

		if(optionEnabled[itemIndex]) {
			tv[itemIndex].setBackgroundColor(colorTheme.selectedItemBgColor);
			tv[itemIndex].setTextColor(colorTheme.selectedItemColor);
		}else{
			tv[itemIndex].setBackgroundColor(colorTheme.selectedItemBgColor);
		}
	}
	
	/**
	 * Restores the resting colors, which depend on whether the option is enabled.
	 */
	private void unselectMenuItem(int itemIndex){
		if(optionEnabled[itemIndex]) {
			tv[itemIndex].setBackgroundColor(colorTheme.itemBgColor);
			tv[itemIndex].setTextColor(colorTheme.itemColor);
		}else{
			tv[itemIndex].setBackgroundColor(colorTheme.disabledItemBgColor);
			tv[itemIndex].setTextColor(colorTheme.disabledItemColor);
		}
	}
	
}
