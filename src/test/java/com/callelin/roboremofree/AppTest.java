package com.callelin.roboremofree;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.callelin.vbutil.VBDataStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as its user does and works its windows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected MainActivity activity;
    private ActivityController<MainActivity> controller;

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Leaves the app, so that its items' threads stop, and ends the connection. */
    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
        if (MainActivity.con != null) MainActivity.con.disconnect();
        MainActivity.con = null;
    }

    /** The user leaves the app and comes back to it. */
    protected void pauseAndResume() {
        controller.pause().resume();
        idle();
    }

    /** Taps the layout's menu button. */
    protected static void openMenu() {
        tap(0.1f, 0.1f);
    }

    /**
     * Connects the app, as a local button "con tcp ip:port" does, to a server on this machine;
     * returns the server's side.
     */
    protected Socket connectTcp() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            activity.executeLocalAction("con tcp 127.0.0.1:" + server.getLocalPort());
            idle();
            server.setSoTimeout(10000);
            Socket peer = server.accept();
            waitFor(() -> MainActivity.con != null && MainActivity.con.ready && MainActivity.win == ui());
            return peer;
        }
    }

    /** Loads an item the way a stored layout does, from its type and stored keys and values. */
    protected static UiItem load(String type, String... keysAndValues) throws Exception {
        VBDataStore ds = new VBDataStore();
        for (int i = 0; i < keysAndValues.length; i += 2) ds.putString(keysAndValues[i], keysAndValues[i + 1]);
        return (UiItem) Class.forName("com.callelin.roboremofree." + type)
                .getDeclaredMethod("fromString", String.class).invoke(null, ds.toString());
    }

    /** Opens the item's options as a tap on it in the editor does. */
    protected static void openEditorOptions(UiItem item) {
        openMenu();
        select("edit ui");
        item.openEditOptions();
        idle();
    }

    /** Adds the item to the running layout as the editor does. */
    protected static <T extends UiItem> T place(T item) {
        ui().addItem(item);
        ui().updateProcessingItems();
        item.start();
        idle();
        return item;
    }

    /** The preferences that MainActivity keeps, also before it starts. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Ui ui() {
        return MainActivity.getCurrentUi();
    }

    /** Runs the main looper until the condition holds, for work on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }

    /** A finger down at a point of the shown window, given as fractions of its size. */
    protected static void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
    }

    protected static void release(float x, float y) {
        touch(MotionEvent.ACTION_UP, x, y);
    }

    protected static void drag(float x, float y) {
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    /** The system takes the gesture away, as when a dialog comes up. */
    protected static void cancel(float x, float y) {
        touch(MotionEvent.ACTION_CANCEL, x, y);
    }

    protected static void tap(float x, float y) {
        press(x, y);
        release(x, y);
    }

    private static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x * VBWin.w, y * VBWin.h, 0);
        MainActivity.win.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    /** Taps the entry of the shown menu. */
    protected static void select(String option) {
        TextView entry = findText(MainActivity.win, option);
        assertTrue("no entry " + option, entry != null);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0);
        entry.dispatchTouchEvent(down);
        entry.dispatchTouchEvent(up);
        idle();
    }

    /** The TextView (or button, check box) under v whose text, trimmed, is the given one. */
    protected static TextView findText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Types the text into the shown input dialog and presses its Ok. */
    protected static void answer(String text) {
        AlertDialog d = dialog();
        EditText input = (EditText) findEditText(d.getWindow().getDecorView());
        input.setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View findEditText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The title of the latest dialog, such as an error. */
    protected static String dialogTitle() {
        return shadowOf(dialog()).getTitle().toString();
    }
}
