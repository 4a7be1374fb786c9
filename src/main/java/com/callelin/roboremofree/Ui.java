/*
 * Hosts a touch-driven control surface whose items are positioned in coordinates from 0 to 1
 * relative to the window. Touches are kept as pointers that remember where they started. Each
 * touch is routed to the interactive item at or nearest that start point. The layout and its
 * settings are written to a VBDataStore string by toString and read back by fromString, which
 * clone also uses. The send methods add the command ending and the per-layout character delay
 * before passing text to the shared MainActivity connection.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.callelin.vbutil.VBDataStore;
import com.callelin.vbutil.VBLog;

import java.lang.reflect.Method;
import java.util.Vector;

public class Ui extends VBWin {
	public String name;
	public String connectAction;
	/**
	 * Holds the character delay as text. Empty means the global MainActivity.charDelay is used;
	 * onCharDelayStringChanged parses this into charDelay.
	 */
	public String charDelayString;
	/**
	 * ARGB colour as a hex string, applied to the view by onBgColorChanged.
	 */
	public String bgColor;
	/**
	 * Saved format version; start compares it against "2.2.0" to decide whether items need
	 * upgrading.
	 */
	private String version;

	public int charDelay;
	/**
	 * Appended to every command by send; start warns when it is empty.
	 */
	public String commandEnding;

	public RelativeLayout rell;



	/**
	 * Shared by every Ui and by the static drawHintText; each constructor replaces it with a fresh
	 * black, centred, anti-aliased paint.
	 */
	public static Paint paint;




	/**
	 * Touches currently down, in normalized coordinates, each keeping its start point in x0,y0.
	 */
	private Vector<VBPointer> pointers;

	public static final float getDefaultTextSize() {
		return 15.0f;
	}

	public static int fontH;
	public static int fontAscent;
	public static int textOffsetY;
	/**
	 * Scales by density and caches the metrics used to centre text. For example, ascent -14 and
	 * descent 4 give textOffsetY = -(-10)/2 = 5, and fontH = 4 - (-14) = 18.
	 */
	public static final void setTextSize(float newSize) {




		paint.setTextSize( newSize * VBWin.scaledPixelDensity );

		Paint.FontMetrics fm = paint.getFontMetrics();
		textOffsetY = -(int)(fm.ascent + fm.descent) / 2;
		
		fontAscent = (int)paint.getFontMetrics().ascent;
		fontH = (int)(paint.descent() - paint.ascent());
	}

	public static final void setDefaultTextSize() {
		setTextSize(getDefaultTextSize());
	}
	

	public Vector<UiItem> items;
	

	
	/**
	 * A null list gives a default layout holding only a local menu button. A non-null vector is
	 * used as given, not copied.
	 */
	public Ui(Vector<UiItem> param_items) {
		rell = new RelativeLayout(mainActivity);
		addView(rell);
		
		name = "";
		connectAction = "";
		charDelayString = "";
		bgColor = "FFFFFFFF";
		onBgColorChanged();
		version = "2.2.0";
		charDelay = MainActivity.charDelay;
		commandEnding = "\n";

		pointers = new Vector<VBPointer>();

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);

		setDefaultTextSize();

		
		if (param_items == null) {
			items = new Vector<UiItem>();
			
			// Position and size are fractions of the window, so the button keeps its relative
			// place at any screen size.
			UiButton ub = new UiButton(0.02f, 0.02f, 0.2f, 0.15f, "menu");
			ub.local = true;
			ub.releaseAction = "menu";
			items.add(ub);
		}
		else items = param_items;


		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	
	/**
	 * Returns the layout to the same state the constructor builds from null, and also re-derives
	 * charDelay from the now-empty string.
	 */
	public void clear() {
		items = new Vector<UiItem>();
		UiButton ub = new UiButton(0.02f, 0.02f, 0.2f, 0.15f, "menu");
		ub.local = true;
		ub.releaseAction = "menu";
		items.add(ub);
		
		commandEnding = "\n";
		connectAction = "";
		name = "";
		bgColor = "FFFFFFFF";
		onBgColorChanged();
		charDelayString = "";
		onCharDelayStringChanged();
	}
	
	
	
	public void onBgColorChanged() {
		// Parsed as long because values such as FFFFFFFF exceed int range; masking keeps the low
		// 32 bits, so FFFFFFFF becomes -1, opaque white. Non-hex text throws
		// NumberFormatException.
		long L = Long.parseLong(bgColor, 16);
		int c = (int) (L & 0xffffffffL);

		setBackgroundColor(c);
	}
	

	public static double gridSize = 0.1;


	
	public void paint(Canvas cv) {
		
		int itemCount = getItemCount();


		// hints
		if (MainActivity.win == this && itemCount == 1) {
			String t0 = "Welcome to " + mainActivity.appName + "\n\n";
			String t = t0 + "To start, click\n";

			t = t + "menu > edit ui, or\n";

			t = t + "menu > interface > import";
			
			drawHintText(cv, t, w/2, h/2, 0xff808080);
		}




		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			ui.paint(cv);
		}
		
		
		// In the editor, when exactly one item has been added besides the first, the item at index
		// 1 shows how to move and resize it.
		if (itemCount == 2 && MainActivity.win instanceof UiEditor) {
			UiItem ui = getItem(1);
			ui.paintMoveResizeHint(cv, Color.WHITE);
		}
	}
	
	
	/**
	 * Stops every item before saving the layout to shared preferences and stopping VBAcc.
	 */
	public void stop() {
		int itemCount = getItemCount();
		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			ui.stop();
		}
		
		MainActivity.saveCurUiToSharedPrefs();
		VBAcc.stop();
	}
	
	
	public void start() {
		// Refreshes charDelay first so items started below see the current value.
		onCharDelayStringChanged();
		
		int itemCount = getItemCount();

		// Layouts loaded from another format version, including one saved with no version key, are
		// upgraded item by item once. The version is then set so the upgrade does not repeat.
		if (!version.equals("2.2.0")) {
			for (int i=0; i<itemCount; i++) {
				UiItem ui = getItem(i);
				if (ui == null) continue;
				
				ui.updateFromVersion(version);
			}
			version = "2.2.0";
		}


		

		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			ui.start();
		}

		
		
		// An empty ending would send commands with no terminator, so the user is alerted.
		if (commandEnding.length() == 0) {
			mainActivity.showAlertCommandEndingEmptyString();
		}
	}


	public void updateProcessingItems() {
		int itemCount = getItemCount();
		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			if (ui instanceof UiProcessingItem) {
				((UiProcessingItem)ui).updateAction();
			}
		}
	}
	
	
	/**
	 * When back is disabled while connected, a live connection blocks leaving the activity.
	 */
	public void backPressed() {
		if (MainActivity.backDisabledWhenConnected) {
			if (MainActivity.con != null) {
				mainActivity.makeToast("first disconnect");
				return;
			}
		}
		
		mainActivity.finish();
	}
	


	
	
	/**
	 * Coordinates are divided by the view size into the 0..1 item space. Pointer IDs are not kept:
	 * ups and moves are matched to the stored pointer nearest the event position.
	 */
	public boolean onTouchEvent(MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				float x = event.getX() / w;
				float y = event.getY() / h;
	
				VBPointer pointerNew = new VBPointer();
				
				pointerNew.x0 = x;
				pointerNew.x = x;
				pointerNew.y0 = y;
				pointerNew.y = y;
	
				pointers.add(pointerNew);
				
				onPointerDown(x, y);
			}

			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
				int ai = event.getActionIndex();
				
				float x = event.getX(ai) / w;
				float y = event.getY(ai) / h;
	
				VBPointer pointerNew = new VBPointer();
				
				pointerNew.x0 = x;
				pointerNew.x = x;
				pointerNew.y0 = y;
				pointerNew.y = y;
	
				pointers.add(pointerNew);
				
				onPointerDown(x, y);
			}
			
			
			
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				float x = event.getX() / w;
				float y = event.getY() / h;
				
				int pointerCount = pointers.size();
				// ACTION_UP ends the last touch; a mismatched count is logged, but the first
				// stored pointer is still released so the list does not keep stale entries.
				if (pointerCount != 1) {
					debug("err: ACTION_UP with pointerCount = " + pointerCount);
				}
				
				if (pointerCount > 0) {
					VBPointer oldPointer = pointers.elementAt(0);
					
					oldPointer.x = x;
					oldPointer.y = y;
					onPointerUp(oldPointer.x, oldPointer.y, oldPointer.x0, oldPointer.y0);
					
					pointers.remove(oldPointer);
				}
			}

			if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				int ai = event.getActionIndex();
				
				float x = event.getX(ai) / w;
				float y = event.getY(ai) / h;
				
				int pointerCount = pointers.size();
				
				// find closest pointer
				float minD = 10f * 10f * 10f * 10f * 10f * 10f;
				for (int i=0; i<pointerCount; i++) {
					VBPointer oldPointer = pointers.elementAt(i);
					float d2 = (oldPointer.x - x) * (oldPointer.x - x) + (oldPointer.y - y) * (oldPointer.y - y);
					if (d2 < minD) {
						minD = d2;
					}
				}
				
				// release it
				for (int i=0; i<pointerCount; i++) {
					VBPointer oldPointer = pointers.elementAt(i);
					float d2 = (oldPointer.x - x) * (oldPointer.x - x) + (oldPointer.y - y) * (oldPointer.y - y);
					if (d2 == minD) {
						oldPointer.x = x;
						oldPointer.y = y;
						onPointerUp(oldPointer.x, oldPointer.y, oldPointer.x0, oldPointer.y0);

						pointers.remove(oldPointer);
						
						break;
					}
				}
			}
			
			
			// A cancelled gesture releases every pointer still down.
			if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
				while (pointers.size() > 0) {
					VBPointer oldPointer = pointers.elementAt(0);
					onPointerUp(oldPointer.x, oldPointer.y, oldPointer.x0, oldPointer.y0);
					pointers.remove(oldPointer);
				}
			}
			
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				int ec = event.getPointerCount();
				// Each reported pointer moves its nearest stored pointer, so two fingers close
				// together may both update the same entry.
				for (int ei=0; ei<ec; ei++) {
					float x = event.getX(ei) / w;
					float y = event.getY(ei) / h;

					
					// find closest pointer
					int pointerCount = pointers.size();
					float minD = 10f * 10f * 10f * 10f * 10f * 10f;
					for (int i=0; i<pointerCount; i++) {
						VBPointer oldPointer = pointers.elementAt(i);
						float d2 = (oldPointer.x - x) * (oldPointer.x - x) + (oldPointer.y - y) * (oldPointer.y - y);
						if (d2 < minD) {
							minD = d2;
						}
					}

					// move it
					for (int i=0; i<pointerCount; i++) {
						VBPointer oldPointer = pointers.elementAt(i);
						float d2 = (oldPointer.x - x) * (oldPointer.x - x) + (oldPointer.y - y) * (oldPointer.y - y);
						if (d2 == minD) {
							oldPointer.x = x;
							oldPointer.y = y;
							onPointerMoved(oldPointer.x, oldPointer.y, oldPointer.x0, oldPointer.y0);
								
							break;
						}
					}
				}
			}
		

		
		return true;
	}
	
	

	
	public void onPointerDown(float x, float y) {
		if (items == null) return;
		UiItem ui = getItem(x, y);
		if (ui != null) ui.onPointerDown(x, y);

		
		repaint();		
	}
	
	
	
	/**
	 * Routed by the start point, not the current one, so a drag stays with the item it began on
	 * even after the finger leaves it.
	 */
	public void onPointerMoved(float x, float y, float x0, float y0) {
		if (items == null) return;
		
		UiItem ui = getItem(x0, y0);
		if (ui != null) ui.onPointerMoved(x, y, x0, y0);
		
		repaint();
	}
	
	
	
	/**
	 * Like moves, releases go to the item found at the touch's start point.
	 */
	public void onPointerUp(float x, float y, float x0, float y0) {
		if (items == null) return;
		
		UiItem ui = getItem(x0, y0);
		if (ui != null) ui.onPointerUp(x, y, x0, y0);
		
		repaint();
	}
	
	
	
	
	/**
	 * Returns the first interactive item in list order that contains the point. Otherwise it
	 * returns the interactive item with the smallest distTo, with ties going to the earliest. It
	 * gives null when no item is interactive or every distance is at least 1e4.
	 */
	private UiItem getItem(float x, float y) {
		if (items == null) return null;
		
		int itemCount = getItemCount();
		if (itemCount == 0) return null;


		// if point is inside item
		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;

			if (!ui.isInteractive) continue;
			
			if (ui.containsPoint(x, y)) {
				return ui;
			}
		}
		
		// return closest

		float minD = 1e4f;
		
		
		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			if (!ui.isInteractive) continue;
			
			float d = ui.distTo(x, y);
			if (d < minD) minD = d;
		}
		
		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			if (!ui.isInteractive) continue;
			
			float d = ui.distTo(x, y);
			if (d == minD) {
				return ui;
			}
		}
		
		return null;
	}
	
	
	

	
	/**
	 * Items are stored under their index as a string ("0", "1", ...); null entries are skipped,
	 * leaving gaps that fromString logs.
	 */
	public String toString() {
		VBDataStore ds = new VBDataStore();
		
		int itemCount = getItemCount();
		
		ds.putInt("itemCount", itemCount);
		
		ds.putString("name", name);
		ds.putString("commandEnding", commandEnding);
		ds.putString("connectAction", connectAction);
		ds.putString("charDelay", charDelayString);
		ds.putString("bgColor", bgColor);
		ds.putString("version", version);
		
		for (int i=0; i<itemCount; i++) {
			UiItem ui = getItem(i);
			if (ui == null) continue;
			ds.putUiItem(""+i, ui);
		}
		
		return ds.toString();
	}
	
	
	
	
	/**
	 * The default menu button from the constructor is discarded by replacing the list, so only
	 * stored items remain. Missing keys fall back to defaults.
	 */
	public static Ui fromString(String s) {
		Ui ui = new Ui(null);
		ui.items = new Vector<UiItem>();

		
		VBDataStore ds = VBDataStore.fromString(s);
		
		int itemCount = ds.getInt("itemCount", 0);

		for (int i=0; i<itemCount; i++) {
			UiItem item = ds.getUiItem(""+i, null);
			if (item != null) ui.addItem(item);
			else {
				VBLog.log("Ui fromString err: item==null");
			}
		}
		
		
		
		ui.name = ds.getString("name", "");
		ui.commandEnding = ds.getString("commandEnding", "\n");
		ui.connectAction = ds.getString("connectAction", "");
		// Without stored values, the constructor's empty delay and white background are kept.
		ui.charDelayString = ds.getString("charDelay", ui.charDelayString);
		ui.bgColor = ds.getString("bgColor", ui.bgColor);
		ui.onBgColorChanged();
		ui.version = ds.getString("version", "");
		
		
		return ui;
	}

	
	

	/**
	 * Returns false and shows an error, leaving charDelay unchanged, for "-5" (negative) or "abc"
	 * (parse error). "" restores the global delay.
	 */
	public boolean onCharDelayStringChanged() {
		if (charDelayString.length() == 0) {
			charDelay = MainActivity.charDelay;
			return true;
		}
		
		try {
			int newCharDelay = Integer.parseInt(charDelayString);
			if (newCharDelay < 0) {
				mainActivity.showError("charDelay error", "value can not be negative.");
				return false;
			}
			charDelay = newCharDelay;
		} catch (Exception e) {
			mainActivity.showError("charDelay parse error", e.toString());
			return false;
		}
		
		return true;
	}





	/**
	 * Sets the item's back-reference to this Ui while holding the list lock.
	 */
	public void addItem(UiItem ui) {
		synchronized(items) {
			items.add(ui);
			ui.ui = this;
		}
	}
	public void addItem(int index, UiItem ui) {
		synchronized(items) {
			items.add(index, ui);
			ui.ui = this;
		}
	}
	

	public boolean hasNoItems() {
		if (items == null) return true;
		synchronized (items) {
			if (items.size() == 0) {
				return true;
			}
			return false;
		}
	}
	
	public int getItemCount() {
		if (items == null) return 0;
		synchronized (items) {
			return items.size();
		}
	}
	
	/**
	 * An index past the end yields null instead of throwing.
	 */
	public UiItem getItem(int index) {
		synchronized (items) {
			if (index >= items.size()) return null;
			return items.elementAt(index);
		}
	}
	

	
	public void remove(UiItem ui) {
		synchronized (items) {
			items.remove(ui);
		}
	}
	
	
	
	
	/**
	 * Silently drops the command when there is no connection or it is not ready. The connection's
	 * delay is overwritten on each send.
	 */
	public void send(String sOrig) {
		VBConnection con = MainActivity.con;
		if (con == null) return;
		if (!con.ready) return;
		
		con.charDelay = charDelay;
		con.send(sOrig + commandEnding);
	}

	/**
	 * Empty strings are skipped, so {"a", "", "b"} with "\n" sends "a\nb\n" in a single call.
	 */
	public void send(String[] ss) {
		VBConnection con = MainActivity.con;
		if (con == null) return;
		if (!con.ready) return;
		
		String s = "";

		
		for (int i=0; i<ss.length; i++) {
			if (ss[i].length() > 0) s += ss[i] + commandEnding;
		}

		
		con.charDelay = charDelay;
		con.send(s);
	}
	
	/**
	 * Raw bytes are sent without the command ending.
	 */
	public void sendBytes(byte[] ba, int offset, int length) {
		VBConnection con = MainActivity.con;
		if (con == null) return;
		if (!con.ready) return;
		
		con.charDelay = charDelay;
		con.sendBytes(ba, offset, length);
	}

	public void sendWithoutCmdEnding(String s) {
		VBConnection con = MainActivity.con;
		if (con == null) return;
		if (!con.ready) return;
		
		con.charDelay = charDelay;
		con.send(s);
	}
	
	
	


	/**
	 * Round-trips through toString and a fromString looked up on the runtime class.
	 * getDeclaredMethod finds only a fromString declared by that exact class, and any failure
	 * returns null.
	 */
	public Ui clone() {
		try {
			Class cls = getClass();
			Class[] paramTypes = new Class[1];
			paramTypes[0] = String.class;
	        Method m = cls.getDeclaredMethod( "fromString", paramTypes );
	        String s = toString();
	        Object[] paramValues = new Object[1];
	        paramValues[0] = s;
	        
	        Ui ui = (Ui)m.invoke(null, paramValues);
		
	        return ui;
		} catch (Exception e) {
			return null;
		}
	}
	
	


	public void unlockEditAll() {
		for (UiItem ui : items) {
			ui.isEditLocked = false;
		}
	}

	
	

	// text is always centered on the window, xc and yc are not used
	public static void drawHintText(Canvas cv, String t, int xc, int yc, int color) {
		// Changes the shared paint; only the text size is restored to the default at the end.
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setStrokeWidth(0.0f);
		paint.setColor(color);
		setTextSize(22f);
		
		
		String ss[] = t.split("\n");
		int n = ss.length;
		// For 4 lines with fontH 30, th is 120.5, so the first baseline sits about 60 pixels above
		// the window centre.
		float th = fontH * n + 0.5f;
		int x = w/2;
		int y = (int)(h/2 - th/2.0f);
		
		for (int i=0; i<n; i++) {
			cv.drawText(ss[i], x, y + fontH * i, paint);
		}
		
		setDefaultTextSize();
	}
	
}
