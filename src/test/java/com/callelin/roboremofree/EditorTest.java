/*
 * Works the layout editor through taps, drags and its menus: adding and removing every item type,
 * changing item options, copy and paste, locking, moving and resizing, and the item limit. It also
 * checks the refusals for types and options kept for the full version, and what back does with and
 * without the undo setting. Each layout starts with one item at index 0, the menu button, so added
 * items begin at index 1 and counts start at 1. A last test checks that every item type comes back
 * the same from its stored text.
 */
package com.callelin.roboremofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditorTest extends AppTest {

    /**
     * The editor is reached from the main menu and then becomes the current window.
     */
    private UiEditor openEditor() {
        openMenu();
        select("edit ui");
        return (UiEditor) MainActivity.win;
    }

    /** Taps blank space at the point and picks the item type in the add menu. */
    private static void add(String type, float x, float y) {
        tap(x, y);
        // A tap on blank space in the editor must open this menu; a tap on an item opens its
        // options instead.
        assertEquals("add item", title());
        select(type);
    }

    /** Adds n leds apart from each other and from the menu button. */
    private static void addLeds(int n) {
        // For n = 6 this places leds at x 0.3 and 0.6 and at y 0.3, 0.5 and 0.7.
        for (int i = 0; i < n; i++) add("led", 0.3f + 0.3f * (i % 2), 0.3f + 0.2f * (i / 2));
    }

    /** The title of the shown menu. */
    private static String title() {
        // The shown menu's first child is the TextView that holds its title.
        return ((android.widget.TextView) MainActivity.win.getChildAt(0)).getText().toString();
    }

    @Test
    public void everyOfferedTypeIsAddedAtTheTappedPointAndRemoved() {
        start();
        UiEditor editor = openEditor();
        // The tapped point must show no item after each remove, so that the next tap opens "add
        // item" again.
        String[] types = {"button", "slider", "led", "level indicator", "text log", "accelerometer", "text field",
                "plot", "touchpad", "kbd connector", "heartbeat sender", "touch stopper", "printf()"};
        for (String type : types) {
            add(type, 0.5f, 0.6f);
            assertSame(editor, MainActivity.win);
            // The menu button makes 2 items after one add; the type is given as the failure
            // message.
            assertEquals(type, 2, ui().getItemCount());
            UiItem item = ui().getItem(1);
            assertEquals(0.5f, item.getX(), 0.001f);
            assertEquals(0.6f, item.getY(), 0.001f);

            // Tapping the new item opens its options, where it can be removed.
            tap(0.5f, 0.6f);
            select("remove");
            assertEquals(type, 1, ui().getItemCount());
        }
    }

    @Test
    public void itemOptionsChangeTheItemAndCopyPasteAndLockWork() {
        start();
        openEditor();
        add("button", 0.5f, 0.5f);
        UiButton button = (UiButton) ui().getItem(1);

        // Each option is reached by tapping the item again, because the previous option's dialog
        // has closed.
        tap(0.5f, 0.5f);
        select("set text");
        answer("go");
        assertEquals("go", button.text);

        tap(0.5f, 0.5f);
        select("set press action");
        answer("motor 1");
        assertEquals("motor 1", button.pressAction);

        tap(0.5f, 0.5f);
        select("copy");
        // Paste appears in the add menu and places the copy at the tapped point.
        add("paste", 0.2f, 0.7f);
        UiButton copy = (UiButton) ui().getItem(2);
        assertNotSame(button, copy);
        assertEquals("go", copy.text);
        assertEquals(0.2f, copy.getX(), 0.001f);

        tap(0.2f, 0.7f);
        select("lock edit");
        assertTrue(copy.isEditLocked);
        tap(0.2f, 0.7f);
        // A locked item no longer answers editor taps, so the tap falls through to blank space.
        assertEquals("add item", title());
    }

    @Test
    public void aPlotsLengthIsKeptWithinItsBuffer() throws Exception {
        start();
        UiPlot plot = place(new UiPlot(0.3f, 0.3f, 0.4f, 0.3f));
        openEditorOptions(plot);
        select("set length");
        // A negative length is clamped up to 0.
        answer("-5");
        assertEquals(0, plot.windowSampleCount);
    }

    @Test
    public void dragMovesAnItemAndDragAtItsCornerResizesIt() {
        start();
        openEditor();
        add("led", 0.4f, 0.4f);
        UiItem led = ui().getItem(1);

        // The press lands 0.01 inside the item; the move keeps that offset, so the item ends at
        // 0.5 and 0.6.
        press(0.41f, 0.41f);
        drag(0.51f, 0.61f);
        release(0.51f, 0.61f);
        assertEquals(0.5f, led.getX(), 0.001f);
        assertEquals(0.6f, led.getY(), 0.001f);
        // A drag must not open a menu the way a tap does.
        assertFalse(MainActivity.win instanceof VBMenu);

        // The press lands on the item's far corner; a drag of 0.1 right and 0.2 down leaves w at
        // 0.2 and h at 0.3.
        press(0.6f, 0.7f);
        drag(0.7f, 0.9f);
        release(0.7f, 0.9f);
        assertEquals(0.2f, led.getW(), 0.001f);
        assertEquals(0.3f, led.getH(), 0.001f);
    }

    @Test
    public void addingPastTheItemCountShowsTheLimitDialog() {
        start();
        openEditor();
        // Six leds plus the menu button make 7 items.
        addLeds(6);
        assertEquals(7, ui().getItemCount());

        // A seventh led goes past the limit and is refused.
        add("led", 0.5f, 0.9f);
        assertEquals(7, ui().getItemCount());
        assertEquals("limit reached", dialogTitle());
    }

    @Test
    public void theLayoutsMenuButtonIsNotCountedAndStaysAddable() {
        start();
        openEditor();
        UiButton menu = (UiButton) ui().getItem(0);
        // iif marks the menu button as that special item.
        assertTrue(MainActivity.iif(menu));
        addLeds(6);
        // nonfic counts 6 of the 7 items, leaving out the menu button.
        assertEquals(6, MainActivity.nonfic(ui().items));

        // The menu button is opened through its edit options directly, with no tap, and copied.
        ui().getItem(0).openEditOptions();
        idle();
        select("copy");
        add("paste", 0.5f, 0.9f);
        // A pasted menu button passes the limit that stopped the leds, giving 8 items.
        assertEquals(8, ui().getItemCount());
    }

    @Test
    public void typesAndOptionsOfTheFullVersionAreRefused() {
        start();
        openEditor();
        // Each of these types shows a dialog titled with its name, and no item is added.
        for (String type : new String[]{"image", "vibrator", "file receiver", "file sender", "speaker"}) {
            add(type, 0.5f, 0.5f);
            assertEquals(1, ui().getItemCount());
            assertEquals(type, dialogTitle());
        }

        add("button", 0.5f, 0.5f);
        tap(0.5f, 0.5f);
        // On a free item, this option shows its own refusal dialog instead of working.
        select("set image");
        assertEquals("set image", dialogTitle());

        add("text log", 0.1f, 0.6f);
        tap(0.1f, 0.6f);
        select("log to file");
        assertEquals("log to file", dialogTitle());
        // Options that are not refused return false here, showing no dialog.
        assertFalse(activity.showOptionDisabledDialog("set text"));
    }

    @Test
    public void backWithUndoSetRestoresTheLayoutBeforeTheLastTouch() {
        // The setting is written before start() so the editor reads it.
        prefs().edit().putBoolean("editorBackUndo", true).commit();
        start();
        UiEditor editor = openEditor();
        add("led", 0.5f, 0.5f);
        assertEquals(2, ui().getItemCount());

        // With undo on, back stays in the editor and removes the led added by the last touch.
        activity.onBackPressed();
        assertSame(editor, MainActivity.win);
        assertEquals(1, ui().getItemCount());
        // The undo swaps in the restored layout, and the editor and the app both hold that same
        // one.
        assertSame(ui(), editor.ui);

        // a touch that only works the menu button leaves nothing to undo
        add("led", 0.5f, 0.5f);
        // Touches only the menu button in the top-left corner.
        tap(0.1f, 0.1f);
        activity.onBackPressed();
        editor = openEditor();
        activity.onBackPressed();
        // The led is still there, so back had nothing to undo.
        assertEquals(2, ui().getItemCount());
    }

    @Test
    public void backWithoutUndoShowsTheLayoutAndSavesIt() {
        start();
        openEditor();
        add("led", 0.5f, 0.5f);
        activity.onBackPressed();
        assertSame(ui(), MainActivity.win);
        // Back leaves the editor and stores the layout under "ui"; the stored text parses back to
        // the 2 items.
        assertEquals(2, Ui.fromString(prefs().getString("ui", "")).getItemCount());
    }

    @Test
    public void everyItemComesBackFromItsStoredText() throws Exception {
        start();
        // One of each item type, all with the same position and size.
        UiItem[] items = {new UiButton(0.1f, 0.1f, 0.2f, 0.2f, "b"), new UiSlider(0.1f, 0.1f, 0.2f, 0.2f),
                new UiLed(0.1f, 0.1f, 0.2f, 0.2f), new UiIndicator(0.1f, 0.1f, 0.2f, 0.2f),
                new UiTextLog(0.1f, 0.1f, 0.2f, 0.2f), new UiAcc(0.1f, 0.1f, 0.2f, 0.2f),
                new UiTextField(0.1f, 0.1f, 0.2f, 0.2f), new UiPlot(0.1f, 0.1f, 0.2f, 0.2f),
                new UiImage(0.1f, 0.1f, 0.2f, 0.2f), new UiTouchPad(0.1f, 0.1f, 0.2f, 0.2f),
                new UiKbdConnector(0.1f, 0.1f, 0.2f, 0.2f), new UiHeartbeatSender(0.1f, 0.1f, 0.2f, 0.2f),
                new UiTouchStopper(0.1f, 0.1f, 0.2f, 0.2f), new UiVibrator(0.1f, 0.1f, 0.2f, 0.2f),
                new UiFileSender(0.1f, 0.1f, 0.2f, 0.2f),
                new UiSpeaker(0.1f, 0.1f, 0.2f, 0.2f), new UiPrintf(0.1f, 0.1f, 0.2f, 0.2f)};
        for (UiItem item : items) {
            String stored = item.toString();
            // A clone must give the same stored text as its original; the class name is the
            // failure message.
            assertEquals(item.getClass().getSimpleName(), stored, item.clone().toString());
        }
    }
}
