/*
 * A screen item that sends a chosen file to the connected device when tapped. Tapping checks the
 * id, opens a file chooser, and on success sets active and calls startSendingFile. That method
 * runs sendFile on a background thread and then clears active. sendFile writes a text header, then
 * the file bytes: in one write for small files, otherwise in blocks paced by blockDelay or by the
 * mustSendNextBlock flag. Settings round-trip through toString and fromString as VBDataStore text,
 * and the two volatile flags are the only state the sending thread reads while it runs.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbfile.OnFileOpenedListener;
import com.callelin.vbfile.UniFile;
import com.callelin.vbutil.VBDataStore;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public class UiFileSender extends UiItem {
    // not saving
    public boolean active;
    /**
     * Polled by the sending thread between blocks to stop early; the thread resets it to false
     * after showing the cancel toast.
     */
    public volatile boolean mustCancelSending;
    /**
     * In GNB mode each true value lets exactly one block out; the sending thread clears it before
     * sending that block.
     */
    public volatile boolean mustSendNextBlock;
    /**
     * Background drawn while idle; activeView is drawn instead while a send is running.
     */
    private View view;
    private View activeView;

    // these are saved
    public String id;
    public String label;
    private boolean sendFileName;
    /**
     * Upper bound for one block, and also the limit for the single-write path in sendFile.
     */
    private int blockSize;
    /**
     * Milliseconds slept before each block; used only while gnbCmd is empty.
     */
    private int blockDelay;
    /**
     * A non-empty value switches sendFile from delay pacing to waiting on mustSendNextBlock.
     */
    public String gnbCmd;
    public String cancelCmd;


    //#######################################################################################
    @Override
    public String toString() {
        // Base item params go in first, then this item's keys, which must match the names read
        // back in fromString.
        VBDataStore ds = new VBDataStore();
        storeParams(ds);

        ds.putString("id", id);
        ds.putString("label", label);
        ds.putBoolean("sendFileName", sendFileName);
        ds.putInt("blockSize", blockSize);
        ds.putInt("blockDelay", blockDelay);

        ds.putString("gnbCmd", gnbCmd);
        ds.putString("cancelCmd", cancelCmd);

        return ds.toString();
    }

    //#######################################################################################
    public static UiFileSender fromString(String sds) {
        UiFileSender fs = new UiFileSender();

        VBDataStore ds = VBDataStore.fromString(sds);
        fs.loadParams(ds);

        // These defaults match init, so a stored item missing a key loads like a new one.
        fs.id = ds.getString("id", "file");
        fs.label = ds.getString("label", "");
        fs.sendFileName = ds.getBoolean("sendFileName", true);
        fs.blockSize = ds.getInt("blockSize", 32768);
        fs.blockDelay = ds.getInt("blockDelay", 0);

        // The fallback is the empty string that init gave the new instance.
        fs.gnbCmd = ds.getString("gnbCmd", fs.gnbCmd);
        fs.cancelCmd = ds.getString("cancelCmd", fs.cancelCmd);

        return fs;
    }


    //#######################################################################################
    public UiFileSender(float x, float y, float w, float h) {
        setX(x);
        setY(y);
        setW(w);
        setH(h);
        init();
    }


    //#######################################################################################
    public UiFileSender() {
        init();
    }


    //#######################################################################################
    private void init() {
        id = "file";
        label = "";
        sendFileName = true;
        blockSize = 32768;
        blockDelay = 0;
        // Needs VBWin.mainActivity to exist before any instance is built, since both views take it
        // as context.
        view = new View(VBWin.mainActivity);
        view.setBackgroundResource(R.drawable.ftx);
        activeView = new View(VBWin.mainActivity);
        activeView.setBackgroundResource(R.drawable.ftx_active);

        gnbCmd = "";
        cancelCmd = "";
    }


    //#######################################################################################
    @Override
    public void paint(Canvas c) {
        // Position and size are stored as fractions of the window; for example getX() 0.25 with
        // VBWin.w 800 gives uix 200.
        int uix = (int) (getX() * VBWin.w);
        int uiy = (int) (getY() * VBWin.h);
        int uiw = (int) (getW() * VBWin.w);
        int uih = (int) (getH() * VBWin.h);

        if (active) {
            // The view is laid out at the origin and the canvas is shifted, so the drawing lands
            // at uix,uiy; restore undoes the shift for later items.
            activeView.layout(0, 0, uiw, uih);
            c.save();
            c.translate(uix, uiy);
            activeView.draw(c);
            c.restore();
        } else {
            view.layout(0, 0, uiw, uih);
            c.save();
            c.translate(uix, uiy);
            view.draw(c);
            c.restore();
        }


        // label
        Ui.paint.setStrokeWidth(0);
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Ui.paint.setColor(Color.BLACK);
        // The label sits below the item, 5 px under its bottom edge, adjusted by the font ascent.
        c.drawText(label, uix + uiw / 2, uiy + uih + 5 - Ui.fontAscent, Ui.paint);
    }

    //#######################################################################################
    @Override
    public void onPointerDown(float downx, float downy) {

    }


    //#######################################################################################
    @Override
    public void onPointerMoved(float x, float y, float x0, float y0) {

    }


    //#######################################################################################
    @Override
    public void onPointerUp(float x, float y, float x0, float y0) {
        // Captured here so every dialog and file callback returns to the same UI.
        final VBWin ui = MainActivity.getCurrentUi();

        // check param
        if(id.length()==0) {
            new VBTextDisplay("Please set id first.") {
                @Override
                public void onOk() {
                    ui.show();
                }

                @Override
                public void backPressed() {
                    ui.show();
                }
            }.show();

            return;
        }

        final String chooserTitle = VBWin.mainActivity.getResources().getString(R.string.send_file);

        // open file and start sending
        OnFileOpenedListener listener = new OnFileOpenedListener() {
            @Override
            public void onFileOpened(UniFile uf) {
                active = true;
                ui.show();
                startSendingFile(uf);
            }

            @Override
            public void onFileNotOpened(String error) {
                ui.show();
                if (error != null) {
                    VBWin.mainActivity.showError(chooserTitle, "Error: " + error);
                }
            }
        };
        // Sending starts only from the listener's success callback; a failure with a null error
        // just returns to the UI silently.
        VBWin.mainActivity.tryOpenFile(chooserTitle, "ui_file_sender_select", null, null, listener, false, false);


    }


    //#######################################################################################
    @Override
    public String[] getEditOptions() {
        // These strings are also the commands: onEditOptionSelected matches them by prefix, so any
        // wording change must be made in both places.
        String[] otext = {"set id",                                     // 0
                "set label",                                 // 1
                sendFileName ? "don't send file name" : "send file name",   // 2
                "set block size",                            // 3
                "set block delay",

                "set GNB cmd.",                              // 5
                "set cancel cmd."
        };
        return otext;
    }


    //#######################################################################################
    @Override
    public void onEditOptionSelected(String option) {
        // Each branch tests its own prefix, so one option string runs at most the branch that
        // starts with it.
        if (option.startsWith("set id")) {
            // id
            new StringInput(option, null, id) {
                @Override
                public void onOk(String i) {
                    // save
                    id = i;

                    // save param change
                    onChanged();
                }
            }.show();
        }

        // These two toggles change the flag at once, with no prompt; getEditOptions then offers
        // the opposite wording.
        if (option.startsWith("send file name")) {
            sendFileName = true;
            onChanged();
        }

        if (option.startsWith("don't send file name")) {
            sendFileName = false;
            onChanged();
        }

        if (option.startsWith("set label")) {
            // label
            new StringInput(option, null, label) {
                @Override
                public void onOk(String i) {
                    // save
                    label = i;

                    // save param change
                    onChanged();
                }
            }.show();
        }

        if (option.startsWith("set block size")) {
            // block size
            new StringInput(option + " (Bytes)", null, "" + blockSize) {
                @Override
                public void onOk(String i) {
                    // save
                    blockSize = Integer.parseInt(i);
                }

                @Override
                public String checkInput(String usrInput) {
                    // not empty
                    if (usrInput == null)
                        return "Please enter block size.";
                    if (usrInput.length() == 0)
                        return "Please enter block size.";

                    // check it's a number
                    try {
                        // Returning null accepts the input and any string rejects it; for example
                        // "0" gives "Min. block size is 1." and "abc" gives the parse exception
                        // text. This keeps the parseInt in onOk from failing.
                        int bsize = Integer.parseInt(usrInput);
                        if(bsize<1) return "Min. block size is 1.";
                    } catch (Exception ex) {
                        return ex.toString();
                    }

                    return null;
                }
            }.show();
        }

        if (option.startsWith("set block delay")) {
            // block delay
            new IntInput(option + " (ms)", null, blockDelay) {
                @Override
                public void onOk(int i) {
                    // save
                    if (i < 0) i = 0;
                    blockDelay = i;
                }
            }.show();
        }

        if (option.startsWith("set GNB cmd.")) {
            // GNB
            new StringInput(option, null, gnbCmd, "empty = use block delay") {
                @Override
                public void onOk(String i) {
                    // save
                    gnbCmd = i;
                }
            }.show();
        }

        if (option.startsWith("set cancel cmd.")) {
            // cancel command
            new StringInput(option, null, cancelCmd) {
                @Override
                public void onOk(String i) {
                    // save
                    cancelCmd = i;
                }
            }.show();
        }

    }


    //#######################################################################################
    private void sendFile(UniFile uf) throws IOException {
        // A missing path or a non-file returns without sending anything.
        if (!uf.exists()) return;
        if (!uf.isFile()) return;

        // file params
        byte[] fname = uf.getName().getBytes("UTF-8");
        byte[] did = id.getBytes("UTF-8");
        // Taken from the current UI, so the header ends the same way as that UI's other commands.
        byte[] ce = MainActivity.getCurrentUi().commandEnding.getBytes("UTF-8");


        // send command and file
        ByteArrayOutputStream fout = new ByteArrayOutputStream();

        fout.write(did);
        fout.write(' ');

        if (sendFileName) {
            // The name's UTF-8 length is written as decimal text.
            fout.write((fname.length + "").getBytes("UTF-8"));
            fout.write(' ');
        }

        // The file length is written as decimal text. For example, id "file", name "a.txt", 1234
        // bytes, with the name sent, gives "file 5 1234", the command ending, then "a.txt".
        String slen = uf.length() + "";
        fout.write(slen.getBytes("UTF-8"));

        fout.write(ce);

        if (sendFileName) fout.write(fname);

        // One write is used only when header plus file fit in one block and no GNB command is set.
        // For example, with blockSize 32768, a 20-byte header and a 30000-byte file give one
        // sendBytes of 30020 bytes.
        if (fout.size() + uf.length() <= blockSize && gnbCmd.length()==0) {
            // read file in
            FileInputStream in = uf.getInputStream();
            long left = uf.length();
            // The file is copied in 8 KB reads, and the last read is shortened to the bytes left.
            byte[] cache = new byte[8192];
            int bytesToRead = cache.length;
            while (left > 0) {
                if (bytesToRead > left) bytesToRead = (int) left;
                int read = in.read(cache, 0, bytesToRead);
                left -= read;
                // write
                fout.write(cache, 0, read);
            }
            in.close();

            // send whole file
            byte[] data = fout.toByteArray();
            sendBytes(data, 0, data.length);
        } else {
            // send command with header (no file)
            byte[] header = fout.toByteArray();
            sendBytes(header, 0, header.length);

            // read, send in blocks
            byte[] cache = new byte[blockSize];
            try {
                FileInputStream in = uf.getInputStream();
                while (true) {
                    // Each block's size is what the stream reports as available, capped at
                    // blockSize; for example 70000 bytes with blockSize 32768 gives 32768, 32768,
                    // then 4464. A zero report ends the loop.
                    int read = in.available();
                    if (read > blockSize) read = blockSize;
                    if (read == 0) break;

                    // send block
                    if(gnbCmd.length()>0) {
                        // GNB command approach, options: Canceled, Sending next block

                        // wait until mustSendNextBlock
                        if(mustSendNextBlock) {
                            // cleared first: a GNB that comes while this block goes out is kept
                            mustSendNextBlock = false;
                            in.read(cache, 0, read);
                            sendBytes(cache, 0, read);
                        } else {
                            if(mustCancelSending) break;    // immediately
                            Thread.sleep(10);
                        }

                    } else {
                        // block delay approach, options: Canceled, Sent delay passed
                        if(blockDelay>0) Thread.sleep(blockDelay);
                        if(mustCancelSending) break;

                        in.read(cache, 0, read);
                        sendBytes(cache, 0, read);
                    }


                }
                in.close();
            } catch(Exception ex) {
                // Read errors end the send here. The caller still clears active, but shows no
                // "File sent." toast.
                VBWin.mainActivity.showError("file read error", ex.toString());
                throw new IOException(ex);
            }

        }

    }


    //#######################################################################################
    private void startSendingFile(final UniFile uf) {
        // The toast matches the pacing mode, since with a GNB command nothing moves until the
        // first GNB arrives.
        if(gnbCmd.length()==0) {
            VBWin.mainActivity.makeToast("Sending file, please wait...");
        } else {
            VBWin.mainActivity.makeToast("Waiting for GNB command...");
        }

        // send file in a new thread (async)
        new Thread() {
            @Override
            public void run() {
                boolean failed = false;
                try {
                    // The file is sent 250 ms after the thread starts.
                    sleep(250);
                    sendFile(uf);
                } catch (Exception ex) {
                    ex.printStackTrace(System.err);
                    failed = true;
                }

                // Runs on success, failure and cancel alike, so the item always returns to its
                // idle image.
                active = false;
                onChanged();

                // toast
                if (mustCancelSending) {
                    VBWin.mainActivity.makeToast("File sending cancelled.");
                    mustCancelSending = false;
                } else if (!failed) {
                    VBWin.mainActivity.makeToast("File sent.");
                }

            }
        }.start();

    }


    //#######################################################################################
    @Override
    public void start() {

    }


    //#######################################################################################
    @Override
    public void stop() {

    }

}
