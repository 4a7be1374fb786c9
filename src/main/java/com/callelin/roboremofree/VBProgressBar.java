/*
 * Draws a horizontal bar from two bitmaps the size of the bar, a background and a colored progress
 * image. Both are filled by doubleGradientRoundCorners with a vertical two-stage gradient and
 * rounded, soft-edged corners. layout stores position and size and rebuilds a bitmap only when its
 * size differs. setProgress and setMax recompute progressRect, whose width is the filled share.
 * draw paints the whole background, then the left slice of the progress bitmap.
 */
package com.callelin.roboremofree;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class VBProgressBar {

	private BitmapFactory.Options bitmapOptions;
	private Paint paint = new Paint();
	
	private Bitmap backgroundBitmap;
	private Bitmap progressBitmap;
	private Rect progressRect;
	private int x;
	private int y;
	private int w;
	private int h;
	protected int max;
	protected int progress;
	private String color;

        public VBProgressBar(Context c) {
	
		this.paint.setColor(Color.BLACK);
		paintFill(false);
		paint.setStrokeWidth(0);

		// set transparency method for bitmaps
		bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	public void draw(Canvas c){
		
		Bitmap b;
		
		b = backgroundBitmap;
		if(b != null) {
			c.drawBitmap(b, x, y, null);
		}	

		b = progressBitmap;
		if(b != null) {
			// The bitmap's own part starts at its origin, whatever the bar's position.
			c.drawBitmap(b, new Rect(0, 0, progressRect.width(), progressRect.height()), progressRect, null);
		}
		
	}
	
	
	private void updateProgressRect(){
		// Rounds to nearest: w=100, progress=1, max=3 gives (100+1)/3 = 33 pixels. max must be
		// nonzero, and layout calls this too, so max is needed before the first layout.
		int progressWidth = (w * progress + max / 2) / max;
		
		progressRect = new Rect(x, y, x + progressWidth, y + h);
	}
	
	
	public void layout(int x, int y, int w, int h){
		
		this.x = x;
		this.y = y;

		this.w = w;
		this.h = h;
		
		updateProgressRect();
		
		// background
		int bw = 0;
		int bh = 0;

		Bitmap b = backgroundBitmap;
		if(b != null) {
			bw = b.getWidth();
			bh = b.getHeight();
		}

		// A missing bitmap counts as 0 by 0, so the first layout builds one unless w and h are
		// both 0; later calls with an unchanged size reuse it.
		if(bw != w || bh != h) {
			int[] pixels = new int[w * h];

			int colorA = 0xFF9D9E9D;
			int colorB = 0xFF5A5D5A;
			int colorC = 0xFF747674;

			float ratio = 0.75f;
			int startA = 270;

			doubleGradientRoundCorners(pixels, w, h, 5, colorA, colorB, ratio, colorC, startA);

			backgroundBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		}
		
		
		// progress
		int pw = 0;
		int ph = 0;
				
		b = progressBitmap;
		if(b != null){
			pw = b.getWidth();
			ph = b.getHeight();
		}

		
		if(pw != w || ph != h){

			int[] pixels = new int[w * h];
			int colorA, colorB, colorC;
			
			// setColor must have been called before this runs, since color is compared here; "r",
			// "g" and "b" each pick a palette and any other value takes the last one.
			if (color.equals("r")){
				colorA = 0xFFFF012B;
				colorB = 0xFFFF0149;
				colorC = 0xFFFF0131;
			}else if(color.equals("g")){
				colorA = 0xFF31FF01;
				colorB = 0xFF4FFF01;
				colorC = 0xFF37FF01;
			}else if(color.equals("b")){
				colorA = 0xFF0131FF;
				colorB = 0xFF014FFE;
				colorC = 0xFF0137FF;
			}else{
				colorA = 0xFFFFD300;
				colorB = 0xFFFFB600;
				colorC = 0xFFFFCB00;
			}
			
			float ratio = 0.75f;
			int startA = 270;
			
			doubleGradientRoundCorners(pixels, w, h, 5, colorA, colorB, ratio, colorC, startA);

			progressBitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		}
		
		
	}
	
	/**
	 * Clamps to 0..max and recomputes progressRect.
	 */
	public void setProgress(int p){

		if(p < 0) p = 0;
		if(p > max) p = max;
		
		this.progress = p;
		updateProgressRect();
	}

	public void setMax(int m){

		this.max = m;

		updateProgressRect();
	}
	
	
	// |-----------------------------------------------|
	// |                CUSTOM PAINT                   |
	// |-----------------------------------------------|
	private void paintFill(boolean b){

		if(b) {
			paint.setStyle(Paint.Style.FILL);
		}else{
			paint.setStyle(Paint.Style.STROKE);
		}
	}


	private static int colorMix(int c0, float scale0, int c1, float scale1) {
		
		// Each channel is the weighted sum of the two inputs' channels, truncated and clamped to
		// 0..255; e.g. 0xFF202020 and 0xFF404040 at 0.5 each give alpha 255 and 0x30 in each color
		// channel.
		int a = (int)(( (c0>>8>>8>>8)     & 0xff )*scale0 + (( (c1)>>8>>8>>8     & 0xff )*scale1));
		int r = (int)(( (c0>>8>>8)     & 0xff )*scale0 + (( (c1)>>8>>8     & 0xff )*scale1));
		int g = (int)(( (c0>>8) & 0xff )*scale0 + (( (c1)>>8 & 0xff )*scale1));
		int b = (int)(( (c0)     & 0xff )*scale0 + (( (c1)     & 0xff )*scale1));
		if(a<0) a=0;
		if(r<0) r=0;
		if(g<0) g=0;
		if(b<0) b=0;
		if(a>0xff) a=0xff;
		if(r>0xff) r=0xff;
		if(g>0xff) g=0xff;
		if(b>0xff) b=0xff;
		
		// Four 8-bit left shifts push the initial 0xFF out of the int entirely, leaving a, r, g
		// and b packed as ARGB.
		int color = 0xFF000000;
		
		color = (color<<8) + a;
		color = (color<<8) + r;
		color = (color<<8) + g;
		color = (color<<8) + b;
		
		return color;
	}
	


	
	private static void doubleGradientRoundCorners(int[] pixels, int w, int h, int r, int c0, int c1, float r1, int c2, int angle) {
	
		// The corner radius is scaled by density and rounded to pixels, then capped at half the
		// width and half the height.
		r = (int)(r*VBWin.density + 0.5f);
		
		// |-----------------------------------------------|
		if(r > w/2) r = w/2;
		if(r > h/2) r = h/2;
		// |-----------------------------------------------|
		
		int bw = w-1-r;
		int bh = h-1-r;
		
		for(int i=0;i<pixels.length;i++) {
			int x = i % w;
			int y = i / w;

			float c0ratio, c1ratio;
			double transparentRatio;
			
			int col = 0xFF000000;

			// y1 runs from 0 on the top row to 1 on the bottom row; with r1 = 0.75 and h = 41, row
			// 15 gives 0.375, an even c0/c1 mix, and row 40 gives pure c2.
			float y1 = (float) y / (h-1);
			
			if (y1 < r1) {
				c0ratio = (r1 - y1) / r1;
				c1ratio = y1 / r1;
				col = colorMix(c0, c0ratio, c1, c1ratio);
			} else {
				y1 = (y1 - r1) / (1 - r1);
				c0ratio = 1 - y1;
				c1ratio = y1;
				col = colorMix(c1, c0ratio, c2, c1ratio);
				
			
			}
			
			
			// |-----------------------------------------------|
			// round corners: transparent outside, one pixel fading edge
			int rOut = r + 1;
			// transparentCol is col with alpha 0; a pixel at distance s = r + 0.25 from a corner's
			// center mixes 0.25 of it with 0.75 of col, giving alpha 191.
			int transparentCol = col & 0xFFFFFF;
			
			if(x<r && y<r) {
				int xx = x-r;
				int yy = y-r;
				double s = Math.sqrt(xx * xx + yy * yy);
				if(s>rOut) col=0;
				else if(s>r) {	
					transparentRatio = s-r;
					col = colorMix(transparentCol,(float)transparentRatio, col,1-(float)transparentRatio);
				}
			}	
			if(x>bw && y<r) {
				int xx = x-bw;
				int yy = y-r;
				double s = Math.sqrt(xx * xx + yy * yy);
				if(s>rOut) col=0;
				else if(s>r) {	
					transparentRatio = s-r;
					col = colorMix(transparentCol,(float)transparentRatio, col,1-(float)transparentRatio);
				}
			}		
			if(x>bw && y>bh) {
				int xx = x-bw;
				int yy = y-bh;
				double s = Math.sqrt(xx * xx + yy * yy);
				if(s>rOut) col=0;
				else if(s>r) {	
					transparentRatio = s-r;
					col = colorMix(transparentCol,(float)transparentRatio, col,1-(float)transparentRatio);
				}
			}
			if(x<r && y>bh) {
				int xx = x-r;
				int yy = y-bh;
				double s = Math.sqrt(xx * xx + yy * yy);
				if(s>rOut) col=0;
				else if(s>r) {	
					transparentRatio = s-r;
					col = colorMix(transparentCol,(float)transparentRatio, col,1-(float)transparentRatio);
				}
			}
			// |-----------------------------------------------|
			
			
			pixels[i] = col;
		}
	}

	/**
	 * Dropping the progress bitmap makes the next layout rebuild it with the new palette.
	 */
	public void setColor(String s) {
		this.color = s;
		progressBitmap = null;
	}
}
