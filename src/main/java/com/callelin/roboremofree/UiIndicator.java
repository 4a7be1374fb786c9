/*
 * Read-only bar indicator that draws a VBProgressBar in its box to show val between minVal and
 * maxVal, with a formatted label below it. exe parses incoming text into val and clamps it to the
 * range, which may run in either direction. paint turns val into a bar length in pixels and
 * chooses horizontal or vertical from the box shape, rotating the canvas for vertical bars. The
 * progress bar is locked on itself in updateColor and paint. Settings are saved and restored
 * through VBDataStore.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.callelin.vbutil.VBDataStore;

public class UiIndicator extends UiItem {
    private VBProgressBar progressBar;

    public String id;
    public String label;
    public float minVal = 0;
    public float maxVal = 255;
    public float val = 128;

    private UiSliderLabel uiSliderLabel;
    /**
     * Decimal count passed to uiSliderLabel.overWriteDecimalCount; init sets it to -1.
     */
    private int decimalCount;
    private float textSize;
    public String ori;
    /**
     * One of "r", "g", "b" or "y", which the color chooser maps to indices 0 to 3.
     */
    private String color; // r,g,b,y

    public UiIndicator(float x, float y, float w, float h) {
        setX(x);
        setY(y);
        setW(w);
        setH(h);
        init();
    }

    public UiIndicator() {
        init();
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public String toString() {
        VBDataStore d = new VBDataStore();

        storeParams(d);

        d.putString("label", label);

        d.putString("id", id);
        d.putFloat("minVal", minVal);
        d.putFloat("maxVal", maxVal);
        d.putFloat("val", val);
        // ori is saved but fromString does not read it, because paint works it out again from the
        // box shape on every call.
        d.putString("ori", ori);
        d.putString("color", color);
        d.putInt("decimalCount", decimalCount);
        d.putFloat("textSize", textSize);

        return d.toString();
    }

    public static UiIndicator fromString(String dataStr) {
        UiIndicator e = new UiIndicator();

        VBDataStore d = VBDataStore.fromString(dataStr);

        e.loadParams(d);

        e.label = d.getString("label", "");
        // uiSliderLabel formats the text drawn in paint, so it needs the restored label.
        e.uiSliderLabel.setLabel(e.label);

        e.id = d.getString("id", "");
        e.minVal = d.getFloat("minVal", e.minVal);
        e.maxVal = d.getFloat("maxVal", e.maxVal);
        e.val = d.getFloat("val", e.val);
        e.color = d.getString("color", "y");
        e.updateColor();
        e.decimalCount = d.getInt("decimalCount", -1);
        e.uiSliderLabel.overWriteDecimalCount(e.decimalCount);
        e.textSize = d.getFloat("textSize", Ui.getDefaultTextSize());

        return e;
    }

    private void init() {
        isInteractive = false;
        id = "";
        label = "";
        uiSliderLabel = new UiSliderLabel(label);
        decimalCount = -1;
        textSize = Ui.getDefaultTextSize();
        ori = "h";
        color = "y";

        // The bar is built with the main activity as its context; paint sets its size with layout
        // and draws it directly onto the canvas.
        progressBar = new VBProgressBar(VBWin.mainActivity);
        progressBar.setColor("y");
    }

    private void updateColor() {
        synchronized(progressBar) {
            progressBar.setColor(color);
        }
    }

    public void paint(Canvas canvas) {
        int x = (int) (getX() * VBWin.w);
        int y = (int) (getY() * VBWin.h);
        int w = (int) (getW() * VBWin.w);
        int h = (int) (getH() * VBWin.h);
        // Sizes below 1 are raised to 1 so the bar always gets a nonzero layout.
        if(w < 1) w = 1;
        if(h < 1) h = 1;

        canvas.save();

        if(h > w) ori = "v"; else ori = "h"; // force orientation

        synchronized(progressBar) {
            if (h > w) // if vertical
                progressBar.setMax(h);
            else
                progressBar.setMax(w);

            float val2;

            // Example: min 0, max 255, val 128 in a 200-pixel-wide bar gives 128*200/255 = 100.4,
            // which rounds to 100. For a reversed range of min 255, max 0 and val 55, it gives
            // 200*200/255 = 156.9, which rounds to 157.
            if(maxVal > minVal) {
                if(h > w) // if vertical
                    val2 = (val - minVal) * h / (maxVal - minVal);
                else
                    val2 = (val - minVal) * w / (maxVal - minVal);
                progressBar.setProgress((int) (val2 + 0.5f));
            } else {
                if(h > w) // if vertical
                    val2 = (minVal - val) * h / (minVal - maxVal);
                else
                    val2 = (minVal - val) * w / (minVal - maxVal);
                progressBar.setProgress((int) (val2 + 0.5f));
            }

            if(ori.equals("h"))
                progressBar.layout(0, 0, w, h);
            if(ori.equals("v"))
                progressBar.layout(0, 0, h, w); // notice swapped w<->h


            canvas.translate(x, y);
            if(ori.equals("v")) {
                // After the rotation, moving by -h maps the bar's start to the bottom of the box,
                // so a vertical bar fills upward.
                canvas.rotate(-90);
                canvas.translate(-h, 0);
            }
            progressBar.draw(canvas);
        }

        // restore undoes the translate and rotate before the label is drawn in normal box
        // coordinates.
        canvas.restore();

        Ui.paint.setColor(Color.BLACK);
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Ui.paint.setStrokeWidth(0);
        Ui.setTextSize(textSize);
        canvas.drawText(uiSliderLabel.getLabel(val), x + w/2, y + h + 5 - Ui.fontAscent, Ui.paint);
        // The text size goes back to the default so later items are not drawn at this item's size.
        Ui.setDefaultTextSize();
    }

    public void onPointerDown(float x, float y) {
    }

    public void onPointerMoved(float x, float y, float vx, float vy) {
    }

    public void onPointerUp(float x, float y, float sx, float sy) {

    }

    @Override
    public String[] getEditOptions() {
        return new String[] {
                "set id",
                "set label",
                "set min",
                "set max",
                "set color",
        };
    }

    public void onEditOptionSelected(final String optionStr) {
        if(optionStr.startsWith("set id")) {
            new StringInput(optionStr, null, id) { public void onOk(String val) {
                id = val;
                onChanged();
            }}.show();
        }
        if(optionStr.startsWith("set label")) {
            // The label dialog also sets the decimal count and text size, and both OK and cancel
            // show prevWin again.
            new SliderLabelInput("set label", label, decimalCount, textSize) {
                public void onOk(String val, int decimalCount, float textSize) {
                    label = val;
                    UiIndicator.this.decimalCount = decimalCount;
                    UiIndicator.this.textSize = textSize;
                    uiSliderLabel.setLabel(label);
                    uiSliderLabel.overWriteDecimalCount(UiIndicator.this.decimalCount);
                    onChanged();
                    prevWin.show();
                }
                public void onCancel() {
                    prevWin.show();
                }
            }.show();
        }
        if(optionStr.startsWith("set min")) {
            new FloatInput(optionStr, null, minVal) { public void onOk(float val) {
                minVal = val;
                onChanged();
            }}.show();
        }
        if(optionStr.startsWith("set max")) {
            new FloatInput(optionStr, null, maxVal) { public void onOk(float val) {
                maxVal = val;
                onChanged();
            }}.show();
        }

        if(optionStr.startsWith("set color")) {
            int colorIndex = 0;
            if(color.equals("r")) colorIndex = 0;
            if(color.equals("g")) colorIndex = 1;
            if(color.equals("b")) colorIndex = 2;
            if(color.equals("y")) colorIndex = 3;
            String[] options = new String[] {
                    "red",
                    "green",
                    "blue",
                    "yellow",
            };
            new ChooserInput("set color", null, options, colorIndex) { public void onOk(String val, int index) {
                if(index == 0) color = "r";
                if(index == 1) color = "g";
                if(index == 2) color = "b";
                if(index == 3) color = "y";
                // Pushes the chosen color to the progress bar under its lock.
                updateColor();
                onChanged();
            }}.show();
        }
    }

    /**
     * Text that does not parse throws before val is assigned, so val keeps its old value.
     */
    public void exe(String valStr) {
        try {
            val = Float.parseFloat(valStr);
            // With min 0 and max 255, "300" becomes 255. With min 100 and max 0, "-5" becomes 0.
            // When min equals max, the reversed branch sets val to that value.
            if(minVal < maxVal) { // normal order
                if(val < minVal) val = minVal;
                if(val > maxVal) val = maxVal;
            } else { // reversed order
                if(val > minVal) val = minVal;
                if(val < maxVal) val = maxVal;
            }
        } catch(Exception e) {}
    }
}
