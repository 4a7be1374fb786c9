/*
 * Drives each connection type the app offers through its menus and local actions, and checks that
 * bytes arrive and leave. TCP client, TCP server and UDP run against loopback sockets. Bluetooth
 * RFCOMM, BLE and USB serial run against Robolectric shadows of the platform services. Every test
 * calls the inherited start(), then watches the static MainActivity.con and MainActivity.win,
 * waiting for them to settle, because the app connects and reads on its own threads. Received
 * lines are checked through a led with id "l", and sent ones through a button whose press action
 * is "b 1".
 */
package com.callelin.roboremofree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.ParcelUuid;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ConnectionTest extends AppTest {

    /**
     * A received line that must switch on the led with id "l"; each transport test feeds it in and
     * waits for led.on.
     */
    private static final byte[] LED_ON = "l 1\n".getBytes(StandardCharsets.UTF_8);

    /**
     * Clicks an entry of the dialog now showing, then calls idle() so the click's effects run
     * before the next step.
     */
    private static void pick(int item) {
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        idle();
    }

    /**
     * Opens the main menu and picks the connection type by its label; the caller then picks from
     * the dialog that follows.
     */
    private static void connectFromMenu(String type) {
        openMenu();
        select("connect");
        select(type);
    }

    /**
     * Connected means a connection object exists, it reports ready, and the app has gone back to
     * the layout window from whatever connect dialog or waiting screen it showed.
     */
    private static void waitConnected() {
        waitFor(() -> MainActivity.con != null && MainActivity.con.ready && MainActivity.win == ui());
    }

    /** A led with id "l" and a button sending "b 1" at press, to see data come in and go out. */
    private static UiLed ledAndButton() throws Exception {
        // The button sits at 0.5,0.5 with size 0.2, so tap(0.6f, 0.6f) in the tests lands on it.
        place(load("UiButton", "x", "0.5", "y", "0.5", "w", "0.2", "h", "0.2", "pressAction", "b 1"));
        return place((UiLed) load("UiLed", "x", "0.5", "y", "0.2", "w", "0.1", "h", "0.1", "id", "l"));
    }

    /**
     * readNBytes blocks until n bytes arrive or the stream ends, so n must match the expected text
     * exactly.
     */
    private static String read(InputStream in, int n) throws Exception {
        return new String(in.readNBytes(n), StandardCharsets.UTF_8);
    }

    /**
     * Also checks that the address typed for a first connect is offered again, as item 0, the next
     * time.
     */
    @Test
    public void tcpClientFromTheMenuSendsTheConnectActionAndKeepsTheRecentList() throws Exception {
        start();
        ui().connectAction = "hello";
        // Port 0 lets the system choose a free port, and the loopback address keeps the test off
        // the network; the app is pointed at that port below.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Without this timeout, accept() would wait forever if the app never connects.
            server.setSoTimeout(10000);
            String address = "127.0.0.1:" + server.getLocalPort();
            connectFromMenu("Internet (TCP)");
            // The first entry leads to the address prompt that answer() fills in.
            pick(0);
            answer(address);
            Socket peer = server.accept();
            waitConnected();
            // The connect action goes out with a trailing newline, so "hello" is read as 6 bytes.
            assertEquals("hello\n", read(peer.getInputStream(), 6));
            assertEquals(address, prefs().getString("ipPortData", ""));
            assertEquals("tcp", prefs().getString("lastConType", ""));

            // Kept so the late send below can run on the connection after it has been dropped.
            VBConnection old = MainActivity.con;
            openMenu();
            select("disconnect");
            assertNull(MainActivity.con);
            // -1 means the app closed its socket when it disconnected.
            assertEquals(-1, peer.getInputStream().read());
            // a send that comes late, as from an item's thread, returns
            Thread late = new Thread(() -> old.send("late"));
            late.start();
            late.join(5000);
            // A thread still alive after the 5 s join means the late send is stuck.
            assertFalse(late.isAlive());

            connectFromMenu("Internet (TCP)");
            // The address used before now tops the dialog, so pick(0) reconnects without another
            // prompt.
            assertEquals(address, shadowOf(dialog()).getItems()[0].toString());
            pick(0);
            try (Socket again = server.accept()) {
                waitConnected();
            }
        }
    }

    @Test
    public void aBadAddressIsASyntaxError() {
        start();
        // Each string leaves out a valid port: no port at all, a port that is not a number, or a
        // UDP host with no port.
        for (String bad : new String[]{"con tcp 127.0.0.1", "con tcp localhost:port", "con udp nowhere"}) {
            activity.executeLocalAction(bad);
            idle();
            // The error shows in its own window, and back must return to the layout.
            assertNotSame(ui(), MainActivity.win);
            assertTrue(findText(MainActivity.win, "syntax error.") != null);
            activity.onBackPressed();
            assertSame(ui(), MainActivity.win);
        }
    }

    @Test
    public void tcpServerTakesAClientAndListensAgainAfterItLeaves() throws Exception {
        start();
        int port;
        // Binds to get a port the system reports free, then closes it so the app can bind that
        // port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        connectFromMenu("Internet (TCP Server)");
        pick(0);
        answer("" + port);
        // Until a client comes, the app shows this waiting screen instead of the layout.
        assertTrue(findText(MainActivity.win, "waiting for client to connect...") != null);

        // The app binds on its own thread, so a connect attempted too soon is refused and must be
        // retried.
        Socket client = connectWhenListening(port);
        waitConnected();
        VBConnection first = MainActivity.con;
        client.close();
        // After the client leaves, this toast shows that the app is listening again.
        waitFor(() -> "waiting for client...".equals(ShadowToast.getTextOfLatestToast()));

        try (Socket second = connectWhenListening(port)) {
            // The second client must get a new connection object, not the first one revived.
            waitFor(() -> MainActivity.con != first && MainActivity.con.ready);
        }
    }

    /**
     * Retries every 20 ms; the assert fails the test after 500 refused tries, about 10 s.
     */
    private static Socket connectWhenListening(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (java.net.ConnectException e) {
                assertTrue(i < 500);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void tcpServerReportsAPortThatIsTaken() throws Exception {
        start();
        try (ServerSocket taken = new ServerSocket(0)) {
            // Given only a port, "con tcp" listens on it; the test holds that port, so binding
            // fails.
            activity.executeLocalAction("con tcp " + taken.getLocalPort());
            // The waiting screen goes away once the bind fails, and the exception text takes its
            // place.
            waitFor(() -> findText(MainActivity.win, "waiting for client to connect...") == null);
            assertTrue(findText(MainActivity.win, "java.net.BindException: Address already in use") != null);
        }
    }

    @Test
    public void udpSendsToTheAddressAndReceivesOnItsPort() throws Exception {
        start();
        UiLed led = ledAndButton();
        // A log with no id shows every line the app receives, including what it sends to itself
        // here.
        UiTextLog log = place(new UiTextLog(0.1f, 0.7f, 0.8f, 0.2f));
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // The app binds the same port it sends to, so its own datagrams come back to it.
        activity.executeLocalAction("con udp 127.0.0.1:" + port);
        waitConnected();
        try (DatagramSocket peer = new DatagramSocket()) {
            // The datagram comes from a different socket than the app's, and the app still takes
            // it as input.
            peer.send(new DatagramPacket(LED_ON, LED_ON.length, InetAddress.getLoopbackAddress(), port));
        }
        waitFor(() -> led.on);

        // what the app sends to 127.0.0.1:port arrives at its own port
        tap(0.6f, 0.6f);
        // The log's text box is private, so it is read by reflection.
        EditText logged = ReflectionHelpers.getField(log, "et");
        waitFor(() -> logged.getText().toString().endsWith("b 1"));

        // sends that come together go out each in its own datagram
        for (int i = 0; i < 10; i++) {
            String line = "u" + i;
            // Each send runs on its own thread, so the ten calls can overlap inside the
            // connection.
            new Thread(() -> MainActivity.con.send(line + "\n")).start();
        }
        // Passes only when all of u0 to u9 are in the log; order does not matter.
        waitFor(() -> {
            for (int i = 0; i < 10; i++) if (!logged.getText().toString().contains("u" + i)) return false;
            return true;
        });
    }

    private static BluetoothDevice pairedDevice(String address) {
        // the app keeps the adapter of the first connect; each test has its own
        ReflectionHelpers.setStaticField(VBConnectionManager.class, "mBluetoothAdapter", null);
        // A fresh adapter from the test's application, switched on so the app can use it.
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The bonded set holds only this device, so it is item 0 in the app's Bluetooth list.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    @Test
    public void rfcommConnectsToAPairedDeviceWithThePortAndUuidOfTheSettings() throws Exception {
        BluetoothDevice device = pairedDevice("00:11:22:AA:BB:CC");
        start();
        UiLed led = ledAndButton();
        connectFromMenu("Bluetooth (RFCOMM)");
        pick(0);
        waitConnected();
        // The address appears without colons, followed by a field taken from the RFCOMM settings.
        assertEquals("001122AABBCC d", MainActivity.con.getConnectionString());

        // The feeder's bytes are what the app reads from its socket.
        OutputStream toApp = shadowOf(MainActivity.con.bluetoothSocket).getInputStreamFeeder();
        toApp.write(LED_ON);
        toApp.flush();
        waitFor(() -> led.on);
        tap(0.6f, 0.6f);
        // The sink holds what the app wrote to its socket; a press sends "b 1" plus a newline.
        assertEquals("b 1\n", read(shadowOf(MainActivity.con.bluetoothSocket).getOutputStreamSink(), 4));

        openMenu();
        select("disconnect");
        // Changes the RFCOMM settings before the second connect, so the connection string must
        // show the new values.
        prefs().edit().putString("RFCOMM uuid", "first").putBoolean("RFCOMM encr", true).commit();
        shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(UUID.randomUUID())});
        connectFromMenu("Bluetooth (RFCOMM)");
        pick(0);
        waitConnected();
        assertEquals("e 001122AABBCC f", MainActivity.con.getConnectionString());
    }

    /** Whether the view or one under it shows a text that holds the part. */
    private static boolean shows(View v, String part) {
        // Depth-first: a matching TextView ends the search at once, before any children are
        // checked.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        // Views that are neither a TextView nor a group are not searched further.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), part)) return true;
        }
        return false;
    }

    /**
     * Offers the default service 0000ffe0 that the app looks for, so the connection must finish.
     */
    private BluetoothGatt connectBle(String address) {
        BluetoothGatt gatt = startBle(address, "0000ffe0-0000-1000-8000-00805f9b34fb");
        waitConnected();
        return gatt;
    }

    /** Connects from the menu to a device that offers the given service with the default characteristic. */
    private BluetoothGatt startBle(String address, String serviceUuid) {
        // Without the BLE system feature set, the app would not treat BLE as available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = pairedDevice(address);
        connectFromMenu("Bluetooth (BLE)");
        pick(0);
        // The app opens its GATT client on its own thread, so the test waits until the shadow
        // device records one.
        waitFor(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Builds the smallest device the app accepts: one service holding one characteristic
        // 0000ffe1 that can be written and can notify.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 0x2902 is the standard Client Characteristic Configuration descriptor; notifications are
        // switched on by writing it.
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // The service is in place before the connection is reported, so the app's service
        // discovery finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /**
     * startBle adds only one service with one characteristic, so index 0 reaches each of them.
     */
    private static BluetoothGattCharacteristic ffe1(BluetoothGatt gatt) {
        return gatt.getServices().get(0).getCharacteristics().get(0);
    }

    @Test
    public void bleConnectsToTheDefaultServiceAndCharacteristics() throws Exception {
        start();
        UiLed led = ledAndButton();
        BluetoothGatt gatt = connectBle("00:11:22:AA:BB:DD");
        // The string holds the address without colons, the service, and the same characteristic
        // twice, once for each use.
        assertEquals("001122AABBDD 0000ffe0-0000-1000-8000-00805f9b34fb 0000ffe1-0000-1000-8000-00805f9b34fb"
                + " 0000ffe1-0000-1000-8000-00805f9b34fb 0 0", MainActivity.con.getConnectionString());
        // notifications are switched on at the device
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        BluetoothGattCharacteristic ffe1 = ffe1(gatt);
        ffe1.setValue(LED_ON);
        // Simulates a notification: the new value is set, and then the app's callback is told
        // about it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe1);
        waitFor(() -> led.on);

        tap(0.6f, 0.6f);
        // The last bytes written to the device are now the button's command, no longer the
        // descriptor value.
        assertEquals("b 1\n", new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void bleLinkThatDropsIsLostAndADeviceWithoutTheServiceOrAddressFailsToConnect() throws Exception {
        start();
        BluetoothGatt gatt = connectBle("00:11:22:AA:BB:CD");
        // Reports that the link has dropped, the way the platform would after a connection is
        // lost.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> "connection lost".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MainActivity.con);

        // This device offers only service 0000aaaa, so the app's search for 0000ffe0 fails.
        startBle("00:11:22:AA:BB:CF", "0000aaaa-0000-1000-8000-00805f9b34fb");
        waitFor(() -> shows(MainActivity.win, "error: service 0000ffe0-0000-1000-8000-00805f9b34fb not found"));
        assertNull(MainActivity.con);
        activity.onBackPressed();

        // The app puts colons into the 12 characters before it checks them, so the error names the
        // address in that form.
        activity.executeLocalAction("con ble 00112233XXYY");
        waitFor(() -> shows(MainActivity.win, "00:11:22:33:XX:YY is not a valid Bluetooth address"));
    }

    @Test
    public void bleWritesThatKeepFailingLoseTheConnection() throws Exception {
        start();
        place(load("UiButton", "x", "0.5", "y", "0.5", "w", "0.2", "h", "0.2", "pressAction", "b 1"));
        BluetoothGatt gatt = connectBle("00:11:22:AA:BB:EE");
        // Makes the shadow give this result to every write the app starts.
        shadowOf(gatt).setWriteCharacteristicResult(1);
        // Acts as the device: it reports a failed write every millisecond until the app drops the
        // connection.
        Thread device = new Thread(() -> {
            while (MainActivity.con != null) {
                shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, ffe1(gatt), BluetoothGatt.GATT_FAILURE);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        device.start();
        // The send runs off the test thread, so the test thread is free to wait for the toast.
        new Thread(() -> ui().send("b 1")).start();
        waitFor(() -> "connection lost".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MainActivity.con);
        // The thread may still be in its sleep; the interrupt makes it return there.
        device.interrupt();
    }

    private static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass) {
        // One interface with two bulk endpoints of 64 bytes each: 0x81 is IN endpoint 1 and 0x02
        // is OUT endpoint 2, as USB numbers them.
        UsbInterface usbInterface = new UsbInterface(0, 0, "serial", interfaceClass, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        // vendorId % 10 gives each device in the test its own bus path.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendorId % 10), vendorId, productId, 0, 0, 0,
                "maker", "serial", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    // The builder takes this reader to supply the device's serial number.
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Hands data to the app's pending USB read once it waits. */
    private static void writeWhenReading(UsbDeviceConnection connection, byte[] data) throws Exception {
        for (int i = 0; ; i++) {
            try {
                // The shadow accepts data only while the app has a read pending, and throws
                // otherwise.
                shadowOf(connection).writeIncomingData(data);
                return;
            } catch (IllegalStateException notReadingYet) {
                assertTrue(i < 500);
                Thread.sleep(10);
            }
        }
    }

    @Test
    public void usbSerialConnectsThroughEachDriver() throws Exception {
        start();
        UiLed led = ledAndButton();
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Each row holds the vendor id, product id and interface class, and matches the driver at
        // the same index in drivers.
        int[][] devices = {{9025, 67, 10}, {4292, 60000, 255}, {6790, 29987, 255}, {1659, 8963, 255}, {1027, 24577, 255}};
        Class<?>[] drivers = {com.callelin.usbdrivers.UsbSerialDeviceCdcAcm.class,
                com.callelin.usbdrivers.UsbSerialDeviceCP210x.class, com.callelin.usbdrivers.UsbSerialDeviceCH34x.class,
                com.callelin.usbdrivers.UsbSerialDevicePL2303.class, com.callelin.usbdrivers.UsbSerialDeviceFTDI.class};
        for (int d = 0; d < devices.length; d++) {
            UsbDevice device = usbDevice(devices[d][0], devices[d][1], devices[d][2]);
            // The second argument grants permission, so the app is not held up waiting for a
            // permission request.
            shadowOf(usb).addOrUpdateUsbDevice(device, true);
            connectFromMenu("USB");
            // The fifth dialog item; the asserts below need it to give a connection at 115200
            // baud.
            pick(4);
            waitConnected();
            assertEquals("115200", MainActivity.con.getConnectionString());
            assertEquals(115200, (int) ReflectionHelpers.getField(MainActivity.con.usbSerialDevice, "baudRate"));
            assertSame(drivers[d], MainActivity.con.usbSerialDevice.getClass());

            boolean ftdi = devices[d][0] == 1027;
            // The FTDI driver holds its connection inside its ftDev object, while the other
            // drivers hold it directly.
            UsbDeviceConnection connection = ftdi
                    ? ReflectionHelpers.getField(ReflectionHelpers.getField(MainActivity.con.usbSerialDevice, "ftDev"), "connection")
                    : ReflectionHelpers.getField(MainActivity.con.usbSerialDevice, "deviceConnection");
            // the FTDI chip starts each packet with two status bytes
            byte[] data = new byte[ftdi ? 64 : 8192];
            // Every byte after the command is a newline, so the rest of the buffer adds only empty
            // lines.
            Arrays.fill(data, (byte) '\n');
            // For FTDI the command follows the two status bytes, so it starts at offset 2.
            System.arraycopy(LED_ON, 0, data, ftdi ? 2 : 0, LED_ON.length);
            // Cleared so that only this driver's data can switch the led back on.
            led.on = false;
            writeWhenReading(connection, data);
            waitFor(() -> led.on);

            tap(0.6f, 0.6f);
            // The shadow's outgoing stream holds what the app wrote to the device.
            assertEquals("b 1\n", read(shadowOf(connection).getOutgoingDataStream(), 4));

            openMenu();
            select("disconnect");
            // Removed so that only one device is attached in each round.
            shadowOf(usb).removeUsbDevice(device);
        }
    }

    @Test
    public void aLostConnectionIsReportedAndCleared() throws Exception {
        start();
        // Closing the peer end of connectTcp() makes the app's read reach end of stream.
        connectTcp().close();
        waitFor(() -> "connection lost".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(MainActivity.con);
    }

    @Test
    public void autoconnectConnectsToTheLastConnectionOnStart() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            // The settings are written before start(), so the app finds them as it starts.
            prefs().edit().putBoolean("autoconnect", true).putString("lastConType", "tcp")
                    .putString("lastCon", "127.0.0.1:" + server.getLocalPort()).commit();
            start();
            // The accept only succeeds if the app connected on its own, without any menu step.
            try (Socket peer = server.accept()) {
                waitConnected();
            }
        }
    }

    @Test
    public void receivedLinesUpdateTheItemsWithTheirId() throws Exception {
        start();
        UiLed led = place((UiLed) load("UiLed", "x", "0.1", "y", "0.1", "w", "0.1", "h", "0.1", "id", "l"));
        UiIndicator level = place((UiIndicator) load("UiIndicator", "x", "0.3", "y", "0.1", "w", "0.1", "h", "0.1",
                "id", "i"));
        UiPlot plot = place((UiPlot) load("UiPlot", "x", "0.5", "y", "0.1", "w", "0.1", "h", "0.1", "id", "p"));
        UiSlider slider = place((UiSlider) load("UiSlider", "x", "0.7", "y", "0.1", "w", "0.1", "h", "0.1", "id", "s"));
        UiSpeaker speaker = place((UiSpeaker) load("UiSpeaker", "x", "0.1", "y", "0.3", "w", "0.1", "h", "0.1",
                "id", "sp"));
        place(load("UiVibrator", "x", "0.3", "y", "0.3", "w", "0.1", "h", "0.1", "id", "v"));
        UiTextField field = place((UiTextField) load("UiTextField", "x", "0.5", "y", "0.3", "w", "0.1", "h", "0.1",
                "id", "t"));
        UiKbdConnector kbd = place((UiKbdConnector) load("UiKbdConnector", "x", "0.7", "y", "0.3", "w", "0.1",
                "h", "0.1", "id", "k"));
        UiTextLog log = place((UiTextLog) load("UiTextLog", "x", "0.1", "y", "0.5", "w", "0.3", "h", "0.1",
                "id", "log"));
        // Given no id, this log takes every received line, while the log above takes only lines
        // with id "log".
        UiTextLog all = place(new UiTextLog(0.5f, 0.5f, 0.3f, 0.1f));

        Socket peer = connectTcp();
        OutputStream out = peer.getOutputStream();
        // One write holds one line per item, each in the form "id value"; "nobody"-style ids are
        // not used here.
        out.write("l 1\ni 200\np 25\ns 77\nsp 440 50\nv 300\nt hello there\nk typed\nlog first\n"
                .getBytes(StandardCharsets.UTF_8));
        out.flush();
        EditText fieldText = ReflectionHelpers.getField(field, "et");
        // The last two lines are the ones waited for; the asserts below then expect every earlier
        // line to have been handled too.
        waitFor(() -> kbd.et.getText().toString().equals("typed")
                && ((EditText) ReflectionHelpers.getField(log, "et")).getText().toString().equals("first"));
        assertTrue(led.on);
        assertEquals(200f, level.val, 0f);
        // the plot keeps its samples mapped from its range 0..255 to -1..1
        assertEquals(2 * 25f / 255 - 1, ((CircularBuffer) ReflectionHelpers.getField(plot, "buf")).lastSample, 1e-4f);
        assertEquals(77, slider.val);
        // The "sp 440 50" line is expected to leave the speaker holding a sound buffer.
        assertTrue(ReflectionHelpers.getField(speaker, "beepBuffer") != null);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        assertEquals("hello there", fieldText.getText().toString());
        String logged = ((EditText) ReflectionHelpers.getField(all, "et")).getText().toString();
        // The id-less log shows the whole input, from the first line to the last.
        assertTrue(logged.startsWith("l 1\ni 200") && logged.endsWith("log first"));
    }

    @Test
    public void unknownIdsAndLinesSplitOverReadsAreHandled() throws Exception {
        start();
        UiLed led = place((UiLed) load("UiLed", "x", "0.1", "y", "0.1", "w", "0.1", "h", "0.1", "id", "l"));
        // The layout expects lines to end in carriage return plus newline.
        ui().commandEnding = "\r\n";
        Socket peer = connectTcp();
        OutputStream out = peer.getOutputStream();
        // The "nobody" line matches no item; the trailing "l" is only part of a line.
        out.write("nobody 1\r\nl".getBytes(StandardCharsets.UTF_8));
        out.flush();
        // Waits so that a wrongly handled partial line would have switched the led on before the
        // check.
        Thread.sleep(100);
        idle();
        assertFalse(led.on);
        // This completes the held "l" into "l 1".
        out.write(" 1\r\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        waitFor(() -> led.on);
        // Ends with only a newline, and the led must still switch off.
        out.write("l 0\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        waitFor(() -> !led.on);
    }
}
