/*
 * Shows an image inside the item's box, with a label under it, taken either from data the item
 * receives or from an image imported into the project. Received bytes are read in one of two ways.
 * In "auto" mode they are a whole compressed image. Otherwise they are raw pixels in one of five
 * packed layouts, whose width and height updateFormat parses from the format string; it also
 * allocates the raw bitmap and the pixel buffer. Each source is scaled into scaledBitmap to fit
 * the box, and paint scales again whenever that bitmap's size no longer matches the box,
 * preferring the auto frame, then the raw frame, then the imported image. The imported file is
 * kept both decoded and as hex text so that toString and fromString can save it with the project.
 */
package com.callelin.roboremofree;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.callelin.vbfile.OnFileOpenedListener;
import com.callelin.vbfile.UniFile;
import com.callelin.vbutil.VBDataStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class UiImage extends UiItem {

    public String id;
    public String label;
    public String format;
    private boolean keepRatio;
    private boolean filter;

    private Bitmap bitmap; // bitmap passed from external
    private Bitmap localBitmap; // bitmap stored with project
    /**
     * Raw-format frame of formatW by formatH pixels, created by updateFormat and refilled in place
     * by receiveData for each accepted frame.
     */
    private Bitmap nonAutoBitmap;
    /**
     * Frame width and height parsed from the format string; updateFormat only stores values that
     * are both positive.
     */
    private int formatW;
    private int formatH;
    /**
     * ARGB buffer holding one int per pixel, formatW*formatH long, reused for every raw frame
     * before being copied into nonAutoBitmap.
     */
    private int[] bitmapPixels;
    private Bitmap scaledBitmap; // bitmap used to draw, is scaled if needed

    /**
     * Hex text of the imported file's raw bytes, which is the form in which the local image is
     * saved; init sets it empty.
     */
    private String localBitmapDataString;

    public UiImage(float x, float y, float w, float h) {
        setX(x);
        setY(y);
        setW(w);
        setH(h);
        init();
    }

    public UiImage() {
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
        d.putBoolean("keepRatio", keepRatio);
        d.putBoolean("filter", filter);
        d.putString("format", format);

        d.putString("localBitmapDataString", localBitmapDataString);

        return d.toString();
    }

    public static UiImage fromString(String dataStr) {
        UiImage e = new UiImage();

        VBDataStore d = VBDataStore.fromString(dataStr);

        e.loadParams(d);

        e.label = d.getString("label", "");
        e.id = d.getString("id", "");
        e.keepRatio = d.getBoolean("keepRatio", false);
        e.filter = d.getBoolean("filter", false);
        e.format = d.getString("format", "auto");
        // The frame size, nonAutoBitmap and bitmapPixels are not saved, so parsing the stored
        // format again rebuilds them.
        e.updateFormat("" + e.format);

        e.localBitmapDataString = d.getString("localBitmapDataString", "");
        // The local image is decoded from its saved hex bytes as ARGB_8888; decodeByteArray
        // returns null for bytes it cannot decode, which leaves no local image.
        byte[] localBitmapDataBytes = MainActivity.hexStringToByteArray(e.localBitmapDataString);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        e.localBitmap = BitmapFactory.decodeByteArray(localBitmapDataBytes, 0, localBitmapDataBytes.length, options);

        return e;
    }

    private void init() {
        isInteractive = false;
        id = "";
        label = "";
        format = "auto";
        localBitmapDataString = "";
    }


    @Override
    public void receiveData(byte[] data, int length, boolean addLF) {
        // In auto mode the payload is a complete compressed image. If it cannot be decoded, bitmap
        // and scaledBitmap both become null, so the next paint scales the raw frame or the local
        // image instead.
        if(format.startsWith("auto")) { // auto
            bitmap = BitmapFactory.decodeByteArray(data, 0, length);
            if(bitmap != null) {
                int w = (int) (getW() * VBWin.w);
                int h = (int) (getH() * VBWin.h);
                scaledBitmap = MainActivity.scaleImage(bitmap, w, h, keepRatio, filter);
            } else {
                scaledBitmap = null;
            }
        } else { // image format in bytes
            if(format.startsWith("rgb_888")) { // 3 byte/pixel:  r     , g     , b
                // A frame shorter than a full image is dropped and nothing changes; for example
                // RGB_888(4,2) has 8 pixels and needs 24 bytes. Pixel i takes bytes 3i, 3i+1 and
                // 3i+2 as red, green and blue, and alpha is always 255.
                if(!hasBytes(data, length, bitmapPixels.length * 3L)) return;
                for(int i=0; i<bitmapPixels.length; i++)
                    bitmapPixels[i] = 255 << 24
                            | (data[i * 3 + 0] & 0xff) << 16
                            | (data[i * 3 + 1] & 0xff) << 8
                            | (data[i * 3 + 2] & 0xff);
                // A stride of formatW writes the whole frame in rows; the result is then scaled to
                // the box size in screen pixels.
                nonAutoBitmap.setPixels(bitmapPixels, 0, formatW, 0, 0, formatW, formatH);

                int w = (int) (getW() * VBWin.w);
                int h = (int) (getH() * VBWin.h);
                scaledBitmap = MainActivity.scaleImage(nonAutoBitmap, w, h, keepRatio, filter);
            } else
            if(format.startsWith("gray_8")) { // 1 byte/pixel:  g
                // Each byte is copied into red, green and blue, which gives an opaque gray pixel.
                if(!hasBytes(data, length, bitmapPixels.length)) return;
                for(int i=0; i<bitmapPixels.length; i++)
                    bitmapPixels[i] = 255 << 24
                            | (data[i + 0] & 0xff) << 16
                            | (data[i + 0] & 0xff) << 8
                            | (data[i + 0] & 0xff);
                nonAutoBitmap.setPixels(bitmapPixels, 0, formatW, 0, 0, formatW, formatH);

                int w = (int) (getW() * VBWin.w);
                int h = (int) (getH() * VBWin.h);
                scaledBitmap = MainActivity.scaleImage(nonAutoBitmap, w, h, keepRatio, filter);
            } else
            if(format.startsWith("gray_4")) { // 2 pixels/byte: g, g
                // Two pixels share a byte, so the frame needs the pixel count divided by two,
                // rounded up; five pixels need (5+1)/2 = 3 bytes.
                if(!hasBytes(data, length, (bitmapPixels.length + 1L) / 2)) return;

                for(int i=0; i<bitmapPixels.length; i++) {
                    // Even pixels take the high nibble and odd pixels the low one; the & 15 also
                    // drops the sign bits that the signed byte brings after the shift.
                    int g = (i % 2 == 0 ? data[i / 2] >> 4 : data[i / 2]) & 15; // get 4 bit number
                    // The nibble is moved to the top four bits, so 15 becomes 240; full white in
                    // this format is therefore 240, not 255.
                    g = g << 4 & 255;                                           // convert 4 bit number to 8 bit number
                    bitmapPixels[i] = 255 << 24
                            | g << 16
                            | g << 8
                            | g;
                }

                nonAutoBitmap.setPixels(bitmapPixels, 0, formatW, 0, 0, formatW, formatH);

                int w = (int) (getW() * VBWin.w);
                int h = (int) (getH() * VBWin.h);
                scaledBitmap = MainActivity.scaleImage(nonAutoBitmap, w, h, keepRatio, filter);
            } else
            if(format.startsWith("gray_2")) { // 4 pixels/byte: g, g, g, g
                // Four pixels share a byte, so the frame needs the pixel count plus 3, divided by
                // 4, bytes.
                if(!hasBytes(data, length, (bitmapPixels.length + 3L) / 4)) return;
                for(int i=0; i<bitmapPixels.length; i++) {
                    // Pixel 0 is read from bits 7 and 6, through to pixel 3 in bits 1 and 0, and
                    // each 2-bit value is shifted up six bits; byte 0b11000000 gives 192, 0, 0, 0.
                    int g = ((i % 4 == 0 ? data[i / 4] >> 6 : i % 4 == 1 ? data[i / 4] >> 4 : i % 4 == 2 ? data[i / 4] >> 2 : data[i / 4]) & 3) << 6; // get 2 bit number, convert 2 bit number to 8 bit number
                    bitmapPixels[i] = 255 << 24
                            | g << 16
                            | g << 8
                            | g;
                }
                nonAutoBitmap.setPixels(bitmapPixels, 0, formatW, 0, 0, formatW, formatH);

                int w = (int) (getW() * VBWin.w);
                int h = (int) (getH() * VBWin.h);
                scaledBitmap = MainActivity.scaleImage(nonAutoBitmap, w, h, keepRatio, filter);
            } else
            if(format.startsWith("gray_1")) { // 8 pixels/byte: g, g, g, g, g, g, g, g
                // Eight pixels share a byte, most significant bit first; any set bit gives white
                // and a clear bit gives black, so byte 0x81 lights pixels 0 and 7.
                if(!hasBytes(data, length, (bitmapPixels.length + 7L) / 8)) return;
                for(int i=0; i<bitmapPixels.length; i++) {
                    int g = (i % 8 == 0 ? data[i / 8] & 128 : 0);
                    if(i % 8 == 1) g = data[i / 8] & 64;
                    if(i % 8 == 2) g = data[i / 8] & 32;
                    if(i % 8 == 3) g = data[i / 8] & 16;
                    if(i % 8 == 4) g = data[i / 8] &  8;
                    if(i % 8 == 5) g = data[i / 8] &  4;
                    if(i % 8 == 6) g = data[i / 8] &  2;
                    if(i % 8 == 7) g = data[i / 8] &  1;
                    if(g > 0)
                        bitmapPixels[i] = 0xffffffff;
                    else
                        bitmapPixels[i] = 0xff000000;
                }
                nonAutoBitmap.setPixels(bitmapPixels, 0, formatW, 0, 0, formatW, formatH);

                int w = (int) (getW() * VBWin.w);
                int h = (int) (getH() * VBWin.h);
                scaledBitmap = MainActivity.scaleImage(nonAutoBitmap, w, h, keepRatio, filter);
            }
        }
    }

    /**
     * needed is a long, so a product such as pixel count times 3 is compared without int overflow.
     * Both the reported length and the real array size must be large enough, and null data always
     * fails.
     */
    private static boolean hasBytes(byte[] data, int length, long needed) {
        return data != null && needed <= length && needed <= data.length;
    }

    @Override
    public void paint(Canvas canvas) {

        // Item geometry is multiplied by VBWin.w and VBWin.h to get screen pixels.
        int x = (int) (getX() * VBWin.w);
        int y = (int) (getY() * VBWin.h);
        int w = (int) (getW() * VBWin.w);
        int h = (int) (getH() * VBWin.h);


        // draw background
        Ui.paint.setStyle(Paint.Style.FILL);
        Ui.paint.setColor(Color.BLACK);
        // The black background is drawn only when there is no local image.
        if(localBitmap == null)
            canvas.drawRect(x, y, x+w, y+h, Ui.paint);


        // check scaled bitmap
        int sbw = 0;
        int sbh = 0;
        if(scaledBitmap != null) {
            sbw = scaledBitmap.getWidth();
            sbh = scaledBitmap.getHeight();
        }

        // The sizes stay 0 when scaledBitmap is null, so clearing it, as the edit options and
        // import do, forces this rescale on the next paint.
        if(sbw != w || sbh != h) { // if scaled bitmap size is wrong, regenerate it
            if(bitmap != null) {
                scaledBitmap = MainActivity.scaleImage(bitmap, w, h, keepRatio, filter);
            } else {
                if(nonAutoBitmap != null)
                    scaledBitmap = MainActivity.scaleImage(nonAutoBitmap, w, h, keepRatio, filter);
                else {
                    if(localBitmap != null) {
                        scaledBitmap = MainActivity.scaleImage(localBitmap, w, h, keepRatio, filter);
                    }
                }
            }
        }


        // draw scaledBitmap
        if(scaledBitmap != null) {
            int sw = scaledBitmap.getWidth();
            int sh = scaledBitmap.getHeight();
            // The bitmap is centred in the box, offset by half the difference between the box and
            // the bitmap on each axis.
            canvas.drawBitmap(scaledBitmap, x + (w-sw)/2, y + (h-sh)/2, null); // draw bitmap
        }


        // draw label
        Ui.paint.setColor(Color.BLACK);
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Ui.paint.setStrokeWidth(0);
        // The label sits 5 pixels below the bottom of the box, shifted by Ui.fontAscent.
        canvas.drawText(label, x + w/2, y + h + 5 - Ui.fontAscent, Ui.paint);

    }

    @Override
    public String[] getEditOptions() {
        // Entries 2 and 3 are renamed below to show the current state; onEditOptionSelected
        // matches each wording exactly.
        String[] options = new String[] {
                "set id",
                "set label",
                "keep ratio",
                "filter",
                "set image format",
                "import",
                "set as background",
        };
        if(keepRatio) options[2] = "don't keep ratio";
        if(filter) options[3] = "don't filter";
        return options;
    }

    @Override
    public void onEditOptionSelected(final String optionStr) {
        if(optionStr.startsWith("set id")) {
            new StringInput(optionStr, null, id) { public void onOk(String val) {
                id = val;
                onChanged();
            }}.show();
        }
        if(optionStr.startsWith("set label")) {
            new StringInput(optionStr, null, label) { public void onOk(String val) {
                label = val;
                onChanged();
            }}.show();
        }
        if(optionStr.equals("keep ratio")) {
            keepRatio = true;
            // Clearing the scaled bitmap makes paint scale again with the new setting.
            scaledBitmap = null;
            onChanged();
        }
        if(optionStr.equals("don't keep ratio")) {
            keepRatio = false;
            scaledBitmap = null;
            onChanged();
        }
        if(optionStr.equals("filter")) {
            filter = true;
            scaledBitmap = null;
            onChanged();
        }
        if(optionStr.equals("don't filter")) {
            filter = false;
            scaledBitmap = null;
            onChanged();
        }
        if(optionStr.equals("set image format")) {
            new StringInput(optionStr, null, format) { public void onOk(String val) {
                // The input is lowercased with Locale.US so that "RGB_888(8,8)" matches the
                // lowercase prefixes. On failure updateFormat has assigned nothing, so the
                // previous format stays in effect.
                if(updateFormat(val.toLowerCase(Locale.US))) {
                    onChanged();
                } else { // error
                    VBWin.mainActivity.showError("error", "syntax error.\nAvailable formats:\nauto\nRGB_888(w,h)\nGRAY_8(w,h)\nGRAY_4(w,h)\nGRAY_2(w,h)\nGRAY_1(w,h)");
                }
            }}.show();
        }
        if(optionStr.equals("import")) {
            onImport();
        }
        if(optionStr.equals("set as background")) {
            // Moves the item to index 0 of the ui's item list and sets isEditLocked.
            ui.remove(this);
            ui.addItem(0, this);
            isEditLocked = true;
            onChanged();
        }
    }

    private void onImport() {
        final String chooserTitle = VBWin.mainActivity.getResources().getString(R.string.select_image);
        // In every outcome (success, error or cancel) the callback shows prevWin again, and it
        // reports an error only when one is given.
        OnFileOpenedListener cb = new OnFileOpenedListener() {
            @Override
            public void onFileOpened(UniFile file) {
                try {
                    UiImage.this.importFromFile(file);
                    prevWin.show();
                } catch(IOException e) {
                    prevWin.show();
                    VBWin.mainActivity.showError(chooserTitle, "Error: " + e.toString());
                }
            }

            @Override
            public void onFileNotOpened(String error) {
                prevWin.show();
                if(error != null)
                    VBWin.mainActivity.showError(chooserTitle, "Error: " + error);
            }
        };
        VBWin.mainActivity.tryOpenFile(chooserTitle, "ui_image_import", null, "image/*", cb, false, false);
    }

    private void importFromFile(UniFile file) throws IOException {
        // The whole file is read into memory, and its length is cast to int.
        int dataLength = (int)file.length();
        byte[] data = new byte[dataLength];
        FileInputStream fis = file.getInputStream();
        fis.read(data);
        fis.close();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        localBitmap = BitmapFactory.decodeByteArray(data, 0, dataLength, options);
        // The hex copy is what toString saves; clearing scaledBitmap makes paint scale the new
        // image.
        localBitmapDataString = MainActivity.bytesToHexString(data);
        scaledBitmap = null;

        onChanged();
    }

    private boolean updateFormat(String f) {
        // Any string starting with "auto" is accepted and stored as given.
        if(f.startsWith("auto")) {
            format = "" + f;
            return true;
        }

        int parenL = f.indexOf('(');
        int parenR = f.indexOf(')');
        // Both parentheses must be present, and a name must come before the '('.
        if(parenL <= 0 || parenR <= 0) return false;
        if(
                f.startsWith("rgb_888") ||
                f.startsWith("gray_8") ||
                f.startsWith("gray_4") ||
                f.startsWith("gray_2") ||
                f.startsWith("gray_1")
                ) {
            // For example, "gray_4( 16 , 8 )" becomes "16,8" once spaces are removed, which gives
            // a 16 by 8 frame with 128 pixels.
            String opts = f.substring(parenL + 1, parenR);
            opts = opts.replace(" ", "");
            String[] optArray = opts.split(",");
            if(optArray.length != 2) return false;

            // The size is taken only when both parse and are positive.
            int newW, newH;
            try {
                newW = Integer.parseInt(optArray[0]);
                newH = Integer.parseInt(optArray[1]);
            } catch(Exception e) {
                return false;
            }
            if(newW <= 0 || newH <= 0) return false;
            formatW = newW;
            formatH = newH;

            format = f;
            // An auto frame received before is no longer shown.
            bitmap = null;
            // A blank bitmap of the new size replaces any earlier raw frame.
            nonAutoBitmap = Bitmap.createBitmap(formatW, formatH, Bitmap.Config.ARGB_8888);
            bitmapPixels = new int[formatW * formatH];

            return true;
        }


        return false;
    }


    @Override
    public void onPointerDown(float x, float y) {

    }

    @Override
    public void onPointerMoved(float x, float y, float vx, float vy) {

    }

    @Override
    public void onPointerUp(float x, float y, float sx, float sy) {

    }

}
