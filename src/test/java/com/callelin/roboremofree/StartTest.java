/*
 * Robolectric test of the app's first start and restart. A fresh MainActivity shows its layout as
 * the content view's first child, with one local menu button. An LED added before the activity is
 * destroyed is still there, as a second item, after a new activity is built.
 */
package com.callelin.roboremofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheDefaultLayoutAndBringsBackTheStoredOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Ui ui = MainActivity.getCurrentUi();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The layout is the first child of the content view.
        assertSame(ui, content.getChildAt(0));
        assertEquals(1, ui.getItemCount());
        UiButton menu = (UiButton) ui.getItem(0);
        assertEquals("menu", menu.text);
        assertTrue(menu.local);
        assertEquals("menu", menu.releaseAction);

        ui.addItem(new UiLed(0.5f, 0.5f, 0.1f, 0.1f));
        // Pausing, stopping and destroying the activity stores the layout with the added LED,
        // which the second activity built next restores.
        controller.pause().stop().destroy();

        Robolectric.buildActivity(MainActivity.class).setup();
        Ui restored = MainActivity.getCurrentUi();
        assertEquals(2, restored.getItemCount());
        assertTrue(restored.getItem(1) instanceof UiLed);
    }
}
