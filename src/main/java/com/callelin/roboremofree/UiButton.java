/*
 * Defines a screen button that draws itself as a pressed or released image (or a drawable
 * background when no image is set), sends a press action on touch down and a release action on
 * touch up, and can repeat them on a timer while held. Actions go either to a connection through
 * send() or to the main activity as local actions, chosen by the local flag. When both actions
 * share a leading word, that word becomes the id and only the rest is sent as the value. State is
 * saved to a VBDataStore string by toString() and rebuilt by fromString(), and edit dialogs change
 * fields then call onChanged().
 */
package com.callelin.roboremofree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbutil.VBDataStore;

import java.util.Timer;
import java.util.TimerTask;

public class UiButton extends ProcessableUiItem {
	public String pressAction;
	public String releaseAction;
	
	/**
	 * Repeat timings as entered, in milliseconds; an empty string means unset, and the int copies
	 * below hold the parsed values used by the timer.
	 */
	public String repeatDelay;
	public String repeatPeriod;
	public int repeatDelayInt;
	public int repeatPeriodInt;
	
	public boolean repeatReleaseAction;
	
	public boolean alwaysPressed;
	public boolean local;
	public String text;
	private float textSize;
	
	private String id;
	
	/**
	 * Set by press() and cleared by release() or stop(); paint() uses it to choose the image and
	 * the text color.
	 */
	private boolean pressed;
	private boolean keepRatio;
	private boolean filter;
	
	private View pressedView;
	private View releasedView;
	
	private Bitmap pressBitmap;
	/**
	 * Cached copy of pressBitmap at the last drawn size, rebuilt in paint() when that size no
	 * longer matches.
	 */
	private Bitmap scaledPressBitmap;
	private Bitmap releaseBitmap;
	private Bitmap scaledReleaseBitmap;
	/**
	 * Hex text of the image bytes, which is what toString() saves; empty when no image was chosen.
	 */
	private String pressBitmapDataString;
	private byte[] pressBitmapData;
	private String releaseBitmapDataString;
	private byte[] releaseBitmapData;
	
	/**
	 * Non-null only while a held button repeats; a new press() cancels any previous timer first.
	 */
	private Timer repeatTimer;

	
	@Override
	public String toString() {
		// Base item parameters go in first, then the button's own keys; fromString() reads the
		// same keys back.
		VBDataStore datastore = new VBDataStore();
		storeParams(datastore);
		
		datastore.putString("text", text);
		datastore.putBoolean("pressed", pressed);
		datastore.putString("pressAction", pressAction);
		datastore.putString("releaseAction", releaseAction);
		
		datastore.putString("repeatDelay", repeatDelay);
		datastore.putString("repeatPeriod", repeatPeriod);
		datastore.putBoolean("repeatReleaseAction", repeatReleaseAction);
		
		datastore.putBoolean("alwaysPressed", alwaysPressed);
		datastore.putBoolean("local", local);
		datastore.putFloat("textSize", textSize);
		
		datastore.putString("pbds", pressBitmapDataString);
		datastore.putString("rbds", releaseBitmapDataString);
		
		datastore.putBoolean("keepRatio", keepRatio);
		datastore.putBoolean("filter", filter);
		
		return datastore.toString();
	}



	public static UiButton fromString(String str) {
		UiButton btn = new UiButton();
		VBDataStore datastore = VBDataStore.fromString(str);
		// Both actions must be loaded before onActionsChanged(), because the id depends on the two
		// together.
		btn.loadParams(datastore);
		
		btn.text = datastore.getString("text", "");
		btn.pressed = datastore.getBoolean("pressed", false);
		
		btn.pressAction = datastore.getString("pressAction", "");
		btn.releaseAction = datastore.getString("releaseAction", "");
		btn.onActionsChanged();
		
		// A missing key defaults to true, matching init().
		btn.repeatReleaseAction = datastore.getBoolean("repeatReleaseAction", true);
		
		btn.repeatDelay = datastore.getString("repeatDelay", btn.repeatDelay);
		btn.repeatPeriod = datastore.getString("repeatPeriod", btn.repeatPeriod);
		// Values come from the strings loaded above; a non-numeric string makes Integer.parseInt
		// throw here.
		btn.updateRepeatInts();
		
		btn.alwaysPressed = datastore.getBoolean("alwaysPressed", false);
		btn.local = datastore.getBoolean("local", false);
		btn.textSize = datastore.getFloat("textSize", Ui.getDefaultTextSize());
		
		btn.pressBitmapDataString = datastore.getString("pbds", btn.pressBitmapDataString);
		btn.releaseBitmapDataString = datastore.getString("rbds", btn.releaseBitmapDataString);
		
		// stored images are discarded, so none are restored below
		btn.pressBitmapDataString = "";
		btn.releaseBitmapDataString = "";
		if(btn.pressBitmapDataString.length() > 0) {
			btn.pressBitmapData = MainActivity.hexStringToByteArray(btn.pressBitmapDataString);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			btn.pressBitmap = BitmapFactory.decodeByteArray(btn.pressBitmapData, 0, btn.pressBitmapData.length, opt);
		}
		if(btn.releaseBitmapDataString.length() > 0) {
			btn.releaseBitmapData = MainActivity.hexStringToByteArray(btn.releaseBitmapDataString);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			btn.releaseBitmap = BitmapFactory.decodeByteArray(btn.releaseBitmapData, 0, btn.releaseBitmapData.length, opt);
		}
		
		btn.keepRatio = datastore.getBoolean("keepRatio", false);
		btn.filter = datastore.getBoolean("filter", false);
		
		return btn;
	}

	
	
	public void init() {
		pressAction = "";
		releaseAction = "";
		id = "";
		
		text = "";
		textSize = Ui.getDefaultTextSize();
		
		pressBitmapDataString = "";
		releaseBitmapDataString = "";

		repeatReleaseAction = true;
		repeatDelay = "";
		repeatPeriod = "";
		updateRepeatInts();
		
		// These views draw the default look whenever no image bitmap is available for the current
		// state.
		pressedView = new View(VBWin.mainActivity);
		pressedView.setBackgroundResource(R.drawable.btn_pressed2);
		
		releasedView = new View(VBWin.mainActivity);
		releasedView.setBackgroundResource(R.drawable.btn2);
	}

	
	/**
	 * An empty string leaves the matching int at its previous value, so the ints are meaningful
	 * only while their string is non-empty.
	 */
	private void updateRepeatInts() {
		if(repeatDelay.length() > 0) {
			repeatDelayInt = Integer.parseInt(repeatDelay);
		}
		if(repeatPeriod.length() > 0) {
			repeatPeriodInt = Integer.parseInt(repeatPeriod);
		}
	}
	
	
	public UiButton(float x, float y, float w, float h, String text) {
		super();
		init();
		setX(x);
		setY(y);
		setW(w);
		setH(h);
		this.text = text;
	}
	
	
	public UiButton() {
		super();
		init();
	}
	
	
	@Override
	public void paint(Canvas cvs) {
		// Item geometry is stored as fractions of the window; for example getX() 0.25 with VBWin.w
		// 800 gives x 200.
		int x = (int)(getX() * VBWin.w);
		int y = (int)(getY() * VBWin.h);
		int w = (int)(getW() * VBWin.w);
		int h = (int)(getH() * VBWin.h);
		
		if(pressed) {
			int curW = 0;
			int curH = 0;
			if(scaledPressBitmap != null) {
				curW = scaledPressBitmap.getWidth();
				curH = scaledPressBitmap.getHeight();
			}
			// The scaled cache is rebuilt whenever its size differs from the target box, so a
			// resize redraws from the original bitmap.
			if(curW != w || curH != h) {
				if(pressBitmap != null) {
					scaledPressBitmap = MainActivity.scaleImage(pressBitmap, w, h, keepRatio, filter);
				}
			}
			
			if(scaledPressBitmap != null) {
				// A scaled image smaller than the box, as with keepRatio, is centered: box width
				// 200 and image width 150 give an offset of 25.
				cvs.drawBitmap(scaledPressBitmap, x + (w - scaledPressBitmap.getWidth()) / 2, y + (h - scaledPressBitmap.getHeight()) / 2, null);
			} else {
				pressedView.layout(0, 0, w, h);
				cvs.save();
				cvs.translate(x, y);
				pressedView.draw(cvs);
				cvs.restore();
			}
		} else {
			int curW = 0;
			int curH = 0;
			if(scaledReleaseBitmap != null) {
				curW = scaledReleaseBitmap.getWidth();
				curH = scaledReleaseBitmap.getHeight();
			}
			if(curW != w || curH != h) {
				if(releaseBitmap != null) {
					scaledReleaseBitmap = MainActivity.scaleImage(releaseBitmap, w, h, keepRatio, filter);
				}
			}
			
			if(scaledReleaseBitmap != null) {
				cvs.drawBitmap(scaledReleaseBitmap, x + (w - scaledReleaseBitmap.getWidth()) / 2, y + (h - scaledReleaseBitmap.getHeight()) / 2, null);
			} else {
				releasedView.layout(0, 0, w, h);
				cvs.save();
				cvs.translate(x, y);
				releasedView.draw(cvs);
				cvs.restore();
			}
		}
		
		// Ui.paint is shared, so the style, color and text size are set on each paint and the text
		// size is restored afterwards.
		Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
		Ui.paint.setTextAlign(Paint.Align.CENTER);
		Ui.paint.setStrokeWidth(0);
		if(pressed) {
			Ui.paint.setColor(0xffffffff);
		} else {
			Ui.paint.setColor(0xff000000);
		}
		
		Ui.setTextSize(textSize);
		cvs.drawText(text, x + w / 2, y + h / 2 + Ui.textOffsetY, Ui.paint);
		Ui.setDefaultTextSize();
	}

	@Override
	public void onChanged() {
		super.onChanged();
	}

	
	/**
	 * The id is the press action's text before its first space, and it is kept only if the release
	 * action starts with it and a space. For example, "led 1" and "led 0" give id "led". Any other case leaves
	 * id empty, so actions are sent as they are.
	 */
	private void onActionsChanged() {
		id = "";
		if(pressAction.length() == 0) return;
		if(releaseAction.length() == 0) return;
		
		int spaceIndex = pressAction.indexOf(" ");
		if(spaceIndex == -1) return;
		id = pressAction.substring(0, spaceIndex);
		if(!releaseAction.startsWith(id + " ")) {
			id = "";
			return;
		}
		
		onIdChanged();
	}

	
	@Override
	public int hasThisId(String id) {
		// Returns 0 on a match and -1 otherwise; an empty id matches only an empty query.
		if(this.id.equals(id)) {
			return 0;
		} else {
			return -1;
		}
	}

	
	@Override
	public String getValueForPrintf(String id) {
		if(this.id.equals(id)) {
			// Gives the release action's value after the id and its space; for id "led" and
			// release action "led 0" this returns "0".
			return releaseAction.substring(id.length() + 1);
		} else {
			return "0";
		}
	}
	

	@Override
	protected void send(String action) {
		// With no id the whole action string is sent; otherwise the id and value are sent apart,
		// so "led 1" becomes id "led" and value "1".
		if(id.length() == 0) {
			sendNoProcess(action);
		} else {
			String value;
			value = action.substring(id.length() + 1);
			send(id, value);
		}
	}

	
	public void press() {
		pressed = true;
		if(pressAction.length() > 0) {
			if(local) {
				// The window is saved before the local action runs; if the action switched
				// windows, the button is released at once and no repeat timer is started.
				VBWin win = MainActivity.win;
				VBWin.mainActivity.executeLocalAction(pressAction);
				if(MainActivity.win != win) {
					release();
					return;
				}
			} else {
				send(pressAction);
			}
		}
		
		// Local copies keep the settings fixed for this press; with a period and no delay the
		// delay falls back to the period, so period "200" gives a first repeat at 200 ms and then
		// every 200 ms.
		String repeatDelay = this.repeatDelay;
		String repeatPeriod = this.repeatPeriod;
		int repeatDelayInt = this.repeatDelayInt;
		int repeatPeriodInt = this.repeatPeriodInt;
		
		if(repeatPeriod.length() > 0) {
			if(repeatDelay.length() == 0) {
				repeatDelayInt = repeatPeriodInt;
			}
			
			if(repeatTimer != null) {
				repeatTimer.cancel();
				repeatTimer = null;
			}
			repeatTimer = new Timer();
			// Each tick runs on the Timer's own thread and sends the release action (when enabled)
			// and then the press action, so a receiver sees a fresh press-release pair.
			repeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(repeatReleaseAction && releaseAction.length() > 0) {
						if(local) {
							VBWin.mainActivity.executeLocalAction(releaseAction);
						} else {
							send(releaseAction);
						}
					}
					
					if(pressAction.length() > 0) {
						if(local) {
							VBWin.mainActivity.executeLocalAction(pressAction);
						} else {
							send(pressAction);
						}
					}
				}
			}, repeatDelayInt, repeatPeriodInt);
		} else {
			repeatTimer = null;
		}

	}
	
	
	public void release() {
		// A button set to always pressed ignores release entirely, so no release action is sent
		// and any repeat keeps running.
		if(alwaysPressed) return;
		pressed = false;
		if(releaseAction.length() > 0) {
			if(local) {
				VBWin.mainActivity.executeLocalAction(releaseAction);
			} else {
				send(releaseAction);
			}
		}
		
		// The timer is cancelled after the release action is sent, so a tick could still run
		// between them.
		if(repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}
	
	
	@Override
	public void onPointerDown(float x, float y) {
		press();
	}

	@Override
	public void onPointerUp(float x, float y, float orgX, float orgY) {
		release();
	}

	@Override
	public void onPointerMoved(float x, float y, float orgX, float orgY) {
	}
	
	
	@Override
	public String[] getEditOptions() {
		// The last entry switches between local and remote, naming the mode the button is not in.
		return new String[]{"set text", "set press action", "set release action", "set text size", "set image", "repeat", local?"set remote":"set local"};
	}

	
	@Override
	public void onEditOptionSelected(String option) {
		if(option.equals("set text")) {
			new StringInput(option, null, text) {
				@Override
				public void onOk(String value) {
					text = value;
					onChanged();
				}
			}.show();
		}
		
		if(option.equals("set press action")) {
			new StringInput(option, null, pressAction, "empty = action disabled") {
				@Override
				public void onOk(String value) {
					// Typing just "con" on a local button expands to the current connection's type
					// and string, and the doubled "usb usb" prefix is reduced to one "usb".
					if(local && value.equals("con") && MainActivity.con != null) {
						value = "con " + MainActivity.con.getConnectionType() + " " + MainActivity.con.getConnectionString();
						value = value.replace("usb usb", "usb");
					}
					pressAction = value;
					// The id is recomputed because it depends on both actions.
					onActionsChanged();
					onChanged();
				}
			}.show();
		}
		
		if(option.equals("set release action")) {
			new StringInput(option, null, releaseAction, "empty = action disabled") {
				@Override
				public void onOk(String value) {
					if(local && value.equals("con") && MainActivity.con != null) {
						value = "con " + MainActivity.con.getConnectionType() + " " + MainActivity.con.getConnectionString();
						value = value.replace("usb usb", "usb");
					}
					releaseAction = value;
					onActionsChanged();
					onChanged();
				}
			}.show();
		}
		
		if(option.equals("repeat")) {
			// Both outcomes return to the window stored in prevWin.
			new ButtonRepeatSettingsInput("button repeat", repeatDelay, repeatPeriod, repeatReleaseAction) {
				@Override
				public void onOk(String newRepeatDelay, String newRepeatPeriod, boolean newRepeatReleaseAction) {
					repeatDelay = newRepeatDelay;
					repeatPeriod = newRepeatPeriod;
					updateRepeatInts();
					repeatReleaseAction = newRepeatReleaseAction;
					onChanged();
					UiButton.this.prevWin.show();
				}
				@Override
				public void onCancel() {
					UiButton.this.prevWin.show();
				}
			}.show();
		}
		
		if(option.equals("set always pressed")) {
			new BooleanInput(option, null, alwaysPressed) {
				@Override
				public void onOk(boolean val) {
					alwaysPressed = val;
					onChanged();
					// The new setting is applied at once by pressing or releasing the button.
					if(alwaysPressed) {
						press();
					} else {
						release();
					}
				}
			}.show();
		}
		
		if(option.equals("set local")) {
			local = true;
			onChanged();
		}
		if(option.equals("set remote")) {
			local = false;
			onChanged();
		}
		
		if(option.equals("set text size")) {
			new StringInput(option, null, "" + textSize) {
				@Override
				public void onOk(String value) {
					// Spaces are removed before parsing; text that still fails to parse leaves
					// textSize unchanged, but onChanged() is still called.
					value = value.replace(" ", "");
					try {
						textSize = Float.parseFloat(value);
					} catch (Exception e) {
					}
					onChanged();
				}
			}.show();
		}
		
		if(option.equals("set image")) {
			// The dialog is skipped when showOptionDisabledDialog returns true for this option.
			if(VBWin.mainActivity.showOptionDisabledDialog(option)) return;
			
			new ButtonImageSettingsInput(option, pressBitmapData, releaseBitmapData, keepRatio, filter) {
				@Override
				public void onOk(byte[] pressBitmapDataArr, byte[] releaseBitmapDataArr, boolean keepRatioVal, boolean filterVal) {
					pressBitmapData = pressBitmapDataArr;
					releaseBitmapData = releaseBitmapDataArr;
					keepRatio = keepRatioVal;
					filter = filterVal;
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					
					// A null array keeps the previous bitmap and its hex string for that state.
					if(pressBitmapData != null) {
						pressBitmap = BitmapFactory.decodeByteArray(pressBitmapData, 0, pressBitmapData.length, opt);
						pressBitmapDataString = MainActivity.bytesToHexString(pressBitmapData);
					}
					if(releaseBitmapData != null) {
						releaseBitmap = BitmapFactory.decodeByteArray(releaseBitmapData, 0, releaseBitmapData.length, opt);
						releaseBitmapDataString = MainActivity.bytesToHexString(releaseBitmapData);
					}
					
					// Clearing the caches makes the next paint() scale the new bitmaps.
					scaledPressBitmap = null;
					scaledReleaseBitmap = null;

					onChanged();
					UiButton.this.prevWin.show();
				}
				@Override
				public void onCancel() {
					UiButton.this.prevWin.show();
				}
			}.show();
		}
		
	}

	
	@Override
	protected void updateFromVersion(String dataStoreVersionString) {
		// An empty version string marks older data, where "0" is turned into an empty string,
		// meaning unset.
		if(dataStoreVersionString.length() == 0) {
			if(repeatDelay.equals("0")) repeatDelay = "";
			if(repeatPeriod.equals("0")) repeatPeriod = "";
		}
	}
	
	
	@Override
	public void stop() {
		// Only the drawn state is reset. No release action is sent, but a held button stops
		// repeating.
		pressed = false;
		if(!alwaysPressed && repeatTimer != null) {
			repeatTimer.cancel();
			repeatTimer = null;
		}
	}
	
	/**
	 * Takes no action; repeating starts again only through a new press().
	 */
	@Override
	public void start() {
  }
}
