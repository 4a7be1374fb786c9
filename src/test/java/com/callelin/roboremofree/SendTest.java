/*
 * Tests that the layout's items send over a TCP connection what their gestures, sensors or text
 * input produce. Each test starts the app and connects a socket as the peer device through
 * connect(). It places items built from saved-form key and value pairs with load, then drives
 * touches, sensor events or text. The peer then reads the exact bytes sent, where the default
 * command ending is a single newline.
 */
package com.callelin.roboremofree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The items send what they build over the connection, with the layout's ending and delay. */
public class SendTest extends AppTest {

    /**
     * The peer's end of the connection; the socket is stored so it stays referenced for the whole
     * test.
     */
    private Socket socket;
    private InputStream peer;

    private void connect() throws Exception {
        start();
        socket = connectTcp();
        // A 5 s read timeout makes a missing message fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        peer = socket.getInputStream();
    }

    private void expect(String text) throws Exception {
        // Reads exactly as many bytes as the text has in UTF-8, waiting until they arrive or the
        // timeout ends the read.
        byte[] b = peer.readNBytes(text.getBytes(StandardCharsets.UTF_8).length);
        assertEquals(text, new String(b, StandardCharsets.UTF_8));
    }

    @Test
    public void buttonSendsPressAndReleaseRepeatedlyWithTheLayoutsEndingAndDelay() throws Exception {
        connect();
        ui().commandEnding = "\r\n";
        ui().charDelayString = "2";
        // The delay is applied from its string here, after which the connection's charDelay is 2.
        ui().onCharDelayStringChanged();
        place(load("UiButton", "x", "0.3", "y", "0.3", "w", "0.2", "h", "0.2",
                "pressAction", "m 1", "releaseAction", "m 0", "repeatPeriod", "50"));

        press(0.4f, 0.4f);
        expect("m 1\r\n");
        // At a 50 ms repeat period, each repeat sends the release action and then the press action
        // again.
        expect("m 0\r\nm 1\r\n");
        assertEquals(2, MainActivity.con.charDelay);
        release(0.4f, 0.4f);
        // After release, the bytes still pending end with the release action, and 150 ms of
        // silence show that the repeating has stopped.
        Thread.sleep(200);
        String rest = new String(peer.readNBytes(peer.available()), StandardCharsets.UTF_8);
        assertTrue(rest.endsWith("m 0\r\n"));
        Thread.sleep(150);
        assertEquals(0, peer.available());
    }

    @Test
    public void buttonIsReleasedWhenItsGestureIsCancelledAndStopsRepeatingWhenTheAppPauses() throws Exception {
        connect();
        place(load("UiButton", "x", "0.3", "y", "0.3", "w", "0.2", "h", "0.2",
                "pressAction", "m 1", "releaseAction", "m"));
        press(0.4f, 0.4f);
        expect("m 1\n");
        // a release action that is the id alone is sent as it is
        cancel(0.4f, 0.4f);
        expect("m\n");

        // This button has no release action, so while it is held it only repeats "r 1".
        place(load("UiButton", "x", "0.6", "y", "0.3", "w", "0.2", "h", "0.2",
                "pressAction", "r 1", "repeatPeriod", "50"));
        press(0.7f, 0.4f);
        expect("r 1\nr 1\n");
        // Pausing the app stops the repeat: bytes sent before the pause are drained, and then
        // nothing more arrives.
        pauseAndResume();
        Thread.sleep(100);
        peer.readNBytes(peer.available());
        Thread.sleep(200);
        assertEquals(0, peer.available());
    }

    @Test
    public void sliderSendsItsValueOnReleaseMappedAndClampedToItsRange() throws Exception {
        connect();
        place(load("UiSlider", "x", "0.1", "y", "0.5", "w", "0.5", "h", "0.1", "id", "s"));
        // The tap at 0.35 is halfway along the slider, from 0.1 to 0.6, and half of 0..255 is
        // 127.5, sent as 128.
        tap(0.35f, 0.55f);
        expect("s 128\n");
        press(0.35f, 0.55f);
        drag(0.9f, 0.55f);
        release(0.9f, 0.55f);
        // Dragging past the right end at 0.9 is clamped to the maximum, 255.
        expect("s 255\n");

        place(load("UiSlider", "x", "0.1", "y", "0.7", "w", "0.5", "h", "0.1", "id", "r",
                "minVal", "255", "maxVal", "0"));
        tap(0.2f, 0.75f);
        // With min 255 and max 0 the range runs backwards: a tap 0.2 of the way along gives 255 -
        // 0.2 * 255 = 204.
        expect("r 204\n");

        place(load("UiSlider", "x", "0.1", "y", "0.3", "w", "0.5", "h", "0.1", "id", "f",
                "outputFloat", "true", "decimalCount", "2", "sendSpace", "false"));
        tap(0.2685f, 0.35f);
        // sendSpace false joins the id and the value with no space, and the value is shown with 2
        // decimals.
        expect("f-0.33\n");
    }

    @Test
    public void touchpadSendsPressDragAndReleaseInItsRange() throws Exception {
        connect();
        place(load("UiTouchPad", "x", "0.1", "y", "0.3", "w", "0.5", "h", "0.4",
                "pressId", "p", "dragId", "d", "releaseId", "r"));
        press(0.35f, 0.5f);
        // The centre of the pad, which spans x 0.1 to 0.6 and y 0.3 to 0.7, gives half of its 640
        // by 480 range; the drag to 0.9, 0.9 lies outside and is clamped to 640 480.
        expect("p 320 240\n");
        drag(0.9f, 0.9f);
        expect("d 640 480\n");
        release(0.9f, 0.9f);
        expect("r 640 480\n");
    }

    @Test
    public void accelerometerSendsTheSensorsReading() throws Exception {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // The accelerometer is added before the app starts, so it is present when the UiAcc item
        // looks it up.
        shadow.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        connect();
        place(load("UiAcc", "x", "0.3", "y", "0.3", "w", "0.2", "h", "0.2", "xId", "ax",
                "xOutputFloat", "false", "repeatPeriod", "30"));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{4.9f, 0, 0}).build());
        String line = "";
        while (!line.equals("ax 191")) line = readLine();
    }

    private String readLine() throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = peer.read()) != '\n') sb.append((char) c);
        return sb.toString();
    }

    @Test
    public void kbdConnectorSendsTheLineAtEnter() throws Exception {
        connect();
        UiKbdConnector kbd = place((UiKbdConnector) load("UiKbdConnector", "x", "0.1", "y", "0.3", "w", "0.6",
                "h", "0.1", "id", "k"));
        // Appending text that ends in a newline sends the line before it, after the item's id.
        kbd.et.append("hi there\n");
        expect("k hi there\n");
    }

    @Test
    public void kbdConnectorWhileTypingSendsEachKeyAndNothingWhenTheEditorDrawsIt() throws Exception {
        connect();
        UiKbdConnector kbd = place((UiKbdConnector) load("UiKbdConnector", "x", "0.1", "y", "0.3", "w", "0.6",
                "h", "0.1", "id", "k", "sendAtEnter", "false"));
        openMenu();
        select("edit ui");
        // The editor draws the layout while the item is in it, and that must send nothing; the
        // first message must still be the typed "a".
        MainActivity.win.draw(new Canvas(Bitmap.createBitmap(VBWin.w, VBWin.h, Bitmap.Config.ARGB_8888)));
        activity.onBackPressed();
        kbd.et.append("a");
        expect("k a\n");
    }

    @Test
    public void heartbeatSenderSendsItsIdPeriodically() throws Exception {
        connect();
        place(load("UiHeartbeatSender", "x", "0.3", "y", "0.3", "w", "0.2", "h", "0.2", "id", "hb",
                "repeatPeriod", "30"));
        expect("hb\nhb\n");

        // two restarts close together leave one loop: about 20 beats in 600 ms, not 40
        UiHeartbeatSender hb = (UiHeartbeatSender) ui().getItem(1);
        hb.start();
        hb.start();
        Thread.sleep(100);
        peer.readNBytes(peer.available());
        Thread.sleep(600);
        // Each beat is 3 bytes ("hb\n"), so the byte count divided by 3 is the number of beats.
        assertTrue(peer.available() / 3 < 28);
    }

    @Test
    public void printfFormatsTheValuesOfOtherItems() throws Exception {
        connect();
        place(load("UiSlider", "x", "0.1", "y", "0.5", "w", "0.5", "h", "0.1", "id", "s"));
        place(load("UiPrintf", "x", "0.7", "y", "0.1", "w", "0.2", "h", "0.2",
                "config", "printf(\"v=%i;%%\n\", s)"));
        tap(0.35f, 0.55f);
        expect("v=128;%\n");

        // The items are the menu button, the slider and the printf, so the printf is at index 2.
        UiPrintf printf = (UiPrintf) ui().getItem(2);
        openEditorOptions(printf);
        select("config.");
        // The new config text is stored as typed, even without quotes.
        answer("no quotes");
        assertEquals("no quotes", printf.config);
    }
}
