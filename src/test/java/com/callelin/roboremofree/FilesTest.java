/*
 * Robolectric tests for the app's file features, each driven through the system document picker.
 * Covered are layout export and import, the file sender and file receiver items over a TCP
 * connection, and the image item's import and received frames. Each test calls startWithStorage so
 * that files written into `storage` are what `TestDocuments.document` and `TestDocuments.tree`
 * URIs read and write. After a menu entry or tap starts a picker, answerPicker replies with a URI
 * or a cancel and returns the request for checks on its action, type and extras. Results are then
 * checked in `storage`, the layout, the preferences, toasts or dialog titles.
 */
package com.callelin.roboremofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics give real pixels, so the PNGs built by png() encode and decode, and getPixel on
 * the item's bitmaps returns the drawn colours.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest extends AppTest {

    /**
     * Folder returned by TestDocuments.install for the running activity; it is set anew by every
     * test that calls startWithStorage.
     */
    private File storage;

    /**
     * start() must run first, because the install step needs the activity it creates.
     */
    private void startWithStorage() throws Exception {
        start();
        storage = TestDocuments.install(activity);
    }

    /** Answers the system picker that the app started, with the document or a cancel (null). */
    private Intent answerPicker(Uri picked) {
        // Takes the picker request the app has just started, which is also what this helper
        // returns for the test to inspect.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel is sent as RESULT_CANCELED with no data intent, and a pick as RESULT_OK with
        // the URI as the intent's data.
        shadowOf(activity).receiveResult(request.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                picked == null ? null : new Intent().setData(picked));
        // Runs the main looper so the app finishes handling the result, such as reading or writing
        // the document, before the caller asserts.
        idle();
        return request.intent;
    }

    /**
     * Opens the main menu, then its interface submenu, then the named entry.
     */
    private static void interfaceEntry(String entry) {
        openMenu();
        select("interface");
        select(entry);
    }

    @Test
    public void exportAndImportALayoutThroughTheSystemPicker() throws Exception {
        startWithStorage();
        ui().name = "robot";
        ui().addItem(new UiLed(0.5f, 0.5f, 0.1f, 0.1f));
        // The target document exists before export, so the export writes into a file the test can
        // read back.
        new File(storage, "robot.txt").createNewFile();

        interfaceEntry("export");
        Intent create = answerPicker(TestDocuments.document("robot.txt"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("robot.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // The exported text is exactly the layout's toString() in UTF-8.
        assertEquals(ui().toString(), new String(Files.readAllBytes(new File(storage, "robot.txt").toPath()),
                StandardCharsets.UTF_8));

        interfaceEntry("clear");
        // Clearing leaves one item, the menu button, so the LED is gone until the import.
        assertEquals(1, ui().getItemCount());

        interfaceEntry("import");
        Intent open = answerPicker(TestDocuments.document("robot.txt"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Two items: the menu button plus the LED read back from the exported file.
        assertEquals(2, ui().getItemCount());
        assertEquals("robot", ui().name);
        // The imported layout becomes the shown window, not just a parsed copy.
        assertSame(ui(), MainActivity.win);
        // Import also stores the layout under the "ui" preference, so the restored store has the
        // same two items.
        assertEquals(2, Ui.fromString(prefs().getString("ui", "")).getItemCount());

        // the picker starts where the last file for the same purpose was
        interfaceEntry("import");
        // The picker is cancelled here, so it is answered with null.
        Intent again = answerPicker(null);
        assertEquals(TestDocuments.document("robot.txt"), again.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        // A cancelled import leaves the current layout shown with its two items.
        assertSame(ui(), MainActivity.win);
        assertEquals(2, ui().getItemCount());
    }

    @Test
    public void importingAFileThatIsNoLayoutShowsAnError() throws Exception {
        startWithStorage();
        Files.write(new File(storage, "notes.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        interfaceEntry("import");
        answerPicker(TestDocuments.document("notes.txt"));
        // Text that does not parse as a layout gives a dialog titled "import", and the layout
        // keeps only its one item.
        assertEquals("import", dialogTitle());
        assertEquals(1, ui().getItemCount());
    }

    /** Reads what the app sends, letting it work meanwhile. */
    private static String read(InputStream in, int n) throws Exception {
        // Polling available() instead of blocking in readNBytes lets waitFor keep the app running
        // until all n bytes have arrived.
        waitFor(() -> {
            try {
                return in.available() >= n;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // ISO-8859-1 maps each byte to one char, so the result has exactly n characters, whatever
        // the bytes are.
        return new String(in.readNBytes(n), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void fileSenderSendsAPickedFileWholeOrInBlocksAtTheDevicesCommand() throws Exception {
        startWithStorage();
        // a name of 10 bytes, whose length must not read as a line break
        Files.write(new File(storage, "data10.bin").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
        // The first sender uses default options; the second turns off the name and sends blocks of
        // 4 bytes, each when the peer sends "next".
        place(load("UiFileSender", "x", "0.1", "y", "0.3", "w", "0.2", "h", "0.2", "id", "file"));
        place(load("UiFileSender", "x", "0.6", "y", "0.3", "w", "0.2", "h", "0.2", "id", "blk",
                "sendFileName", "false", "blockSize", "4", "gnbCmd", "next", "cancelCmd", "stop"));
        try (Socket peer = connectTcp()) {
            peer.setSoTimeout(5000);
            InputStream in = peer.getInputStream();
            OutputStream out = peer.getOutputStream();

            // The point (0.2, 0.4) lies inside the first sender, which spans x 0.1 to 0.3 and y
            // 0.3 to 0.5.
            tap(0.2f, 0.4f);
            Intent open = answerPicker(TestDocuments.document("data10.bin"));
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
            // The header "file 10 10\n" is 11 bytes, giving the id, the name length and the data
            // length, then come 10 bytes of name and 10 of data: 31 in all.
            assertEquals("file 10 10\ndata10.bin0123456789", read(in, 31));
            waitFor(() -> "File sent.".equals(ShadowToast.getTextOfLatestToast()));

            tap(0.7f, 0.4f);
            answerPicker(TestDocuments.document("data10.bin"));
            // With the name off, the header holds only the id and the data length: "blk 10\n" is 7
            // bytes, and no data follows until the peer asks.
            assertEquals("blk 10\n", read(in, 7));
            out.write("next\n".getBytes(StandardCharsets.UTF_8));
            // Each "next" from the peer releases one block of blockSize 4 bytes.
            assertEquals("0123", read(in, 4));
            out.write("next\n".getBytes(StandardCharsets.UTF_8));
            assertEquals("4567", read(in, 4));
            // The cancel command arrives before the last 2 bytes "89" are sent, and the sender
            // reports the cancel in a toast.
            out.write("stop\n".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> "File sending cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void fileReceiverSavesAnAnnouncedFileInItsFolder() throws Exception {
        startWithStorage();
        // The folder must exist so the tree URI picked next names a real directory.
        new File(storage, "rx").mkdir();
        UiFileReceiver receiver = place(new UiFileReceiver(0.1f, 0.3f, 0.2f, 0.2f));
        openEditorOptions(receiver);
        select("set rx folder");
        Intent pick = answerPicker(TestDocuments.tree("rx"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // The picked folder is kept as a content URI from the test provider, not as a file path.
        assertTrue(receiver.folderPathOrUri.startsWith("content://" + TestDocuments.AUTHORITY));
        // Back leaves the item's editor options before the connection is made.
        activity.onBackPressed();

        try (Socket peer = connectTcp()) {
            OutputStream out = peer.getOutputStream();
            // Two messages arrive in one write. "file 5 3\n" announces a 5-byte name a.txt and 3
            // data bytes abc. "file 2\n" has only a length, so its 2 bytes xy are saved under the
            // name file0.
            out.write("file 5 3\na.txtabcfile 2\nxy".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // The test waits on the second file, which is written last, so by then the first is
            // complete.
            waitFor(() -> new File(storage, "rx/file0").length() == 2);
            assertEquals("abc", new String(Files.readAllBytes(new File(storage, "rx/a.txt").toPath())));
            assertEquals("xy", new String(Files.readAllBytes(new File(storage, "rx/file0").toPath())));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("received file"));
        }
    }

    @Test
    public void fileReceiverWithoutAFolderShowsAnError() throws Exception {
        startWithStorage();
        UiFileReceiver receiver = place((UiFileReceiver) load("UiFileReceiver", "x", "0.1", "y", "0.3", "w", "0.2",
                "h", "0.2", "folder", "/sdcard/"));
        // Loading the path "/sdcard/" as the folder leaves folderPathOrUri empty.
        assertEquals("", receiver.folderPathOrUri);
        try (Socket peer = connectTcp()) {
            peer.getOutputStream().write("file 1\nz".getBytes(StandardCharsets.UTF_8));
            // With no folder set, an announced file raises a dialog titled "file receiver".
            waitFor(() -> dialog() != null && dialogTitle().equals("file receiver"));
        }
    }

    /**
     * Builds a 4x2 image filled with one colour; PNG is lossless, so every decoded pixel matches
     * the colour exactly.
     */
    private static byte[] png(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imageImportsAPickedImageAndShowsReceivedFrames() throws Exception {
        startWithStorage();
        Files.write(new File(storage, "red.png").toPath(), png(Color.RED));
        UiImage image = place((UiImage) load("UiImage", "x", "0.1", "y", "0.3", "w", "0.4", "h", "0.2", "id", "img"));
        openEditorOptions(image);
        select("import");
        Intent open = answerPicker(TestDocuments.document("red.png"));
        // The image import asks the picker for any image type.
        assertEquals("image/*", open.getType());
        // The imported picture is held in the private field localBitmap, which the test reads by
        // reflection.
        Bitmap imported = ReflectionHelpers.getField(image, "localBitmap");
        assertEquals(Color.RED, imported.getPixel(0, 0));
        activity.onBackPressed();

        try (Socket peer = connectTcp()) {
            OutputStream out = peer.getOutputStream();
            byte[] frame = png(Color.BLUE);
            // A frame is sent as "img", the PNG's byte length and a newline, then the PNG bytes;
            // in the auto format it is decoded into the field bitmap.
            out.write(("img " + frame.length + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(frame);
            out.flush();
            waitFor(() -> ReflectionHelpers.getField(image, "bitmap") != null);
            assertEquals(Color.BLUE, ((Bitmap) ReflectionHelpers.getField(image, "bitmap")).getPixel(0, 0));

            openEditorOptions(image);
            select("set image format");
            // This sets the format to gray_8 with size 2 by 1.
            answer("gray_8(2, 1)");
            // the auto frame is no longer shown, and a size that doesn't parse changes nothing
            assertNull(ReflectionHelpers.getField(image, "bitmap"));
            openEditorOptions(image);
            select("set image format");
            answer("gray_8(3, x)");
            // Because the size "x" does not parse, an "error" dialog opens and the 2 by 1 gray
            // format stays set.
            assertEquals("error", dialogTitle());
            activity.onBackPressed();
            // "img 2\n" carries 2 raw bytes, one per pixel of the 2 by 1 gray image: 0xff gives
            // white at (0,0) and 0 gives black at (1,0), in nonAutoBitmap.
            out.write(new byte[]{'i', 'm', 'g', ' ', '2', '\n', (byte) 0xff, 0});
            out.flush();
            // The wait checks the pixel as well as the bitmap being present, so it does not pass
            // on a bitmap that is not yet filled.
            waitFor(() -> ReflectionHelpers.getField(image, "nonAutoBitmap") != null
                    && ((Bitmap) ReflectionHelpers.getField(image, "nonAutoBitmap")).getPixel(0, 0) == Color.WHITE);
            assertEquals(Color.BLACK, ((Bitmap) ReflectionHelpers.getField(image, "nonAutoBitmap")).getPixel(1, 0));
        }
    }

    @Test
    public void imageRefusesAWrongFormatAndAnUnreadableFile() throws Exception {
        startWithStorage();
        UiImage image = place(new UiImage(0.1f, 0.3f, 0.4f, 0.2f));
        openEditorOptions(image);
        select("set image format");
        answer("jpeg");
        assertEquals("error", dialogTitle());
        openEditorOptions(image);
        select("set image format");
        // A width of 0 is refused like an unknown format name, so the format is still "auto" after
        // both attempts.
        answer("rgb_888(0, 2)");
        assertEquals("error", dialogTitle());
        assertEquals("auto", image.format);

        openEditorOptions(image);
        select("import");
        // missing.png was never written to storage, so reading it fails: the select_image dialog
        // opens and no bitmap is kept.
        answerPicker(TestDocuments.document("missing.png"));
        assertEquals(activity.getString(R.string.select_image), dialogTitle());
        assertNull(ReflectionHelpers.getField(image, "localBitmap"));
    }
}
