/*
 * Full-screen editor for a Ui. It paints the items and turns raw touch events into per-pointer
 * down, move and up calls, with positions divided by the window size. Those calls select, drag,
 * resize or configure the nearest item. A tap on blank space opens an add-item menu, and the
 * chosen item is built at the tap point and added to the ui. The selection fields set in
 * onPointerDown are read by onPointerMoved and cleared in onPointerUp, so each gesture runs down,
 * then any moves, then up.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.Vector;

public class UiEditor extends VBWin
{
    /**
     * Set once the current drag passes the move threshold. It stays true until onPointerUp resets
     * it, so a drag that comes back near its start still counts as a move.
     */
    private boolean moveItem = false;
    /**
     * When non-null, onEditBlank offers "paste", which places a clone of this item at the tap
     * point.
     */
    public UiItem itemToCopy = null;

    /**
     * Item picked by the last onPointerDown; null when the touch landed on nothing editable within
     * reach, which onPointerUp treats as a blank tap.
     */
    private UiItem selectedUiItem;
    /**
     * Captured at touch-down so a drag adds the total pointer offset to the original position
     * instead of adding up per-move steps.
     */
    private float sioX, sioY; // selected item origin
    /**
     * True when the touch began nearer the item's bottom-right corner than its top-left one; drags
     * then resize instead of move.
     */
    private boolean changeItemSize;

    public Ui ui;

    /**
     * Active touches, each with its start point (x0,y0) and last point in window-relative units.
     * They are matched to event pointers by nearest position, not by pointer id.
     */
    private Vector<VBPointer> pointers;


    public UiEditor(Ui ui)
    {
        this.ui = ui;

        pointers = new Vector<VBPointer>();
    }

    @Override
    public void paint(Canvas canvas)
    {
        canvas.drawColor(0xff808080);

        // The hint is drawn only when the ui holds exactly one item.
        if(ui.getItemCount() == 1)
        {
            String text = "";
            text += "Click on blank space\n";
            text += "to add control items";

            Ui.drawHintText(canvas, text, w/2, h/2, 0xffffffff);
        }

        ui.paint(canvas);
    }



    /**
     * Chooses what backPressed does: when true, back restores the ui through
     * MainActivity.restoreUi; when false, it shows the ui and saves it to shared preferences.
     */
    public static boolean backUndo;

    @Override
    public void backPressed()
    {
        if(backUndo)
        {
            MainActivity.restoreUi(this);

            return;
        }
        else
        {
            ui.show();

            MainActivity.saveCurUiToSharedPrefs();

            return;
        }
    }



    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Positions are divided by the window size, so 0..1 spans the view; e.g. a touch at x=540
        // with w=1080 becomes 0.5. The new pointer starts with its start and last point equal.
        if(event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
        {
            int i = event.getActionIndex();
            float x = event.getX(i);
            float y = event.getY(i);

            float vbx = x/w;
            float vby = y/h;

            VBPointer p = new VBPointer();
            p.x0 = vbx;
            p.x = vbx;
            p.y0 = vby;
            p.y = vby;

            pointers.add(p);

            onPointerDown(vbx, vby);

        }

        // The lifted pointer is matched to the stored pointer with the smallest squared distance
        // to the release point, and ties go to the first in the list. With no stored pointers
        // nothing is reported.
        if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
        {
            int i = event.getActionIndex();
            float x = event.getX(i);
            float y = event.getY(i);

            float vbx = x/w;
            float vby = y/h;

            VBPointer p;

            int len = pointers.size();
            // Start value larger than any squared distance between points inside the view, so the
            // first pointer always lowers it.
            float d = 1000000;
            // find the pointer closest to x,y
            for(int i2=0; i2<len; i2++)
            {
                p = pointers.elementAt(i2);

                float d2 = (p.x - vbx)*(p.x - vbx) + (p.y - vby)*(p.y - vby);
                if(d2 < d)
                    d = d2;
            }
            // find and remove it
            for(int i2=0; i2<len; i2++)
            {
                p = pointers.elementAt(i2);

                float d2 = (p.x - vbx)*(p.x - vbx) + (p.y - vby)*(p.y - vby);
                // Exact float equality works because d2 is recomputed with the same expression as
                // in the first loop.
                if(d2 == d)
                {
                    p.x = vbx;
                    p.y = vby;

                    // The final position is stored before the callback, so onPointerUp gets both
                    // the release point and the start point of the same touch.
                    onPointerUp(p.x, p.y, p.x0, p.y0);

                    pointers.remove(p);

                    break;
                }
            }
        }

        if(event.getActionMasked() == MotionEvent.ACTION_MOVE)
        {
            //TODO: skip events if two move events are not far enough

            int len = event.getPointerCount();
            int i, i2;
            VBPointer p;
            // Each pointer in the move event updates the stored pointer nearest to it, then
            // reports the new position together with that pointer's start point.
            for(i=0; i<len; i++)
            {
                float x = event.getX(i);
                float y = event.getY(i);

                float vbx = x/w;
                float vby = y/h;

                int len2 = pointers.size();
                float d = 1000000;
                // find a pointer closest to x,y
                for(i2=0; i2<len2; i2++)
                {
                    p = pointers.elementAt(i2);

                    float d2 = (p.x - vbx)*(p.x - vbx) + (p.y - vby)*(p.y - vby);
                    if(d2 < d)
                        d = d2;
                }
                // find and move it
                for(i2=0; i2<len2; i2++)
                {
                    p = pointers.elementAt(i2);

                    float d2 = (p.x - vbx)*(p.x - vbx) + (p.y - vby)*(p.y - vby);
                    if(d2 == d)
                    {
                        p.x = vbx;
                        p.y = vby;

                        onPointerMoved(p.x, p.y, p.x0, p.y0);

                        break;
                    }
                }
            }
        }

        return true;
    }


    public void onPointerDown(float x, float y)
    {
        if(ui.hasNoItems())
            return;

        // Called on every touch-down on a non-empty ui. onPointerUp calls MainActivity.unstoreUi
        // when the tap only fires a menu button.
        MainActivity.storeUi();

        // A later finger's touch-down also clears the selection made by an earlier one.
        selectedUiItem = null;

        int itemCount = ui.getItemCount();
        int i;

        //skip locked items
        //use next editable item if locked

        // find the closest clickable ui item

        float d = 1000;

        // The first pass finds the smallest distance over items that are not edit-locked. The
        // second pass picks the first item at exactly that distance, so among equal ones the
        // earliest wins.
        for(i=0; i<itemCount; i++)
        {
            UiItem item = ui.getItem(i);

            if(item.isEditLocked)
                continue;

            float dn = item.distTo(x, y);

            if(dn < d)
                d = dn;
        }

        // Only items within 0.07 (window-relative units) can be picked; a farther touch leaves
        // selectedUiItem null.
        if(d < 0.07f)
        {
            for(i=0; i<itemCount; i++)
            {
                UiItem item = ui.getItem(i);

                if(item.isEditLocked)
                    continue;

                // this item is clicked
                // if several items are equally close, the first one is used for click

                if(item.distTo(x, y) == d)
                {
                    //item is clicked

                    selectedUiItem = item;

                    float item_x = item.getX();
                    float item_y = item.getY();
                    float item_w = item.getW();
                    float item_h = item.getH();

                    sioX = item_x;
                    sioY = item_y;

                    // @formatter:off
                    float dist1 = (item_x - x)*(item_x - x) + (item_y - y)*(item_y - y);
                    // Example: item at (0.1,0.1) sized 0.2x0.2, touch at (0.28,0.28): dist1 =
                    // 0.0648 and dist2 = 0.0008, so changeItemSize becomes true and the drag
                    // resizes.
                    float dist2 = (item_x + item_w - x)*(item_x + item_w - x) + (item_y + item_h - y)*(item_y + item_h - y);
                    // @formatter:on

                    changeItemSize = dist2 <= dist1;

                    break;
                }
            }
        }

        repaint();
    }

    public void onPointerMoved(float x, float y, float x0, float y0)
    {
        if(ui.hasNoItems())
            return;

        if(selectedUiItem == null)
        {
            return;
        }

        float dx = x - x0;
        float dy = y - y0;

        // 0.0026 is a squared distance, about 0.051 of the view; smaller jitter after touch-down
        // neither moves nor resizes the item.
        if(dx*dx + dy*dy > 0.0026)
            moveItem = true;

        if(moveItem)
        {
            if(changeItemSize)
            {
                // Size runs from the item's current top-left to the finger, so the bottom-right
                // corner follows it; e.g. item x 0.1 and finger x 0.4 give width 0.3. Results of
                // 0.05 or less leave the old size unchanged.
                float x2 = x - selectedUiItem.getX();
                float y2 = y - selectedUiItem.getY();

                if(x2 > 0.05)
                    selectedUiItem.setW(x2);

                if(y2 > 0.05)
                    selectedUiItem.setH(y2);
            }
            else
            {
                // The item keeps the offset from the touch it had at touch down: the new x is sioX
                // + (x - x0).
                selectedUiItem.setX(x + sioX - x0);
                selectedUiItem.setY(y + sioY - y0);
            }
        }

        repaint();
    }

    public void onPointerUp(float x, float y, float x0, float y0)
    {
        //TODO: deselect only on backPress and when self destruct pressed

        if(selectedUiItem == null)
            onEditBlank(x, y);

        // onEditBlank has already run above, so a blank tap opens the add-item menu even when the
        // ui is empty. This also holds after a drag that started on blank space.
        if(ui.hasNoItems())
            return;

        if(selectedUiItem != null)
        {
            // A plain tap on an item: a button whose press or release action is "menu" is fired as
            // in normal use, and any other item opens its edit options.
            if(moveItem == false)
            {
                // item clicked

                boolean menu = false;

                if(selectedUiItem instanceof UiButton)
                {
                    menu = ((UiButton) selectedUiItem).pressAction.equals("menu")
                        | ((UiButton) selectedUiItem).releaseAction.equals("menu");
                }

                if(menu)
                {
                    // Pairs with the MainActivity.storeUi call made at touch-down.
                    MainActivity.unstoreUi();

                    ((UiButton) selectedUiItem).press();
                    ((UiButton) selectedUiItem).release();
                }
                else
                {
                    selectedUiItem.openEditOptions();
                }
            }
        }

        // Reset here so the next gesture starts with nothing selected and not moving.
        selectedUiItem = null;
        moveItem = false;
        repaint();
    }

    /**
     * Builds the add-item menu for a tap at (x,y) in window-relative units; the chosen item is
     * created with its top-left at that point.
     */
    private void onEditBlank(float x, float y)
    {
        String options[];

        options = new String[]{
            "button",
            "slider",
            "led",
            "level indicator",
            "text log",
            "accelerometer",
            "text field",
            "plot",
            "image",
            "touchpad",
            "kbd connector",
            "heartbeat sender",
            "touch stopper",
            "vibrator",
            "file sender",
            "file receiver",
            "speaker",
            "printf()",
        };

        // "paste" goes first, which shifts every other option's menu id by one.
        if(itemToCopy != null)
        {
            String optionsPlus[] = new String[options.length + 1];

            optionsPlus[0] = "paste";

            for(int i=0; i<options.length; i++)
            {
                optionsPlus[i + 1] = options[i];
            }

            options = optionsPlus;
        }

        // Captured so the anonymous menu can return to this editor after any choice.
        final UiEditor prevWin = this;

        VBMenu m = new VBMenu("add item", options)
        {

        @Override
        public void onSelect(String value, int id)
        {
            // id -1 means the menu closed without a choice; the editor is shown again and nothing
            // is added.
            if(id == -1)
            {
                prevWin.show();
                return;
            }

            UiItem uiItem = null;

            if(value.equals("paste"))
            {
                // A null clone leaves uiItem null, so nothing is added.
                uiItem = itemToCopy.clone();

                if(uiItem != null)
                {
                    uiItem.setX(x);
                    uiItem.setY(y);
                }
            }

            // Sizes are fractions of the view; e.g. a button takes 0.2 of the width by 0.2 of the
            // height.
            if(value.equals("button"))
                uiItem = new UiButton(x, y, 0.2f, 0.2f, "button");

            if(value.equals("level indicator"))
                uiItem = new UiIndicator(x, y, 0.2f, 0.05f);

            if(value.equals("led"))
                uiItem = new UiLed(x, y, 0.1f, 0.1f);

            if(value.equals("text log"))
                uiItem = new UiTextLog(x, y, 0.2f, 0.15f);

            if(value.equals("slider"))
                uiItem = new UiSlider(x, y, 0.2f, 0.05f);

            if(value.equals("accelerometer"))
                uiItem = new UiAcc(x, y, 0.2f, 0.2f);

            if(value.equals("text field"))
                uiItem = new UiTextField(x, y, 0.2f, 0.15f);

            if(value.equals("plot"))
                uiItem = new UiPlot(x, y, 0.2f, 0.15f);

            if(value.equals("image"))
                uiItem = new UiImage(x, y, 0.2f, 0.15f);

            if(value.equals("touchpad"))
                uiItem = new UiTouchPad(x, y, 0.2f, 0.15f);

            if(value.equals("kbd connector"))
                uiItem = new UiKbdConnector(x, y, 0.4f, 0.1f);

            if(value.equals("heartbeat sender"))
                uiItem = new UiHeartbeatSender(x, y, 0.2f, 0.2f);

            if(value.equals("touch stopper"))
                uiItem = new UiTouchStopper(x, y, 0.4f, 0.1f);

            if(value.equals("vibrator"))
                uiItem = new UiVibrator(x, y, 0.2f, 0.2f);

            if(value.equals("file receiver"))
                uiItem = new UiFileReceiver(x, y, 0.2f, 0.2f);

            if(value.equals("file sender"))
                uiItem = new UiFileSender(x, y, 0.2f, 0.2f);

            if(value.equals("speaker"))
                uiItem = new UiSpeaker(x, y, 0.2f, 0.2f);

            if(value.equals("printf()"))
                uiItem = new UiPrintf(x, y, 0.2f, 0.2f);

            if(value.equals("input parser"))
                uiItem = new UiInputParser(x, y, 0.2f, 0.2f);

            if(uiItem != null)
            {
                int items_nf = MainActivity.nonfic(ui.items); // non-fictive items

                // When MainActivity.iif rejects the item and the ui already has six or more items
                // counted by MainActivity.nonfic, the limit dialog is shown and nothing is added.
                if(items_nf > 5 && ! MainActivity.iif(uiItem))
                {
                    prevWin.show();
                    mainActivity.showLimitDialog();
                    return;
                }

                // Items rejected by MainActivity.iia are not added; a dialog naming the menu value
                // is shown instead.
                if(MainActivity.iia(uiItem))
                {
                    ui.addItem(uiItem);
                    ui.updateProcessingItems();
                    uiItem.start();
                }
                else
                {
                    mainActivity.showOptionDisabledDialog(value);
                }
             }

            prevWin.show();
        }

        };

        m.disableOption("image");
        m.disableOption("vibrator");
        m.disableOption("file receiver");
        m.disableOption("file sender");
        m.disableOption("speaker");
        m.disableOption("microphone");

        m.show();
    }



}
