/*
 * Builds an about screen by inflating R.layout.about into this view, then turning several text
 * views into clickable links to the app's website, video channel, social page, store rating link,
 * a share action and four related apps. Each link is an HTML anchor rendered with Html.fromHtml
 * and made tappable with LinkMovementMethod. A shared touch listener closes the screen through the
 * abstract onOk when a finger lifts on a part that did not handle the touch. Back presses and
 * pointer releases close it the same way, and the subclass decides what closing does.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callelin.vbutil.LinkGenerator;

public abstract class AboutView extends VBTextDisplay{
	

	
	private LinearLayout llAbout;
	private TextView tvAppWebsite, tvYtChannel, tvRateApp, tvShareApp;
	private TextView tvFbPage;
	private TextView tvAppVersion; 
	private TextView tvOtherApps, tvBottom;
	private OnTouchListener otl;
	
	
	
	public AboutView(Context context) {
		// The superclass gets an empty string, and any children it added are then removed, so the
		// inflated about layout is the only content.
		super("");
		removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the inflated views go straight into this view, which is what lets
		// the findViewById calls below find them.
		inflater.inflate(R.layout.about, this, true);
		
		llAbout = findViewById(R.id.ll_about);
		
		tvAppVersion = findViewById(R.id.tv_app_version);
		tvAppWebsite = findViewById(R.id.tv_app_website);
		tvYtChannel = findViewById(R.id.tv_yt_channel);
		tvFbPage = findViewById(R.id.tv_fb_page);
		tvRateApp = findViewById(R.id.tv_rate_app);
		tvShareApp = findViewById(R.id.tv_share_app);
		tvOtherApps = findViewById(R.id.tv_links_to_other_apps);  
		tvBottom = findViewById(R.id.tv_bottom);
		
		
		tvAppVersion.setText("v2.2.0");
		
		// The anchor's target and text both come from string resources. The same steps (build an
		// anchor, setClickable, set LinkMovementMethod) repeat for each link below, and without
		// the movement method the anchor would show but not open.
		String appWebsiteHtml = "<a href=\""+context.getResources().getString(R.string.app_website_link)+"\">"+context.getResources().getString(R.string.app_website)+"</a>";
		tvAppWebsite.setText( Html.fromHtml(appWebsiteHtml) );
		tvAppWebsite.setClickable(true);
		tvAppWebsite.setMovementMethod(LinkMovementMethod.getInstance());
		
		String ytChannelHtml = "<a href=\""+context.getResources().getString(R.string.yt_channel_link)+"\">"+context.getResources().getString(R.string.yt_channel)+"</a>";
		tvYtChannel.setText( Html.fromHtml(ytChannelHtml) );
		tvYtChannel.setClickable(true);
		tvYtChannel.setMovementMethod(LinkMovementMethod.getInstance());
		
		String fbPageHtml = "<a href=\""+
				context.getResources().getString(R.string.fb_page_link)+"\">"+
				context.getResources().getString(R.string.fb_page)+"</a>";
		tvFbPage.setText( Html.fromHtml(fbPageHtml) );
		tvFbPage.setClickable(true);
		tvFbPage.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		// The rating link keeps the text the layout already gave tvRateApp and only wraps it in an
		// anchor whose target LinkGenerator builds from this app's package name.
		String txt = tvRateApp.getText().toString();
		String rateAppHtml = "<a href=\""+
								LinkGenerator.get(context.getPackageName())+"\">"+
								txt+"</a>";
		tvRateApp.setText( Html.fromHtml(rateAppHtml) );
		tvRateApp.setClickable(true);
		tvRateApp.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		// Built once here and captured by the click handler, so every share sends the same text.
		final String linkToShare = 
				LinkGenerator.getLinkForBrowser(context.getPackageName(), getResources().getString(R.string.share).toLowerCase());
				
		// This is not a real anchor: the underline and the link colour borrowed from tvRateApp
		// make it look like one, and the click listener below does the work.
		tvShareApp.setText(Html.fromHtml("<u>"+tvShareApp.getText().toString()+"</u>"));
		tvShareApp.setTextColor(tvRateApp.getLinkTextColors());
		tvShareApp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				String title = getResources().getString(R.string.share)+
								" "+getResources().getString(R.string.app_name);
				sendIntent.putExtra(Intent.EXTRA_TEXT, linkToShare);
				sendIntent.setType("text/plain");
				// createChooser lets the user pick the receiving app; its title is the share
				// string, a space and the app name.
				getContext().startActivity(Intent.createChooser(sendIntent, title));
			}
		});
		
		
		// Starts with a line break, then adds four anchors separated by two breaks each; each
		// target comes from LinkGenerator given the other app's package name and this app's
		// package name.
		String text = ""; 
		
		text+="<br />";
		
		text+="<a href=\""+
				LinkGenerator.get(getResources().getString(R.string.tcp_terminal_pkg_name), context.getPackageName())+"\">"+
				getResources().getString(R.string.tcp_terminal)+"</a>";
		text+="<br />";
		text+="<br />";
		
		text+="<a href=\""+
				LinkGenerator.get(getResources().getString(R.string.udp_terminal_pkg_name), context.getPackageName())+"\">"+
				getResources().getString(R.string.udp_terminal)+"</a>";
		text+="<br />";
		text+="<br />";
		
		text+="<a href=\""+
				LinkGenerator.get(getResources().getString(R.string.uart_terminal_pkg_name), context.getPackageName())+"\">"+
				getResources().getString(R.string.uart_terminal)+"</a>";
		text+="<br />";
		text+="<br />";
		
		text+="<a href=\""+
				LinkGenerator.get(getResources().getString(R.string.tcp_uart_pkg_name), context.getPackageName())+"\">"+
				getResources().getString(R.string.tcp_uart)+"</a>";
				
		tvOtherApps.setText(Html.fromHtml(text));
		tvOtherApps.setClickable(true);
		tvOtherApps.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		
		
		// a release that no child view consumed closes the view
		otl = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Calling onTouchEvent here keeps each view's own touch handling. A clickable
				// view, such as tvAppWebsite or tvShareApp with its click listener, returns true,
				// so tapping it never closes the screen; a plain label returns false, and its
				// ACTION_UP calls onOk.
				if (v.onTouchEvent(event)==false)
					if (event.getActionMasked()==MotionEvent.ACTION_UP)
						onOk();
				// Returning true marks every event as consumed, so the framework does not pass it
				// to onTouchEvent a second time.
				return true;
			}
		};
		
		// Only direct TextView children of llAbout get the listener; tvBottom and llAbout itself
		// are set explicitly so that touches on them, or on empty space, also close the screen.
		for (int i=0; i<llAbout.getChildCount(); i++) {
			View child = llAbout.getChildAt(i);
			if (child instanceof TextView)
				((TextView) child).setOnTouchListener(otl);
		}
		tvBottom.setOnTouchListener(otl);
		llAbout.setOnTouchListener(otl);
		
		
	}
	
	

	@Override
	public void paint(Canvas g) {  }

	@Override
	public void pointerReleased(int x, int y) { onOk(); }
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
	}
	
	
	@Override
	public void backPressed() {
		onOk();
	}
	
	/**
	 * Every close path in this view ends here: an unhandled touch release, pointerReleased and
	 * backPressed.
	 */
	public abstract void onOk();
	
	

	
	
}
