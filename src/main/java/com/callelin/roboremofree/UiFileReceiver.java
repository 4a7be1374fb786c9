/*
 * UI item that writes incoming data chunks to a file in a chosen folder. On the first chunk
 * receiveData opens a file, named from a prefix of rxFileNameLen bytes or from the default name
 * plus the first free number. It then writes each chunk and closes the file when a chunk arrives
 * with isNoMark false. The open stream, target file and name stay in fields between calls, so the
 * chunks of one file must arrive in order with no other file between them. Id, label, folder and
 * default name are edited through dialogs, saved by toString and restored by fromString under the
 * same keys.
 */
package com.callelin.roboremofree;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.callelin.vbfile.FileManager;
import com.callelin.vbfile.OnFileOpenedListener;
import com.callelin.vbfile.UniFile;
import com.callelin.vbutil.VBDataStore;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class UiFileReceiver extends UiItem
{
    public String id;
    /**
     * Either a plain path ending in "/" or a content uri; fromString adjusts it to the storage
     * mode reported by FileManager.mustUseSAF.
     */
    public String folderPathOrUri;
    /**
     * Split at its last dot when numbering, e.g. "log.txt" gives log0.txt, log1.txt and so on.
     */
    public String fn; // default file name
    public String label;

    /**
     * Picks the active drawable in paint; cleared after a file completes.
     */
    public boolean active;

    private View view;
    private View activeView;

    /**
     * Those bytes are taken only from the first chunk of each file.
     */
    public int rxFileNameLen; // length of the file name sent in front of the file data, 0 if none


    /**
     * Used by fromString, which then fills in position and settings.
     */
    public UiFileReceiver()
    {
        init();
    }
    public UiFileReceiver(float px, float py, float pw, float ph)
    {
        setX(px);
        setY(py);
        setW(pw);
        setH(ph);

        init();
    }

    /**
     * Writes the common item params first, then this item's own settings.
     */
    public String toString()
    {
        VBDataStore sd = new VBDataStore();

        storeParams(sd);

        sd.putString("id", id);
        sd.putString("folder", folderPathOrUri);
        sd.putString("fn", fn);
        sd.putString("label", label);

        return sd.toString();
    }

    /**
     * Missing keys fall back to the same defaults that init uses.
     */
    public static UiFileReceiver fromString(String s)
    {
        UiFileReceiver uiFileReceiver = new UiFileReceiver();

        VBDataStore ds = VBDataStore.fromString(s);

        uiFileReceiver.loadParams(ds);

        uiFileReceiver.id = ds.getString("id", "file");

        uiFileReceiver.folderPathOrUri = ds.getString("folder", FileManager.getDefaultDirLegacyPath());
        // Makes the path end in "/", e.g. ".../rx" becomes ".../rx/".
        if(! uiFileReceiver.folderPathOrUri.endsWith("/"))
            uiFileReceiver.folderPathOrUri += "/";

        // a content uri can only be used with SAF
        if(uiFileReceiver.folderPathOrUri.startsWith("content://") && ! FileManager.mustUseSAF())
            uiFileReceiver.folderPathOrUri = FileManager.getDefaultDirLegacyPath();

        // with SAF a plain folder path can not be used
        if(FileManager.mustUseSAF() && ! uiFileReceiver.folderPathOrUri.startsWith("content://"))
            uiFileReceiver.folderPathOrUri = "";

        uiFileReceiver.label = ds.getString("label", "");
        uiFileReceiver.fn = ds.getString("fn", "file");

        return uiFileReceiver;
    }

    private void init()
    {
        isInteractive = false;

        id = "file";
        folderPathOrUri = FileManager.getDefaultDirLegacyPath();
        if(! folderPathOrUri.endsWith("/"))
            folderPathOrUri += "/";

        fn = "file";
        label = "";

        // Two drawable-backed Views, one per state, so paint can switch between them without
        // rebuilding anything.
        view = new View(VBWin.mainActivity);
        view.setBackgroundResource(R.drawable.frx);

        activeView = new View(VBWin.mainActivity);
        activeView.setBackgroundResource(R.drawable.frx_active);
    }

    @Override
    public void paint(Canvas canvas)
    {
        // Item geometry is stored as fractions of the view and scaled to pixels here; e.g. x 0.25
        // on a 1080-px-wide view gives left 270.
        int left = (int)(getX() * VBWin.w);
        int top = (int)(getY() * VBWin.h);
        int w = (int)(getW() * VBWin.w);
        int h = (int)(getH() * VBWin.h);

        if(active)
        {
            // The View is laid out at the origin at item size and the canvas is translated so it
            // draws at the item's place. save/restore keeps the translation out of later drawing.
            activeView.layout(0, 0, w, h);

            canvas.save();
            canvas.translate(left, top);
            activeView.draw(canvas);
            canvas.restore();
        }
        else
        {
            view.layout(0, 0, w, h);

            canvas.save();
            canvas.translate(left, top);
            view.draw(canvas);
            canvas.restore();
        }

        // Ui.paint is shared, so stroke, style and color are set before each use.
        Ui.paint.setStrokeWidth(0);
        Ui.paint.setStyle(Paint.Style.FILL_AND_STROKE);

        Ui.paint.setColor(0xff000000);
        // The label goes below the item box, at its horizontal centre point, offset by
        // Ui.fontAscent.
        canvas.drawText(label, left + w/2, top + h + 5 - Ui.fontAscent, Ui.paint);
    }

    /**
     * start and stop have nothing to do for this item.
     */
    @Override
    public void start()
    {

    }

    @Override
    public void stop()
    {

    }

    @Override
    public String[] getEditOptions()
    {
        return new String[]{
                "set id",
                "set label",
                "set rx folder",
                "set def. file name",
            };
    }

    @Override
    public void onEditOptionSelected(String o)
    {
        if(o.startsWith("set id"))
        {
            new StringInput(o, null, id)
            {
                @Override
                public void onOk(String value)
                {
                    UiFileReceiver.this.id = value;
                    UiFileReceiver.this.onChanged();
                }
            }.show();
        }


        // Window shown before the chooser, kept so the listener can return to it when the chooser
        // finishes.
        final VBWin uiEditor = prevWin;

        if(o.startsWith("set rx folder"))
        {
            String chooserTitle = VBWin.mainActivity.getResources().getString(R.string.select_image);

            OnFileOpenedListener listener = new OnFileOpenedListener()
            {
                public void onFileOpened(UniFile chosenFile)
                {
                    folderPathOrUri = chosenFile.getAbsolutePathOrUri();
                    onChanged();
                    uiEditor.show();
                }

                public void onFileNotOpened(String error)
                {
                    uiEditor.show();
                    // With a null error only the previous window is shown, with no error dialog.
                    if(error != null)
                        VBWin.mainActivity.showError(chooserTitle, "Error: " + error);
                }
            };

            String id = "ui_file_receiver_folder";
            VBWin.mainActivity.tryOpenFile(chooserTitle, id, null, null, listener, false, true);
        }


        if(o.startsWith("set label"))
        {
            new StringInput(o, null, label)
            {
                @Override
                public void onOk(String value)
                {
                    UiFileReceiver.this.label = value;
                    UiFileReceiver.this.onChanged();
                }
            }.show();
        }

        if(o.startsWith("set def. file name"))
        {
            new StringInput(o, null, fn)
            {
                @Override
                public void onOk(String value)
                {
                    UiFileReceiver.this.fn = value;
                    UiFileReceiver.this.onChanged();
                }
            }.show();
        }
    }


    private String fileName = "";
    private FileOutputStream fos = null;
    private UniFile file = null; // file currently being received


    @Override
    public void receiveData(byte data[], int len, boolean isNoMark)
    {
        // A null stream marks the first chunk of a new file; later chunks go to the else branch.
        if(fos == null)
        {
            UniFile folder = new UniFile(VBWin.mainActivity, folderPathOrUri, true);

            // If the folder is missing the chunk is dropped and fos stays null, so the next chunk
            // is again handled as the start of a file.
            if(! folder.exists())
            {
                VBWin.mainActivity.showError(
                        "file receiver",
                        "Error: can not access folder \""
                                + folder.getReadablePath()
                                + "\". Please open file receiver settings and set rx folder.");
                return;
            }

            if(rxFileNameLen == 0)
                generateFileName(); // no filename was received
            else
            {
                // The name prefix is decoded with the platform default charset and cut to its last
                // path component. An empty name, "." or ".." falls back to a generated one.
                fileName = baseName(new String(data, 0, rxFileNameLen));

                if(fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
                    generateFileName();
            }

            // An existing file with the same name is reused and truncated below, so it is
            // overwritten rather than renamed.
            file = folder.findFile(fileName);

            if(file == null)
                file = folder.createNewFile(fileName);

            try
            {
                fos = file.getOutputStream();
                fos.getChannel().truncate(0);

                // Only the bytes after the name prefix are file content; e.g. a 100-byte first
                // chunk with rxFileNameLen 8 writes 92 bytes.
                fos.write(data, rxFileNameLen, len - rxFileNameLen);
            }
            catch(FileNotFoundException e)
            {
                VBWin.mainActivity.showError(
                        "file receiver",
                        "Error: can not access file \""
                                + file.getReadablePath()
                                + "\". Please open file receiver settings and set rx folder.");
                // fos is cleared on failure, so the next chunk starts a new file.
                fos = null;
                return;
            }
            catch(Exception e)
            {
                VBWin.mainActivity.showError("file save error", e.toString());
                try { fos.close(); } catch(Exception e2) {}
                fos = null;
                return;
            }
        }
        else
        {
            try
            {
                fos.write(data, 0, len);
            }
            catch(FileNotFoundException e)
            {
                VBWin.mainActivity.showError(
                        "file receiver",
                        "Error: can not access file \""
                                + file.getReadablePath()
                                + "\". Please open file receiver settings and set rx folder.");
                fos = null;
                return;
            }
            catch(Exception e)
            {
                VBWin.mainActivity.showError("file save error", e.toString());
                try { fos.close(); } catch(Exception e2) {}
                fos = null;
                return;
            }
        }

        // isNoMark false marks the last chunk. The stream is flushed and closed, a toast names the
        // file, and fos is cleared for the next file.
        if(! isNoMark)
        {
            try
            {
                fos.flush();
                fos.close();
                fos = null;

                String message = "received file " + file.getReadablePath();

                VBWin.mainActivity.makeToast(message);
                active = false;
            }
            catch(Exception e)
            {
                VBWin.mainActivity.showError("file save error", e.toString());
                fos = null;
            }
        }

    }

    /**
     * Keeps the text after the last '/' or '\'; e.g. "a/b\c.txt" gives "c.txt". A name with
     * neither separator is returned whole because lastIndexOf gives -1.
     */
    private static String baseName(String name)
    {
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return name.substring(cut + 1);
    }

    /**
     * Picks the first name fn1 + number + ext not yet in the folder, counting up from 0; e.g. fn
     * "data.csv" with data0.csv present gives data1.csv, and fn "file" gives file0, file1 and so
     * on.
     */
    private void generateFileName()
    {
        String fn1 = fn;
        String ext = "";

        if(fn.contains("."))
        {
            int dotPos = fn.lastIndexOf(".");
            fn1 = fn.substring(0, dotPos);
            ext = fn.substring(dotPos);
        }

        int i = 0;

        // This first candidate is kept as is when no folder is set.
        fileName = fn1 + i + ext;

        if(folderPathOrUri == null)
            return;

        UniFile folder = new UniFile(VBWin.mainActivity, folderPathOrUri, true);

        while(true)
        {
            String fn2 = fn1 + i + ext;

            if(! folder.containsFile(fn2))
            {
                fileName = fn2;
                break;
            }

            i++;
        }
    }

    /**
     * The pointer callbacks do nothing for this item.
     */
    @Override
    public void onPointerDown(float x, float y)
    {

    }

    @Override
    public void onPointerMoved(float x, float y, float x0, float y0)
    {

    }

    @Override
    public void onPointerUp(float x, float y, float x0, float y0)
    {

    }

}
