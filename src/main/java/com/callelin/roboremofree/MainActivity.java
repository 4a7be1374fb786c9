package com.callelin.roboremofree;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.callelin.vbfile.FileManager;
import com.callelin.vbfile.OnFileOpenedListener;
import com.callelin.vbfile.UniFile;
import com.callelin.vbui.FileChooser;
import com.callelin.vbutil.ActivityRequest;
import com.callelin.vbutil.ActivityRequestManager;
import com.callelin.vbutil.LinkGenerator;
import com.callelin.vbutil.OnActivityResultListener;
import com.callelin.vbutil.OnPermissionsResultListener;
import com.callelin.vbutil.UserInstructions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * The program's start and hub. It owns the app-wide state that the windows read (the shown
 * window, the current layout, the connection, the settings), shows the windows, opens files, and
 * hands received data to the layout's items.
 */
public class MainActivity extends Activity {

	public static VBWin win;
	public static VBConnection con;
	/** App-wide char delay in ms, used by layouts that set none. */
	public static int charDelay;
	public static boolean backDisabledWhenConnected;
	public static boolean menuDisabledWhenConnected;
	/** Shows the RFCOMM settings in AppSettingsInput. */
	public static boolean enConSPP = true;

	public String appName;

	private static final String PREF_UI = "ui";
	private static final String PREF_LAST_CON_TYPE = "lastConType";
	private static final String PREF_LAST_CON = "lastCon";

	/** Options and item types that this free version leaves out. */
	private static final List<String> DISABLED_OPTIONS = Arrays.asList(
			"set image", "log to file", "image", "vibrator", "file receiver", "file sender", "speaker");

	private static Ui curUi;
	/** The layout as it was before the last editor touch, for undo. */
	private static String storedUi;
	private static AppSettings appSettings;
	private static final Vector<Dialog> dialogs = new Vector<Dialog>();
	private static final FileReadWrite fileReadWrite = new FileReadWrite();

	/** The window that is the content view now. */
	private VBWin shownWin;

	/** The item that receives the binary data announced by the last header. */
	private UiItem rxItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VBWin.mainActivity = this;
		FileReadWrite.setCurrentActivity(this);
		appName = getResources().getString(R.string.app_name);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		VBWin.density = dm.density;
		VBWin.scaledPixelDensity = dm.scaledDensity;
		VBWin.w = dm.widthPixels;
		VBWin.h = dm.heightPixels;
		VBWin.colorTheme = new VBColorTheme(
				0xff202020,     // background
				0xffffffff,     // title
				0xff404040,     // title background
				0xffc0c0c0,     // item
				0xff303030,     // item background
				0xffffffff,     // selected item
				0xff1565c0,     // selected item background
				0xff707070,     // disabled item
				0xff262626,     // disabled item background
				0xff808080);    // divider

		// the windows are sized by VBWin.w and VBWin.h: keep them at the content's size
		findViewById(android.R.id.content).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if (r - l == VBWin.w && b - t == VBWin.h) return;
				VBWin.w = r - l;
				VBWin.h = b - t;
				if (win != null) win.invalidate();
			}
		});

		LinkGenerator.initPrefix(this);

		appSettings = new AppSettings(getPreferences(MODE_PRIVATE));
		applySettings();

		storedUi = null;
		Ui ui = null;
		String stored = getPreferences(MODE_PRIVATE).getString(PREF_UI, null);
		if (stored != null) {
			try {
				ui = Ui.fromString(stored);
			} catch (Exception e) {
				ui = null;
			}
		}
		if (ui == null) ui = new Ui(null);
		curUi = ui;
		curUi.show();

		if (appSettings.autoConnect && con == null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			String type = prefs.getString(PREF_LAST_CON_TYPE, null);
			String args = prefs.getString(PREF_LAST_CON, null);
			if (type != null && args != null) VBConnectionManager.connect(args, type);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		curUi.start();
	}


	@Override
	protected void onPause() {
		// stop() saves the layout
		curUi.stop();
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		for (Dialog d : dialogs.toArray(new Dialog[0])) {
			if (d.isShowing()) d.dismiss();
		}
		dialogs.clear();
		super.onDestroy();
	}


	@Override
	public void onBackPressed() {
		if (win != null) win.backPressed();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!(menuDisabledWhenConnected && con != null)) showMainMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ActivityRequestManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		ActivityRequestManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		fileReadWrite.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	//----------------------------------------------------------------------------------------
	// the layout

	/**
	 * Never null after start; already the new layout while its start() runs.
	 */
	public static Ui getCurrentUi() {
		return curUi;
	}


	public static void saveCurUiToSharedPrefs() {
		VBWin.mainActivity.getPreferences(MODE_PRIVATE).edit()
				.putString(PREF_UI, getCurrentUi().toString()).apply();
	}


	/** Stops the current layout, then starts, shows and saves the given one. */
	private static void setCurrentUi(Ui ui) {
		replaceUi(ui);
		ui.show();
		saveCurUiToSharedPrefs();
	}


	/** Stops the current layout and starts the given one in its place. */
	private static void replaceUi(Ui ui) {
		curUi.stop();
		curUi = ui;
		ui.start();
	}


	public static void storeUi() {
		storedUi = getCurrentUi().toString();
	}


	public static void unstoreUi() {
		storedUi = null;
	}


	/** Undo: the layout stored before the last editor touch becomes the edited one again. */
	public static void restoreUi(UiEditor editor) {
		if (storedUi != null) {
			Ui ui = Ui.fromString(storedUi);
			storedUi = null;
			replaceUi(ui);
			editor.ui = ui;
		}
		editor.show();
	}


	//----------------------------------------------------------------------------------------
	// free version limits

	/** Counts the items that are not fictive. */
	public static int nonfic(Vector<UiItem> items) {
		int n = 0;
		synchronized (items) {
			for (UiItem item : items) {
				if (!iif(item)) n++;
			}
		}
		return n;
	}


	/** Is the item fictive: the layout's local menu button. */
	public static boolean iif(UiItem item) {
		if (!(item instanceof UiButton)) return false;
		UiButton b = (UiButton) item;
		return b.local && (b.pressAction.equals("menu") || b.releaseAction.equals("menu"));
	}


	/** Is the item's type available in this version. */
	public static boolean iia(UiItem item) {
		return !(item instanceof UiImage || item instanceof UiVibrator || item instanceof UiFileReceiver
				|| item instanceof UiFileSender || item instanceof UiSpeaker);
	}


	public void showLimitDialog() {
		new VBAlertDialog("limit reached", "This free version holds no more control items in one layout.", "OK") {
			public void onOk() {
			}
		}.show();
	}


	/** Returns true, after showing why, when the option is not in this version. */
	public boolean showOptionDisabledDialog(String option) {
		if (!DISABLED_OPTIONS.contains(option)) return false;
		new VBAlertDialog(option, "\"" + option + "\" is not available in this free version.", "OK") {
			public void onOk() {
			}
		}.show();
		return true;
	}


	//----------------------------------------------------------------------------------------
	// menus

	public void executeLocalAction(final String action) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (action.equals("menu")) {
					showMainMenu();
				} else if (action.startsWith("con ")) {
					// con <type> <args>: the args of rfcomm and ble hold spaces
					String rest = action.substring(4);
					int space = rest.indexOf(' ');
					String type = space == -1 ? rest : rest.substring(0, space);
					String args = space == -1 ? "" : rest.substring(space + 1);
					VBConnectionManager.connect(args, type);
				}
			}
		});
	}


	private void showMainMenu() {
		String connectEntry = con == null ? "connect" : "disconnect";
		new VBMenu("menu", new String[]{connectEntry, "edit ui", "interface", "settings", "about", "help"}) {
			public void onSelect(String option, int index) {
				final Ui ui = curUi;
				if (index == -1) {
					ui.show();
				} else if (option.equals("connect")) {
					VBConnectionManager.uiWin = ui;
					VBConnectionManager.connect();
				} else if (option.equals("disconnect")) {
					if (con != null) con.disconnect();
					con = null;
					ui.show();
				} else if (option.equals("edit ui")) {
					new UiEditor(ui).show();
				} else if (option.equals("interface")) {
					showInterfaceMenu();
				} else if (option.equals("settings")) {
					new AppSettingsInput("settings", appSettings) {
						public void onOk(AppSettings result) {
							saveSettings(result);
							applySettings();
							ui.show();
						}

						public void onCancel() {
							ui.show();
						}
					}.show();
				} else if (option.equals("about")) {
					new AboutView(MainActivity.this) {
						public void onOk() {
							ui.show();
						}
					}.show();
				} else if (option.equals("help")) {
					UserInstructions[] steps = UserInstructions.fromString(getResources().getString(R.string.instructions));
					new InstructionsView(MainActivity.this, steps) {
						public void onOk() {
							ui.show();
						}
					}.show();
				}
			}
		}.show();
	}


	private void showInterfaceMenu() {
		String[] options = {"import", "export", "name", "command ending", "connect action", "char delay",
				"background color", "clear", "unlock all"};
		new VBMenu("interface", options) {
			public void onSelect(String option, int index) {
				final Ui ui = curUi;
				ui.show();
				if (option.equals("import")) {
					importUi();
				} else if (option.equals("export")) {
					exportUi();
				} else if (option.equals("name")) {
					new StringInput("name", null, ui.name) {
						public void onOk(String value) {
							ui.name = value;
							saveCurUiToSharedPrefs();
						}
					}.show();
				} else if (option.equals("command ending")) {
					new StringInput("command ending", "\\n = new line, \\r = carriage return", StringInput.toReadable(ui.commandEnding)) {
						public void onOk(String value) {
							ui.commandEnding = StringInput.toWorking(value);
							saveCurUiToSharedPrefs();
							if (ui.commandEnding.length() == 0) showAlertCommandEndingEmptyString();
						}
					}.show();
				} else if (option.equals("connect action")) {
					new StringInput("connect action", "sent after connecting", ui.connectAction) {
						public void onOk(String value) {
							ui.connectAction = value;
							saveCurUiToSharedPrefs();
						}
					}.show();
				} else if (option.equals("char delay")) {
					new StringInput("char delay (ms)", null, ui.charDelayString, "empty = app setting") {
						public void onOk(String value) {
							String old = ui.charDelayString;
							ui.charDelayString = value;
							if (ui.onCharDelayStringChanged()) {
								saveCurUiToSharedPrefs();
							} else {
								ui.charDelayString = old;
								ui.onCharDelayStringChanged();
							}
						}
					}.show();
				} else if (option.equals("background color")) {
					new StringInput("background color (AARRGGBB)", null, ui.bgColor) {
						public void onOk(String value) {
							String old = ui.bgColor;
							ui.bgColor = value;
							try {
								ui.onBgColorChanged();
								saveCurUiToSharedPrefs();
							} catch (NumberFormatException e) {
								ui.bgColor = old;
								ui.onBgColorChanged();
								showError("background color", e.toString());
							}
						}
					}.show();
				} else if (option.equals("clear")) {
					ui.stop();
					ui.clear();
					ui.start();
					saveCurUiToSharedPrefs();
				} else if (option.equals("unlock all")) {
					ui.unlockEditAll();
					saveCurUiToSharedPrefs();
				}
			}
		}.show();
	}


	private void importUi() {
		tryOpenFile("import", "interface_import", null, null, new OnFileOpenedListener() {
			public void onFileOpened(UniFile file) {
				try {
					InputStream in = file.getInputStream();
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) data.write(buf, 0, n);
					in.close();
					setCurrentUi(Ui.fromString(data.toString("UTF-8")));
				} catch (Exception e) {
					curUi.show();
					showError("import", e.toString());
				}
			}

			public void onFileNotOpened(String error) {
				curUi.show();
				if (error != null) showError("import", error);
			}
		}, false, false);
	}


	private void exportUi() {
		String name = curUi.name.length() > 0 ? curUi.name : "ui";
		tryOpenFile("export", "interface_export", name + ".txt", "text/plain", new OnFileOpenedListener() {
			public void onFileOpened(UniFile file) {
				curUi.show();
				try {
					OutputStream out = file.getOutputStream();
					out.write(curUi.toString().getBytes("UTF-8"));
					out.close();
					makeToast("exported");
				} catch (Exception e) {
					showError("export", e.toString());
				}
			}

			public void onFileNotOpened(String error) {
				curUi.show();
				if (error != null) showError("export", error);
			}
		}, true, false);
	}


	//----------------------------------------------------------------------------------------
	// settings

	private void applySettings() {
		charDelay = appSettings.globalCharDelay;
		backDisabledWhenConnected = appSettings.backDisabled;
		menuDisabledWhenConnected = appSettings.menuDisabled;
		UiEditor.backUndo = appSettings.editorBackUndo;

		if (appSettings.keepScreenOn) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setRequestedOrientation(appSettings.lockAutoRotate
				? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// a layout without its own char delay follows the app's
		if (curUi != null) curUi.onCharDelayStringChanged();
	}


	/** Stores the settings under the keys AppSettings reads; a flag is on when its key is there. */
	private void saveSettings(AppSettings s) {
		SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
		putFlag(e, "ori", s.lockAutoRotate);
		putFlag(e, "keepScreenOn", s.keepScreenOn);
		putFlag(e, "autoconnect", s.autoConnect);
		putFlag(e, "wConBackDis", s.backDisabled);
		putFlag(e, "wConMenuDis", s.menuDisabled);
		putFlag(e, "editorBackUndo", s.editorBackUndo);
		e.putString("RFCOMM port", s.rfcommPortSelection);
		e.putString("RFCOMM uuid", s.rfcommUuidSelection);
		e.putBoolean("RFCOMM encr", s.rfcommEncrypted);
		e.putInt("charDelay", s.globalCharDelay);
		e.apply();
	}


	private static void putFlag(SharedPreferences.Editor e, String key, boolean on) {
		if (on) e.putBoolean(key, true);
		else e.remove(key);
	}


	//----------------------------------------------------------------------------------------
	// connection

	/** Runs after every connect, on any thread: remembers the connection for autoconnect. */
	public static void onConnected() {
		VBConnection c = con;
		if (c == null) return;
		VBWin.mainActivity.getPreferences(MODE_PRIVATE).edit()
				.putString(PREF_LAST_CON_TYPE, c.getConnectionType())
				.putString(PREF_LAST_CON, c.getConnectionString()).apply();
	}


	/**
	 * Gets the bytes received since the last consumed action, on the connection's thread; returns
	 * true when it consumed them. A line "id value", ended by the layout's command ending or a
	 * newline, goes to the items with that id. A header like the one UiFileSender sends ("id
	 * [name length ]size" and the command ending) for an item that takes binary data switches
	 * the connection to binary for that many bytes, which reach exeRxData.
	 */
	public boolean tryExeRxAction(byte[] bytes) {
		Ui ui = curUi;
		byte[] ending = ui.commandEnding.getBytes();

		for (int i = 0; i < ui.getItemCount(); i++) {
			UiItem item = ui.getItem(i);
			String id = binaryRxId(item);
			if (id == null || id.length() == 0) continue;
			int r = tryBinaryHeader(bytes, id, ending, item);
			if (r == 1) return true;
			if (r == 0) return false;
		}

		int n = bytes.length;
		int lineLen;
		if (ending.length > 0 && endsWith(bytes, ending)) lineLen = n - ending.length;
		else if (bytes[n - 1] == '\n') lineLen = n - 1;
		else return false;

		final String line = new String(bytes, 0, lineLen);
		if (line.length() > 0) {
			runOnUiThread(new Runnable() {
				public void run() {
					exeRxLine(line);
				}
			});
		}
		return true;
	}


	/** The id under which the item takes binary data, or null. */
	private static String binaryRxId(UiItem item) {
		if (item instanceof UiFileReceiver) return ((UiFileReceiver) item).id;
		if (item instanceof UiImage) return ((UiImage) item).id;
		if (item instanceof UiSpeaker && ((UiSpeaker) item).mode.equals("stream")) return ((UiSpeaker) item).id;
		return null;
	}


	/**
	 * Returns 1 when the bytes are a whole header for the item (then acted on), 0 while they can
	 * still become one, -1 when they can't.
	 */
	private int tryBinaryHeader(byte[] b, String id, byte[] ending, UiItem item) {
		byte[] prefix = (id + " ").getBytes();
		int n = b.length;
		for (int i = 0; i < prefix.length; i++) {
			if (i >= n) return 0;
			if (b[i] != prefix[i]) return -1;
		}
		int p = prefix.length;
		if (n <= p + 1) return 0;

		int digits = p;
		while (digits < n && b[digits] >= '0' && b[digits] <= '9') digits++;
		// with a file name, its length comes first, followed by a space
		int nameLen = 0;
		if (item instanceof UiFileReceiver && digits > p && digits - p < 10 && digits < n && b[digits] == ' ') {
			nameLen = Integer.parseInt(new String(b, p, digits - p));
			p = digits + 1;
			digits = p;
			while (digits < n && b[digits] >= '0' && b[digits] <= '9') digits++;
		}
		if (digits == n) return 0;
		if (digits == p || ending.length == 0) return -1;
		for (int i = 0; i < ending.length; i++) {
			if (digits + i >= n) return 0;
			if (b[digits + i] != ending[i]) return -1;
		}

		long size = Long.parseLong(new String(b, p, digits - p));
		int total = (int) (size + nameLen);
		VBConnection c = con;
		if (c == null || size + nameLen > Integer.MAX_VALUE - 256) return -1;

		rxItem = item;
		int chunk = 8192;
		if (item instanceof UiFileReceiver) {
			// on the UI thread, after the data of a file announced before
			final UiFileReceiver receiver = (UiFileReceiver) item;
			final int len = nameLen;
			runOnUiThread(new Runnable() {
				public void run() {
					receiver.rxFileNameLen = len;
					receiver.active = true;
				}
			});
		}
		// an image decodes one whole frame
		if (item instanceof UiImage) chunk = Math.max(total, 1);

		if (total == 0) exeRxData(new byte[0], 0, false);
		else c.activateAlternativeRxBuffer(total, chunk);
		return 1;
	}


	private static boolean endsWith(byte[] b, byte[] end) {
		if (b.length < end.length) return false;
		for (int i = 0; i < end.length; i++) {
			if (b[b.length - end.length + i] != end[i]) return false;
		}
		return true;
	}


	/** Hands a received line "id value" to the items with that id, on the UI thread. */
	private void exeRxLine(String line) {
		int space = line.indexOf(' ');
		String id = space == -1 ? line : line.substring(0, space);
		String value = space == -1 ? "" : line.substring(space + 1);
		Ui ui = curUi;

		for (int i = 0; i < ui.getItemCount(); i++) {
			UiItem item = ui.getItem(i);
			if (item instanceof UiTextLog) {
				UiTextLog log = (UiTextLog) item;
				if (log.id.length() == 0) log.append("\n" + line, true);
				else if (log.id.equals(id)) log.append("\n" + value, true);
			} else if (item instanceof UiFileSender) {
				UiFileSender sender = (UiFileSender) item;
				if (sender.gnbCmd.length() > 0 && line.equals(sender.gnbCmd)) sender.mustSendNextBlock = true;
				if (sender.cancelCmd.length() > 0 && line.equals(sender.cancelCmd)) sender.mustCancelSending = true;
			} else if (id.length() > 0) {
				if (item instanceof UiLed && id.equals(((UiLed) item).id)) ((UiLed) item).exe(value);
				else if (item instanceof UiIndicator && id.equals(((UiIndicator) item).id)) ((UiIndicator) item).exe(value);
				else if (item instanceof UiPlot && id.equals(((UiPlot) item).id)) ((UiPlot) item).exe(value);
				else if (item instanceof UiSlider && id.equals(((UiSlider) item).id)) ((UiSlider) item).exe(value);
				else if (item instanceof UiSpeaker && id.equals(((UiSpeaker) item).id)) ((UiSpeaker) item).exe(value);
				else if (item instanceof UiVibrator && id.equals(((UiVibrator) item).id)) ((UiVibrator) item).exe(value);
				else if (item instanceof UiTextField && id.equals(((UiTextField) item).id)) ((UiTextField) item).setText(value);
				else if (item instanceof UiKbdConnector && id.equals(((UiKbdConnector) item).id)) ((UiKbdConnector) item).setText(value);
			}
		}
		repaint();
	}


	/**
	 * Gets the binary data announced by the last header, a chunk at a time, on the connection's
	 * thread; more is false for the last chunk.
	 */
	public void exeRxData(byte[] data, int len, final boolean more) {
		final UiItem item = rxItem;
		if (item == null) return;
		final byte[] copy = Arrays.copyOf(data, len);
		runOnUiThread(new Runnable() {
			public void run() {
				item.receiveData(copy, copy.length, more);
				repaint();
			}
		});
	}


	public static void staticRegisterReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		VBWin.mainActivity.registerReceiver(receiver, filter);
	}


	public static void staticUnregisterReceiver(BroadcastReceiver receiver) {
		try {
			VBWin.mainActivity.unregisterReceiver(receiver);
		} catch (Exception e) {
			// it was not registered
		}
	}


	//----------------------------------------------------------------------------------------
	// files

	/**
	 * Lets the user pick a file (or with folder, a folder; with create, a new file named
	 * defaultName) and hands it to l, or a cancel as l.onFileNotOpened(null). From Android 10 on
	 * through the system picker, before it through FileChooser. id keys the folder to start in.
	 */
	public void tryOpenFile(final String title, final String id, final String defaultName, final String mime,
			final OnFileOpenedListener l, final boolean create, final boolean folder) {
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		final String key = "file_" + id;

		if (FileManager.mustUseSAF()) {
			Intent intent;
			if (folder) {
				intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			} else {
				intent = new Intent(create ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(mime == null ? "*/*" : mime);
				if (create && defaultName != null) intent.putExtra(Intent.EXTRA_TITLE, defaultName);
			}
			String last = prefs.getString(key, null);
			if (last != null) intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(last));

			ActivityRequest ar = ActivityRequestManager.createNewRequest(intent);
			ar.setOnActivityResultListener(new OnActivityResultListener() {
				public void onActivityResult(int resultCode, Intent data) {
					if (resultCode != RESULT_OK || data == null || data.getData() == null) {
						l.onFileNotOpened(null);
						return;
					}
					Uri uri = data.getData();
					try {
						getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (Exception e) {
						// the picker granted no lasting access: this session's access still holds
					}
					prefs.edit().putString(key, uri.toString()).apply();
					l.onFileOpened(new UniFile(MainActivity.this, uri.toString(), folder));
				}
			});
			ar.makeRequest(this);
			return;
		}

		ActivityRequest ar = ActivityRequestManager.createNewRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ar.setOnPermissionsResultListener(new OnPermissionsResultListener() {
			public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
				if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					l.onFileNotOpened("no permission to read and write files");
					return;
				}
				FileChooser fc = new FileChooser(MainActivity.this, title, folder || create, create, folder, null) {
					public void onSelected(UniFile f) {
						l.onFileOpened(f);
					}

					public void saveState(String state) {
						prefs.edit().putString(key, state).apply();
					}

					public void backPressed() {
						if (!onBackPressed()) l.onFileNotOpened(null);
					}
				};
				if (folder) fc.setFileFilter(FileManager.filterDirsOnly());
				else if (mime != null && mime.startsWith("image/")) fc.setFileFilter(FileManager.filterImages());
				if (create && defaultName != null) fc.setDefaultSaveFileName(defaultName);
				fc.restoreState(prefs.getString(key, null));
				fc.show();
			}
		});
		ar.makeRequest(this);
	}


	//----------------------------------------------------------------------------------------
	// helpers

	/** Shows win as the content view and redraws it; from any thread. */
	public void repaint() {
		runOnUiThread(new Runnable() {
			public void run() {
				VBWin w = win;
				// the windows belong to the newest activity
				if (w == null || VBWin.mainActivity != MainActivity.this) return;
				if (w != shownWin) {
					setContentView(w);
					shownWin = w;
				}
				w.invalidate();
			}
		});
	}


	public void showError(final String title, final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				new VBAlertDialog(title, msg, "OK") {
					public void onOk() {
					}
				}.show();
			}
		});
	}


	public void makeToast(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}


	public void showAlertCommandEndingEmptyString() {
		showError("command ending", "The command ending is an empty string: the items' commands are sent without one."
				+ " Set it in menu > interface > command ending.");
	}


	/** Keeps the shown dialogs, to close them when the activity ends. */
	public static void registerDialog(Dialog d) {
		for (Dialog old : dialogs.toArray(new Dialog[0])) {
			if (!old.isShowing()) dialogs.remove(old);
		}
		dialogs.add(d);
	}


	/**
	 * Fits the bitmap inside w x h, keeping its aspect ratio, or stretches it to w x h; never
	 * smaller than 1 x 1.
	 */
	public static Bitmap scaleImage(Bitmap b, int w, int h, boolean keepRatio, boolean filter) {
		if (keepRatio) {
			float scale = Math.min(w / (float) b.getWidth(), h / (float) b.getHeight());
			w = Math.round(b.getWidth() * scale);
			h = Math.round(b.getHeight() * scale);
		}
		return Bitmap.createScaledBitmap(b, Math.max(w, 1), Math.max(h, 1), filter);
	}


	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}


	public static String bytesToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) sb.append(String.format("%02X", x & 0xff));
		return sb.toString();
	}
}
