/*
 * Robolectric tests for the main menu and the screens it opens: the menu button and menu key, the
 * settings screen, about, help, and the interface submenu's properties, clear and unlock all. Each
 * test moves through menus with openMenu, select and answer. It then checks which window
 * MainActivity.win shows, static fields of MainActivity, UiEditor and the layout, and the values
 * saved in the preferences, including those read back with AppSettings or Ui.fromString. Invalid
 * input is checked to open an error dialog and leave both the running and the saved values
 * unchanged.
 */
package com.callelin.roboremofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.Socket;

import org.junit.Test;

public class MenuTest extends AppTest {

    private static void pressMenuKey(MainActivity activity) {
        // Sends the key-down straight to the activity, as the hardware menu key would, then idles
        // so the window switch is finished.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        idle();
    }

    @Test
    public void menuButtonAndMenuKeyOpenTheMainMenuAndBackReturns() {
        start();
        openMenu();
        assertTrue(MainActivity.win instanceof VBMenu);
        activity.onBackPressed();
        assertSame(ui(), MainActivity.win);

        pressMenuKey(activity);
        assertTrue(MainActivity.win instanceof VBMenu);

        // the menu button also works in the editor
        select("edit ui");
        openMenu();
        assertTrue(MainActivity.win instanceof VBMenu);
    }

    @Test
    public void menuKeyIsDisabledWhileConnectedWhenSet() throws Exception {
        // The preference is written before start() so the app reads it at startup; while a TCP
        // peer is connected, the menu key then leaves the layout shown.
        prefs().edit().putBoolean("wConMenuDis", true).commit();
        start();
        try (Socket peer = connectTcp()) {
            pressMenuKey(activity);
            assertSame(ui(), MainActivity.win);
        }
    }

    private AppSettingsInput openSettings() {
        openMenu();
        select("settings");
        return (AppSettingsInput) MainActivity.win;
    }

    private static EditText charDelayField(AppSettingsInput settings) {
        // The number field is taken as the second child of the row that holds the label, so it
        // depends on that row's order.
        LinearLayout row = (LinearLayout) findText(settings, "char delay (ms)").getParent();
        return (EditText) row.getChildAt(1);
    }

    @Test
    public void settingsAreSavedAndTakeEffect() {
        start();
        AppSettingsInput settings = openSettings();
        ((CompoundButton) findText(settings, "keep screen on")).setChecked(true);
        ((CompoundButton) findText(settings, "disable back key")).setChecked(true);
        ((CompoundButton) findText(settings, "autoconnect")).setChecked(true);
        ((CompoundButton) findText(settings, "undo")).setChecked(true);
        ((CompoundButton) findText(settings, "fixed(1)")).setChecked(true);
        charDelayField(settings).setText("25");
        // OK applies and saves every changed setting at once and returns to the layout.
        findText(settings, "OK").performClick();
        idle();

        assertSame(ui(), MainActivity.win);
        // The delay applies both to the app-wide value and to the current layout's own charDelay.
        assertEquals(25, MainActivity.charDelay);
        assertEquals(25, ui().charDelay);
        assertTrue(MainActivity.backDisabledWhenConnected);
        assertTrue(UiEditor.backUndo);
        // Keep screen on is checked through the window's FLAG_KEEP_SCREEN_ON bit.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Choosing "fixed(1)" stores the word "fixed" under the "RFCOMM port" key.
        assertEquals("fixed", prefs().getString("RFCOMM port", null));

        // A fresh AppSettings reads the saved preferences, so this checks what was stored, not the
        // live fields.
        AppSettings stored = new AppSettings(prefs());
        assertTrue(stored.autoConnect && stored.keepScreenOn && stored.backDisabled && stored.editorBackUndo);
        // "disable menu" was not checked, so it stays false.
        assertFalse(stored.menuDisabled);
        assertEquals(25, stored.globalCharDelay);
    }

    @Test
    public void settingsRefuseANegativeOrNonNumericCharDelay() {
        // A stored delay of 3 is the value that each bad entry must leave untouched.
        prefs().edit().putInt("charDelay", 3).commit();
        start();
        // Settings are reopened for each bad value; both a negative and a non-numeric delay give a
        // dialog whose title starts with "charDelay".
        for (String bad : new String[]{"-5", "abc"}) {
            AppSettingsInput settings = openSettings();
            charDelayField(settings).setText(bad);
            findText(settings, "OK").performClick();
            idle();
            assertTrue(dialogTitle().startsWith("charDelay"));
            assertEquals(3, MainActivity.charDelay);
            assertEquals(3, prefs().getInt("charDelay", 0));
        }
    }

    @Test
    public void aboutShowsItsLinksAndShares() {
        start();
        openMenu();
        select("about");
        AboutView about = (AboutView) MainActivity.win;

        TextView website = about.findViewById(R.id.tv_app_website);
        URLSpan[] links = ((Spanned) website.getText()).getSpans(0, website.length(), URLSpan.class);
        // The first link in the website text points to the app_website_link string.
        assertEquals(activity.getString(R.string.app_website_link), links[0].getURL());
        TextView others = about.findViewById(R.id.tv_links_to_other_apps);
        assertEquals(4, ((Spanned) others.getText()).getSpans(0, others.length(), URLSpan.class).length);

        // Share opens a chooser that wraps a send intent whose text includes the app's package
        // name.
        about.findViewById(R.id.tv_share_app).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));

        activity.onBackPressed();
        assertSame(ui(), MainActivity.win);
    }

    @Test
    public void helpShowsTheInstructions() {
        start();
        openMenu();
        select("help");
        InstructionsView help = (InstructionsView) MainActivity.win;
        LinearLayout steps = help.findViewById(R.id.ll_instructions);
        assertEquals("Build a layout", ((TextView) steps.getChildAt(0)).getText().toString());
        assertNotNull(findText(steps, "1. Press menu > edit ui."));
        activity.onBackPressed();
        assertSame(ui(), MainActivity.win);
    }

    private void setProperty(String property, String value) {
        // Each property is set through the interface submenu, and the typed value is given as the
        // answer.
        openMenu();
        select("interface");
        select(property);
        answer(value);
    }

    @Test
    public void interfacePropertiesAreSetAndSaved() {
        start();
        setProperty("name", "robot");
        // The ending is typed as the escapes backslash-r backslash-n, and the layout keeps a real
        // CR LF pair.
        setProperty("command ending", "\\r\\n");
        setProperty("connect action", "hello");
        setProperty("char delay", "7");
        setProperty("background color", "FF000080");

        Ui ui = ui();
        assertEquals("robot", ui.name);
        assertEquals("\r\n", ui.commandEnding);
        assertEquals("hello", ui.connectAction);
        assertEquals(7, ui.charDelay);
        // The hex text FF000080 is used as the ARGB colour 0xFF000080, with full alpha.
        assertEquals(0xFF000080, ((ColorDrawable) ui.getBackground()).getColor());

        Ui stored = Ui.fromString(prefs().getString("ui", ""));
        assertEquals("robot", stored.name);
        assertEquals("\r\n", stored.commandEnding);
        // The saved form keeps the delay as the text "7" and the colour as the typed hex.
        assertEquals("7", stored.charDelayString);
        assertEquals("FF000080", stored.bgColor);
    }

    @Test
    public void interfaceRefusesABadCharDelayOrBackgroundColor() {
        start();
        setProperty("char delay", "4");
        // After a valid 4, a negative delay gives "charDelay error" and a non-number gives
        // "charDelay parse error"; both leave the string and the number at 4.
        setProperty("char delay", "-1");
        assertEquals("charDelay error", dialogTitle());
        setProperty("char delay", "x");
        assertEquals("charDelay parse error", dialogTitle());
        assertEquals("4", ui().charDelayString);
        assertEquals(4, ui().charDelay);

        setProperty("background color", "blue");
        assertEquals("background color", dialogTitle());
        // A colour that is not hex opens a dialog and keeps the white FFFFFFFF default.
        assertEquals("FFFFFFFF", ui().bgColor);
        assertEquals(0xFFFFFFFF, ((ColorDrawable) ui().getBackground()).getColor());
    }

    @Test
    public void clearAndUnlockAllActOnTheLayout() {
        start();
        UiLed led = new UiLed(0.5f, 0.5f, 0.1f, 0.1f);
        led.isEditLocked = true;
        ui().addItem(led);

        openMenu();
        select("interface");
        // Unlock all clears the edit lock that was set on the LED.
        select("unlock all");
        assertFalse(led.isEditLocked);

        openMenu();
        select("interface");
        select("clear");
        assertEquals(1, ui().getItemCount());
        // Clear keeps only the menu button, and the saved layout holds that one item.
        assertEquals("menu", ((UiButton) ui().getItem(0)).text);
        assertEquals(1, Ui.fromString(prefs().getString("ui", "")).getItemCount());
    }
}
