/*
 * Base type for screen elements, each holding a rectangle in window-relative units that every
 * setter snaps to a 0.02 grid. Subclasses supply drawing, pointer handling, start/stop and their
 * own edit options. This class adds the shared edit menu, hit testing and a distance measure, plus
 * helpers that forward outgoing data to the owning ui. storeParams and loadParams handle the
 * common fields for each subclass's toString and fromString, and clone relies on that pair to copy
 * an item by round-tripping its text.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.callelin.vbutil.VBDataStore;

import java.lang.reflect.Method;

public abstract class UiItem {

	private float x, y, w, h;
	protected boolean isInteractive = true;
	/**
	 * Set by the "lock edit" menu choice and saved with the shared parameters.
	 */
	protected boolean isEditLocked = false;

	public void storeParams(VBDataStore ds) {
		ds.putFloat("x", getX());
		ds.putFloat("y", getY());
		ds.putFloat("w", getW());
		ds.putFloat("h", getH());
		ds.putBoolean("isEditLocked", isEditLocked);
	}
	/**
	 * Absent keys give a zero rectangle and an unlocked item. The values pass through the snapping
	 * setters.
	 */
	public void loadParams(VBDataStore ds) {
		setX(ds.getFloat("x", 0f));
		setY(ds.getFloat("y", 0f));
		setW(ds.getFloat("w", 0f));
		setH(ds.getFloat("h", 0f));
		isEditLocked = ds.getBoolean("isEditLocked", false);
	}
	
	public abstract void start();
	public abstract void stop();

	public float getX() {return x;}
	public float getY() {return y;}
	public float getW() {return w;}
	public float getH() {return h;}

	public void setX(float x)  {this.x = snapToGrid(x);}
	public void setY(float y)  {this.y = snapToGrid(y);}
	public void setW(float w)  {this.w = snapToGrid(w);}
	public void setH(float h)  {this.h = snapToGrid(h);}

	/**
	 * Rounds to the nearest multiple of 0.02, half away from zero, then rounds again to seven
	 * decimals to clear float noise. For example, 0.333 gives n = 17 and nx = 3400000, so the
	 * result is 0.34.
	 */
	private float snapToGrid(float x) {
		float divisor = 0.02f;
		float roundFactor = 10000000f;

		int n;
		if (x>0) {
			n = (int) (x/divisor + 0.5);
		} else {
			n = (int) (x/divisor - 0.5);
		}

		float nx = n * divisor * roundFactor;
		int r;
		if (x > 0) {
			r = (int) (nx + 0.5);
		} else {
			r = (int) (nx - 0.5);
		}
		return r / roundFactor;
	}

	/**
	 * Returns a signed distance: negative inside (minus the gap to the nearest edge) and positive
	 * outside. For a 0.2 by 0.1 rectangle at the origin, its centre point gives -0.05.
	 */
	public float distTo(float x, float y) 
	{
		float xc = getX() + getW()/2f;
		float yc = getY() + getH()/2f;
		float dx = x-xc;
		float dy = y-yc;

		// we're inside 
		if (-getW()/2f<=dx && dx<=getW()/2f && -getH()/2f<=dy && dy<=getH()/2f) { 
			float lx = getW()/2f - dx;
			float rx = dx + getW()/2f;
			float ty = getH()/2f - dy;
			float by = dy + getH()/2f;
			float dmin = min(min(lx, rx), min(ty, by));
			return -dmin;
		} 
		// we are above/below
		else if (-getW()/2f<=dx && dx<=getW()/2f ) {
			// Straight above or below the box, the result is just the vertical gap to the nearer
			// edge.
			if (dy < 0) return -getH()/2f - dy;
			else if (dy > 0) return dy - getH()/2f;
		}
		// we are left/right
		else if (-getH()/2f<=dy && dy<=getH()/2f ) {
			if (dx < 0) return -getW()/2f - dx;
			else if (dx > 0) return dx - getW()/2f;
		}

		// we are outside, nearest to a corner
		float dTopLeft, dTopRight, dBotLeft, dBotRight;
		// Squared distances to the four corners, with y growing downward; only the smallest one
		// gets a square root.
		dTopLeft = (getW()/2f + dx) * (getW()/2f + dx) + (getH()/2f + dy) * (getH()/2f + dy);
		dTopRight = (-getW()/2f + dx) * (-getW()/2f + dx) + (getH()/2f + dy) * (getH()/2f + dy);
		dBotLeft = (getW()/2f + dx) * (getW()/2f + dx) + (-getH()/2f + dy) * (-getH()/2f + dy);
		dBotRight = (-getW()/2f + dx) * (-getW()/2f + dx) + (-getH()/2f + dy) * (-getH()/2f + dy);

		return (float) Math.sqrt(min(min(dTopLeft, dTopRight), min(dBotRight, dBotLeft)));
	}

	public boolean containsPoint(float x, float y)
	{
		// Points on the edges count as inside.
		if (x < this.x) return false;
		if (y < this.y) return false;
		if (x > this.x+w) return false;
		if (y > this.y+h) return false;
		return true;
	}

	/**
	 * Each send helper does nothing until ui is set.
	 */
	protected void send(String instruction) {if (ui == null) return; ui.send(instruction);}
	protected void send(String[] instructions) {if (ui == null) return; ui.send(instructions);}
	protected void sendWithoutCmdEnding(String instruction) {if (ui == null) return; ui.sendWithoutCmdEnding(instruction);}
	protected void sendBytes(byte[] data, int head, int length) {if (ui == null) return; ui.sendBytes(data, head, length);}

	public    abstract void     onPointerDown(float x0, float y0);
	public    abstract void     onPointerUp(float x, float y, float x0, float y0);
	public    abstract void     onPointerMoved(float x, float y, float x0, float y0);
	public    void              receiveData(byte[] data, int len, boolean containsId) {};
	public    abstract void     paint(Canvas canvas);
	protected          void     updateFromVersion(String version) {}

	protected Ui ui;
	protected VBWin prevWin;

	public void openEditOptions()
	{
		// Saved so each menu choice can return to the window that opened the menu. Remove and copy
		// cast it to UiEditor, so the menu expects to be opened from the editor.
		prevWin = MainActivity.win;

		// later checks take precedence
		String itemType = "";
		if (this instanceof UiButton) itemType = "button";
		if (this instanceof UiSlider) itemType = "slider";
		if (this instanceof UiLed) itemType = "led";
		if (this instanceof UiIndicator) itemType = "level indicator";
		if (this instanceof UiTextLog) itemType = "text log";
		if (this instanceof UiAcc) itemType = "accelerometer";
		if (this instanceof UiTextField) itemType = "text field";
		if (this instanceof UiPlot) itemType = "plot";
		if (this instanceof UiImage) itemType = "image";
		if (this instanceof UiTouchPad) itemType = "touchpad";
		if (this instanceof UiKbdConnector) itemType = "kbd connector";
		if (this instanceof UiHeartbeatSender) itemType = "heartbeat sender";
		if (this instanceof UiTouchStopper) itemType = "touch stopper";
		if (this instanceof UiVibrator) itemType = "vibrator";
		if (this instanceof UiFileReceiver) itemType = "file receiver";
		if (this instanceof UiFileSender) itemType = "file sender";
		if (this instanceof UiSpeaker) itemType = "speaker";
		if (this instanceof UiPrintf) itemType = "printf()";
		if (this instanceof UiInputParser) itemType = "input parser";

		final UiItem item = this;

		VBMenu em = new VBMenu(itemType, getItemEditOptions()) {
			@Override
			public void onSelect(String option, int iSelect) {
				if (option.equals("remove")) {
					// stop() runs before removal, then the ui's processing list is refreshed to
					// match.
					UiItem.this.stop();
					((UiEditor)UiItem.this.prevWin).ui.remove(item);
					UiItem.this.ui.updateProcessingItems();
					UiItem.this.prevWin.show();
				}
				else if (option.equals("copy")) {
					((UiEditor)UiItem.this.prevWin).itemToCopy = item;
					UiItem.this.prevWin.show();
				}
				else if (option.equals("lock edit")) {
					item.isEditLocked = true;
					UiItem.this.prevWin.show();
				}
				else {
					// The previous window is shown before dispatching, so any dialog the subclass
					// opens appears over it.
					UiItem.this.prevWin.show();
					UiItem.this.onEditOptionSelected(option);
				}
			}
		};

		// "log to file" is disabled for every item, and buttons also lose "set image".
		em.disableOption("log to file");
		if (this instanceof UiButton) em.disableOption("set image");

		em.show();
	}
	public void onChanged() 
	{
		// Repaints whichever window is current, which is not necessarily prevWin.
		MainActivity.win.repaint();
	}
	public abstract String[] getEditOptions();
	public abstract void onEditOptionSelected(String option);

	/**
	 * The common options come first, so each subclass option sits three places later in the menu.
	 */
	private String[] getItemEditOptions() {
		String[] ee0 = new String[] {"copy", "remove", "lock edit"};
		String[] ee1 = getEditOptions();
		String[] ee = new String[ee0.length + ee1.length];
		int i = 0;
		for (String o : ee0) ee[i++] = o; 
		for (String o : ee1) ee[i++] = o; 
		return ee;
	}

	@Override
	public UiItem clone() {
		try {
			// getDeclaredMethod finds only a fromString declared on the runtime class itself, not
			// an inherited one. A class without its own static fromString, or any failure while
			// invoking it, makes clone return null.
			Method m = this.getClass().getDeclaredMethod("fromString", String.class);
			String s = toString();
			UiItem copy = (UiItem) m.invoke(null, s);
			return copy;
		} catch (Exception e) {
			return null;
		}
	}

	public void paintMoveResizeHint(Canvas canvas, int color) {
		// Draws with the shared Ui paint and changes its style and colour. The text size is set to
		// 20 and restored to the default at the end.
		Paint paint = Ui.paint;
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0);
		paint.setColor(color);
		Ui.setTextSize(20);
		// Converts window fractions to pixels.
		int bx = (int) (getX() * VBWin.w);
		int by = (int) (getY() * VBWin.h);
		int bw = (int) (getW() * VBWin.w);
		int bh = (int) (getH() * VBWin.h);
		
		String s0, s1, s2;
		
		// Items starting in the left half get left-aligned hints that begin at their edges; the
		// others get right-aligned hints that end at them.
		if (bx < VBWin.w/2) {
			paint.setTextAlign(Paint.Align.LEFT);
			s0 = "↙ Drag to move";
			s1 = "← Click to config.";
			s2 = "↖ Drag to resize";
			canvas.drawText(s0, bx, by + (Ui.fontAscent/2), paint);
			canvas.drawText(s1, bx + bw, by + (bh/2), paint);
			canvas.drawText(s2, bx + bw, by + bh - (Ui.fontAscent), paint);
		} 
		else {
			paint.setTextAlign(Paint.Align.RIGHT);
			s0 = "Drag to move ↘";
			s1 = "Click to config. →";
			s2 = "Drag to resize ↗";
			canvas.drawText(s0, bx, by + (Ui.fontAscent/2), paint);
			canvas.drawText(s1, bx, by + (bh/2), paint);
			canvas.drawText(s2, bx + bw, by + bh - (Ui.fontAscent), paint);
		}
		Ui.setDefaultTextSize();
	}

	private float min(float a, float b) { return a < b ? a : b; }
}
