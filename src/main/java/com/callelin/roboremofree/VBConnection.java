/*
 * Wraps a single byte-stream link to a device behind one shared pair of streams, is and os,
 * whether that link is a listening TCP server, a TCP client socket, Bluetooth RFCOMM, Bluetooth LE
 * GATT, UDP or USB serial. Each constructor opens is and os for its transport and creates
 * sendQueue. It then starts a send thread that drains the queue into os and a receive thread that
 * calls rx() until rxStop is set. Last, it sends the current UI's connect action and calls
 * onConnected. rx() passes incoming bytes either to the main activity's action matcher or, after
 * activateAlternativeRxBuffer, into fixed-size chunks. disconnect() sets the stop flags and closes
 * resources on a delayed thread, and onConnectionLost either listens again as a server or clears
 * MainActivity.con.
 */
package com.callelin.roboremofree;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import com.callelin.usbdrivers.UsbSerialDevice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Subclasses supply the three callbacks. The RFCOMM, TCP client, UDP and USB constructors call
 * onConnected or onFailedToConnect before they return. The server and BLE constructors call them
 * later, from the server or GATT callback thread.
 */
public abstract class VBConnection {

    /**
     * Each constructor sets this to "tcp", "rfcomm", "ble", "udp" or "usb". BLE sets it first, but
     * the others set it only after their streams open, so it stays null when opening fails.
     */
    public String type;
    /**
     * Non-null only after the listening constructor runs. onConnectionLost uses this to decide
     * between listening again and giving up.
     */
    public VBServer server;

    private String connectionString="";

    /**
     * txStop ends the send thread and releases callers waiting in sendBytes, and rxStop ends the
     * receive loops. Only disconnect sets them and nothing clears them, so a disconnected instance
     * cannot be restarted.
     */
    private boolean txStop,rxStop;

    public Socket socket;
    public DatagramSocket datagramRxSocket;
    public DatagramSocket datagramTxSocket;
    public BluetoothSocket bluetoothSocket;
    public UsbSerialDevice usbSerialDevice;
    public BluetoothGatt bluetoothGatt;

    /**
     * The send thread and the receive thread share os and is, and disconnect's closing thread sets
     * both to null.
     */
    public OutputStream os;
    public InputStream is;

    /**
     * Collects received bytes in normal mode until tryExeRxAction accepts them. It is created on
     * the first rx() call.
     */
    private ByteArrayOutputStream rxBytes;

    /**
     * Fixed-length receive mode. Index counts the bytes filled in the current chunk, Len is that
     * chunk's size, and TotalLen is the number of bytes still expected, including the current
     * chunk. Index equal to Len (both start at 0) means the mode is off.
     */
    private byte[] alternativeRxBuffer;
    private int alternativeRxBufferIndex,alternativeRxBufferLen,alternativeRxBufferTotalLen;
    /**
     * Static, so every instance shares it. It holds the chunk limit given to the most recent
     * activateAlternativeRxBuffer call on any connection.
     */
    private static int maxBufferSize;

    /**
     * Set true by sendConnectActionIfNeeded and false by disconnect. The BLE callbacks use it to
     * tell a dropped link apart from a connection attempt that never succeeded.
     */
    public boolean ready;

    /**
     * Kept so that onConnectionLost can listen again on the same port.
     */
    private int serverPort;

    /**
     * Milliseconds to wait after each byte. When it is non-zero, the send thread writes and
     * flushes one byte at a time.
     */
    public int charDelay;
    /**
     * Each constructor creates this just before startSendThread, and the thread and the queue
     * helpers synchronize on it.
     */
    private Vector<ByteArrayPart> sendQueue;
    // BLE write state: 0 = success, 1 = failed, 2 = pending
    private int characTXWriteResult;

    /**
     * Holds the text of the most recent error, so the failure callbacks and error messages can
     * read it.
     */
    public String lastError="";

    /**
     * Listens on serverPort and finishes connecting asynchronously when VBServer reports a client.
     * If showWaitingDialog is true, a dialog appears whose back button stops the server and calls
     * onCancel.
     */
    public VBConnection(int serverPort,boolean showWaitingDialog,String connectionString) {
        this.serverPort=serverPort;
        // String concatenation stores a null argument as the text "null" instead of null.
        this.connectionString=""+connectionString;


        // A one-byte buffer with length 0 leaves rx in normal mode until
        // activateAlternativeRxBuffer is called.
        alternativeRxBuffer=new byte[1];
        alternativeRxBufferIndex=0;
        alternativeRxBufferLen=0;
        alternativeRxBufferTotalLen=0;

        // Lets the anonymous server class call the outer connection's onConnected explicitly.
        final VBConnection thisconnection=this;

        server=new VBServer() {

            @Override
            public void onClientConnected(Socket clientSocket) {
                try {
                    // Both streams use 8 KiB buffers. The send thread flushes after each queued
                    // part, so data does not sit in the buffer.
                    is=new BufferedInputStream(clientSocket.getInputStream(),8*1024);
                    os=new BufferedOutputStream(clientSocket.getOutputStream(),8*1024);

                    // The queue must exist before the send thread starts, because the thread
                    // synchronizes on it right away.
                    sendQueue=new Vector<ByteArrayPart>();
                    startSendThread();

                } catch(Exception e) {
                    // On failure, disconnect also stops the server, so nothing keeps listening.
                    lastError=e.toString();
                    disconnect();
                    onFailedToConnect();
                    return;
                }
                type="tcp";

                // Receive loop. Each rx() call blocks on a read of a single byte.
                new Thread() {
                    public void run() {
                        while(!rxStop) rx();
                    }
                }.start();

                // This runs on the server's callback thread. It may sleep and then block until the
                // connect action is sent, and only after that is onConnected called.
                sendConnectActionIfNeeded();
                thisconnection.onConnected();
            }

            @Override
            public void onFailedToStart(Exception e) {
                lastError=e.toString();
                onFailedToConnect();
            }

        };

        // The onOk handler is empty, so only the back button changes anything while waiting.
        if(showWaitingDialog) {
            new VBTextDisplay("waiting for client to connect...") {

                @Override
                public void backPressed() {
                    server.stop();
                    onCancel();
                }

                @Override
                public void onOk() {

                }
            }.show();
        }

        server.startInNewThread(serverPort,100);
    }

    public abstract void onConnected();
    public abstract void onFailedToConnect();
    public abstract void onCancel();

    //bt spp
    public VBConnection(BluetoothSocket bluetoothSocket,String connectionString) {
        alternativeRxBuffer=new byte[1];
        alternativeRxBufferIndex=0;
        alternativeRxBufferLen=0;
        alternativeRxBufferTotalLen=0;

        this.bluetoothSocket=bluetoothSocket;
        this.connectionString=""+connectionString;

        try {
            is=new BufferedInputStream(this.bluetoothSocket.getInputStream(),8*1024);
            os=new BufferedOutputStream(this.bluetoothSocket.getOutputStream(),8*1024);

            sendQueue=new Vector<ByteArrayPart>();
            startSendThread();

        } catch(Exception e) {
            lastError=e.toString();
            // type is still null at this point, and disconnect closes whatever was opened.
            disconnect();
            onFailedToConnect();
            return;
        }

        type="rfcomm";

        new Thread() {
            public void run() {
                while(!rxStop) rx();
            }
        }.start();

        sendConnectActionIfNeeded();
        onConnected();
    }

    //bt le
    public VBConnection(BluetoothDevice bluetoothDevice,final String serviceUUID,final String characTXUUID,final String characRXUUID,boolean useEncryption,boolean autoConnectOnDevice,final String connectionString) {
        // The connection proceeds in steps. connectGatt at the end starts it. The state callback
        // then starts service discovery, the services callback enables notifications on RX, and on
        // the UI thread the streams are built, the threads started and onConnected called.
        type="ble";

        alternativeRxBuffer=new byte[1];
        alternativeRxBufferIndex=0;
        alternativeRxBufferLen=0;
        alternativeRxBufferTotalLen=0;

        this.connectionString=""+connectionString;

        final VBConnection thisconnection=this;

        // Notifications are written into this pipe, and once services are found a PipedInputStream
        // connected to it becomes is, so rx reads BLE data like any other stream.
        final PipedOutputStream pipeOut= new PipedOutputStream();

        BluetoothGattCallback bgc=new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // A successful change to connected starts service discovery. If discovery cannot
                // start, the failure is reported without calling disconnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    switch(newState) {
                        case BluetoothProfile.STATE_CONNECTED: {
                            if (!bluetoothGatt.discoverServices()) {
                                lastError = "error: failed to discover Services";
                                onFailedToConnect();
                            }
                            break;
                        }
                        // Before ready, a disconnect reports nothing and goes on to the default
                        // break.
                        case BluetoothProfile.STATE_DISCONNECTED: {
                            if (ready) {
                                onConnectionLost();
                            }
                        }
                        default: {
                            break;
                        }
                    }
                } else if (ready) {
                    // an established link that drops
                    onConnectionLost();
                } else {
                    // A non-success status before the link is ready counts as a failed attempt, so
                    // resources are closed and the failure is reported.
                    lastError = "error: onConnectionStateChange, status = " + status;
                    disconnect();
                    onFailedToConnect();
                }
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Runs on the GATT callback thread and releases the flush loop that polls
                // characTXWriteResult.
                if (status == BluetoothGatt.GATT_SUCCESS) characTXWriteResult = 0;
                else characTXWriteResult = 1;
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Each notification's value is copied into the pipe in arrival order, and empty
                // values are skipped.
                byte[] data = characteristic.getValue();
                try {
                    if (data.length > 0) {
                        pipeOut.write(data, 0, data.length);
                        pipeOut.flush();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                Log.d("BLE","onServicesDiscovered");

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    List<BluetoothGattService> gattServices = gatt.getServices();
                    Log.d("BLE","got "+gattServices.size()+" services");
                    for (BluetoothGattService service : gattServices) {
                        UUID uuid = service.getUuid();
                        // compareTo returns 0 only for equal UUIDs. The first matching service is
                        // used.
                        if (uuid.compareTo(UUID.fromString(serviceUUID)) == 0) {
                            Log.d("BLE","found desired service");
                            final BluetoothGattCharacteristic characTX = service.getCharacteristic(UUID.fromString(characTXUUID));
                            final BluetoothGattCharacteristic characRX = service.getCharacteristic(UUID.fromString(characRXUUID));

                            // Default writes are acknowledged, so onCharacteristicWrite reports
                            // each result, which flush waits for.
                            characTX.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            // Turns on delivery of RX notifications on the phone side. The
                            // descriptor write below turns them on at the device.
                            gatt.setCharacteristicNotification(characRX, true);
                            // The device sends notifications only once its client configuration
                            // descriptor enables them.
                            BluetoothGattDescriptor cccd = characRX.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            if (cccd != null) {
                                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                gatt.writeDescriptor(cccd);
                            }

                            // The streams and threads are set up on the UI thread, and onConnected
                            // is called there too.
                            VBWin.mainActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        try {
                                            is = new BufferedInputStream(new PipedInputStream(pipeOut), 8 * 1024);
                                        } catch (IOException e) {
                                            lastError=e.toString();
                                            disconnect();
                                            onFailedToConnect();
                                            return;
                                        }
                                        // Writes collect in memory, and each flush sends the whole
                                        // collected buffer as one characteristic write.
                                        os = new ByteArrayOutputStream(8 * 1024) {
                                            @Override
                                            public synchronized void flush() throws IOException {
                                                // Copy first, then reset, so bytes written during
                                                // the wait go into a new buffer and are not sent
                                                // again.
                                                int len = size();
                                                byte[] written = new byte[len];
                                                System.arraycopy(super.toByteArray(), 0, written, 0, len);
                                                reset();

                                                // write and wait for onCharacteristicWrite
                                                int tryCount = 5;
                                                // Repeats the write until it succeeds, fails five
                                                // times, or times out.
                                                while (true) {
                                                    // Marked pending before the write so that an earlier
                                                    // success is not read as this write's result.
                                                    characTXWriteResult = 2;
                                                    characTX.setValue(written);
                                                    bluetoothGatt.writeCharacteristic(characTX);
                                                    // Polls every 2 ms up to 500 times, roughly one
                                                    // second or more. If no result comes, the link
                                                    // counts as lost and this data is dropped.
                                                    int count = 500;
                                                    while (characTXWriteResult == 2) {
                                                        try {
                                                            Thread.sleep(2);
                                                        } catch (Exception e) {
                                                        }
                                                        count--;
                                                        if (count == 0) {
                                                            onConnectionLost();
                                                            return;
                                                        }
                                                    }

                                                    // Success returns to the send thread, which then
                                                    // removes the part from the queue.
                                                    if (characTXWriteResult == 0) return;
                                                    // failed: try again, at most 5 times
                                                    if (characTXWriteResult == 1) {
                                                        // tryCount starts at 5, so the fifth failed write
                                                        // brings it to 0 and ends the connection.
                                                        tryCount--;
                                                        if (tryCount == 0) {
                                                            onConnectionLost();
                                                            return;
                                                        }
                                                    }
                                                }
                                            }
                                        };

                                        // The queue is created only now, on the UI thread, just
                                        // before the send thread starts.
                                        sendQueue = new Vector<ByteArrayPart>();
                                        startSendThread();
                                    } catch (Exception e) {
                                        lastError=e.toString();
                                        disconnect();
                                        onFailedToConnect();
                                        return;
                                    }

                                    new Thread() {
                                        public void run() {
                                            while (!rxStop) rx();
                                        }
                                    }.start();


                                    sendConnectActionIfNeeded();
                                    thisconnection.onConnected();
                                }
                            });
                            // Returns so that the "service not found" error below is reported only
                            // when no service matches.
                            return;
                        }
                    }
                    // The loop ended without a match, so the configured service is missing on the
                    // device.
                    lastError = "error: service " + serviceUUID + " not found";
                    disconnect();
                    onFailedToConnect();
                } else {
                    // Discovery failed, so the failure is reported without calling disconnect.
                    lastError = "error: onServicesDiscovered failed, status = " + status;
                    onFailedToConnect();
                }
            }
        };

        Log.d("BLE","bef connectGatt()");
        // autoConnectOnDevice is passed to connectGatt as its autoConnect flag. The returned
        // handle is kept so that discovery, writes and close can use it.
        bluetoothGatt=bluetoothDevice.connectGatt(VBWin.mainActivity,autoConnectOnDevice,bgc);
    }


    /**
     * Takes an already connected client socket and, like the RFCOMM constructor, finishes
     * synchronously.
     */
    public VBConnection(Socket socket,String connectionString) {
        alternativeRxBuffer=new byte[1];
        alternativeRxBufferIndex=0;
        alternativeRxBufferLen=0;
        alternativeRxBufferTotalLen=0;

        this.socket=socket;
        this.connectionString=""+connectionString;

        try {
            is=new BufferedInputStream(this.socket.getInputStream(),8*1024);
            os=new BufferedOutputStream(this.socket.getOutputStream(),8*1024);

            sendQueue=new Vector<ByteArrayPart>();
            startSendThread();

        } catch(Exception e) {
            lastError=e.toString();
            disconnect();
            onFailedToConnect();
            return;
        }
        type="tcp";

        new Thread() {
            public void run() {
                while(!rxStop) rx();
            }
        }.start();

        sendConnectActionIfNeeded();
        onConnected();
    }

    /**
     * UDP connection. Received datagrams are turned into a byte stream through a pipe, and each
     * flush of os is sent as one datagram to txPacket's address.
     */
    public VBConnection(DatagramSocket datagramRxSocket,DatagramSocket datagramTxSocket,final DatagramPacket rxPacket,final DatagramPacket txPacket,String connectionString) {
        // The same one-byte, inactive buffer setup that every constructor starts with.
        alternativeRxBuffer=new byte[1];
        alternativeRxBufferIndex=0;
        alternativeRxBufferLen=0;
        alternativeRxBufferTotalLen=0;

        this.datagramRxSocket=datagramRxSocket;
        this.datagramTxSocket=datagramTxSocket;
        this.connectionString=""+connectionString;

        try {
            // The pipe turns separate datagrams into one continuous byte stream for rx.
            final PipedOutputStream pos=new PipedOutputStream();
            is=new BufferedInputStream(new PipedInputStream(pos),8*1024);

            new Thread() {
                public void run() {
                    while(!rxStop) {
                        try {
                            // rxPacket is reused for every datagram. Its buffer size limits how
                            // much of a datagram is kept, and getLength gives the bytes actually
                            // received.
                            VBConnection.this.datagramRxSocket.receive(rxPacket);

                            // The synchronized block keeps a whole datagram's bytes together in
                            // the pipe.
                            synchronized(pos) {
                                pos.write(rxPacket.getData(),0,rxPacket.getLength());
                                pos.flush();
                            }

                        } catch(SocketTimeoutException e) {
                        } catch(Exception e) {
                            // Any other receive error ends the connection and reports it as a
                            // failed connect.
                            lastError=e.toString();
                            disconnect();

                            onFailedToConnect();
                            return;

                        }
                    }
                }
            }.start();


            // 1500 is only the starting capacity, and the buffer grows if more is written before a
            // flush.
            os=new ByteArrayOutputStream(1500) {
                public synchronized void flush() throws IOException {
                    int len=size();
                    byte[] written= new byte[len];
                    System.arraycopy(super.toByteArray(),0,written,0,len);
                    reset();

                    // Each flush has its own packet, as sending happens on its own thread, so
                    // flush() returns without waiting for the socket.
                    final DatagramPacket packet=new DatagramPacket(written,len,txPacket.getAddress(),txPacket.getPort());
                    new Thread() {
                        public void run() {
                            try {
                                // Each flush sends one datagram to txPacket's address and port.
                                VBConnection.this.datagramTxSocket.send(packet);
                            } catch(Exception e) {
                                lastError=e.toString();
                                disconnect();
                                // A send error clears the app's current connection and shows an
                                // error dialog, and onFailedToConnect is not called.
                                MainActivity.con=null;
                                lastError+="\nMake sure the WiFi or mobile data is enabled.";
                                VBWin.mainActivity.showError("send error",lastError);
                            }
                        }
                    }.start();

                }
            };

            // UDP uses the same queue and send thread as the other transports, and each queued
            // part becomes one flush.
            sendQueue=new Vector<ByteArrayPart>();
            startSendThread();

        } catch(Exception e) {
            lastError=e.toString();
            disconnect();
            onFailedToConnect();
            return;
        }
        type="udp";

        new Thread() {
            public void run() {
                while(!rxStop) rx();
            }
        }.start();

        sendConnectActionIfNeeded();
        onConnected();
    }

    //usb serial
    public VBConnection(UsbSerialDevice usbSerialDevice,String connectionString) {
        alternativeRxBuffer=new byte[1];
        alternativeRxBufferIndex=0;
        alternativeRxBufferLen=0;
        alternativeRxBufferTotalLen=0;

        this.usbSerialDevice=usbSerialDevice;
        this.connectionString=""+connectionString;

        // A null device is reported as a failed connect before anything else is tried.
        if(this.usbSerialDevice==null) {
            lastError="error: usbSerialDevice == null";
            disconnect();
            onFailedToConnect();
            return;
        }

        // connectionString must hold a decimal integer, which is passed to open along with 8000.
        // Otherwise parseInt throws NumberFormatException out of the constructor.
        if(!this.usbSerialDevice.open(Integer.parseInt(connectionString),8000)) {
            lastError="error: "+this.usbSerialDevice.getLastError()+"\nusbSerialDevice.open() failed";
            disconnect();
            onFailedToConnect();
            return;
        }

        // The device's own streams are used without extra buffering.
        is=this.usbSerialDevice.getInputStream();
        os=this.usbSerialDevice.getOutputStream();

        sendQueue=new Vector<ByteArrayPart>();
        startSendThread();

        type="usb";

        new Thread() {
            public void run() {
                while(!rxStop) rx();
            }
        }.start();

        sendConnectActionIfNeeded();
        onConnected();
    }

    /**
     * Returns at once. Setting the flags first makes the loops stop, and about 50 ms later a
     * separate thread closes and nulls each resource. Closing is unblocks a pending read in rx,
     * and the exception that read throws is ignored because rxStop is already set.
     */
    public void disconnect() {
        ready=false;

        rxStop=true;
        txStop=true;

        // resources are closed on a separate thread after a short delay
        new Thread() {
            public void run() {
                try {Thread.sleep(50);} catch(Exception e) {}

                if(is!=null) {
                    try {is.close();} catch(Exception e) {}
                    is=null;
                }

                if(os!=null) {
                    try {os.close();} catch(Exception e) {}
                    os=null;
                }

                if(bluetoothSocket!=null) {
                    try {bluetoothSocket.close();} catch(Exception e) {}
                    bluetoothSocket=null;
                }

                if(socket!=null) {
                    try {socket.close();} catch(Exception e) {}
                    socket=null;
                }

                // Stopping the server here means a lost server connection must create a new
                // VBConnection to listen again.
                if(server!=null) {
                    try {server.stop();} catch(Exception e) {}
                    server=null;
                }

                if(usbSerialDevice!=null) {
                    usbSerialDevice.close();
                    usbSerialDevice=null;
                }

                if(datagramRxSocket!=null) {
                    try {datagramRxSocket.close();} catch(Exception e) {}
                    datagramRxSocket=null;
                }

                if(datagramTxSocket!=null) {
                    try {datagramTxSocket.close();} catch(Exception e) {}
                    datagramTxSocket=null;
                }

                // BluetoothGatt is closed only on API level 18 or higher.
                if(Build.VERSION.SDK_INT>=18) {
                    if(bluetoothGatt!=null) {
                        try {bluetoothGatt.close();} catch(Exception e) {}
                        bluetoothGatt=null;
                    }
                }

            }
        }.start();
    }

    /**
     * Adds a part to the end of the queue. The send thread takes parts from the front, so they go
     * out in the order they were added.
     */
    private void addToSendQueue(ByteArrayPart bytes) {
        synchronized(sendQueue) {
            sendQueue.add(bytes);
        }
    }

    private boolean sendQueueIsEmpty() {
        synchronized(sendQueue) {
            // This is what sendBytes polls, and it turns true only after the send thread has
            // removed the last part.
            return sendQueue.size() == 0 ? true : false;
        }
    }

    /**
     * Polls every 2 ms when the queue is empty. It holds the queue lock for the whole write, so
     * adding and checking wait until the current part is sent. A part is removed only after it has
     * been written, so emptiness means every part has been sent.
     */
    private void startSendThread() {
        new Thread() {
            public void run() {
                while(!txStop) {
                    if(sendQueueIsEmpty()) {
                        try {Thread.sleep(2);} catch(Exception e) {}
                        continue;
                    }

                    synchronized(sendQueue) {
                        ByteArrayPart bytes=sendQueue.firstElement();
                        int len=bytes.getLen();
                        int offset=bytes.getOffset();

                        // After disconnect sets os to null, parts are dropped without being
                        // written.
                        if(os!=null) {
                            try {
                                if(charDelay==0) {
                                    os.write(bytes.getByteArray(),offset,len);
                                    os.flush();
                                }
                                else
                                    for(int x=0; x<len; x++) {
                                        os.write(bytes.byteAt(x));
                                        os.flush();
                                        Thread.sleep(charDelay);
                                    }

                            } catch(Exception e) {
                                // A write error is only logged, and the part is still removed, so
                                // it is never retried.
                                VBWin.debug(e.toString());
                                e.printStackTrace();
                            }
                        }

                        sendQueue.remove(bytes);
                    }
                }

                synchronized(sendQueue) {
                    // Parts left over after txStop are thrown away.
                    sendQueue.setSize(0);
                }
            }
        }.start();
    }

    /**
     * Sends the string as UTF-8 and blocks like sendBytes. Encoding errors are only printed.
     */
    public void send(String s) {
        try {
            byte bytes[]=s.getBytes("UTF-8");
            sendBytes(bytes,0,bytes.length);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the caller until the whole queue, not just this part, has been written. It returns at
     * once when txStop is set, as the send thread then stops.
     */
    public void sendBytes(byte[] b,int offset,int len) {
        // Example: if two threads each queue a part, both wait until both parts have been written.
        addToSendQueue(new ByteArrayPart(b,offset,len));
        // Polls every 2 ms while the send thread works.
        while(!txStop && !sendQueueIsEmpty()) try {Thread.sleep(2);} catch(Exception e) {}
    }

    /**
     * Called from the receive thread, the GATT callbacks or a BLE flush. In server mode it closes
     * the link and sets MainActivity.con to a new listener on the same port without a dialog.
     * Otherwise it just clears MainActivity.con.
     */
    private void onConnectionLost() {
        if(server!=null) {
            disconnect();
            VBWin.mainActivity.makeToast("waiting for client...");
            MainActivity.con=new VBConnection(serverPort,false,connectionString) {
                @Override
                public void onConnected() {
                    MainActivity.onConnected();
                    VBWin.mainActivity.makeToast("client connected");
                }

                @Override
                public void onFailedToConnect() {
                }

                @Override
                public void onCancel() {
                }

            };

        } else {
            disconnect();
            MainActivity.con=null;
            VBWin.mainActivity.makeToast("connection lost");
        }
    }

    /**
     * End of stream is handled the same way as a lost connection.
     */
    private void onReadEndOfStream() {
        onConnectionLost();
    }

    /**
     * A read error is handled the same way as a lost connection.
     */
    private void onReadException(String msg) {
        onConnectionLost();
    }

    /**
     * Handles one byte per call. In normal mode the growing rxBytes is offered to tryExeRxAction
     * after each byte. In fixed-length mode bytes fill alternativeRxBuffer, and each full chunk
     * goes to exeRxData.
     */
    public void rx() {
        if(rxBytes==null) rxBytes=new ByteArrayOutputStream();

            try {
                int b=is.read();
                if(b==-1) {
                    // When disconnect caused the end of stream, rxStop is already set and nothing
                    // is reported.
                    if(!rxStop) onReadEndOfStream();
                } else {
                    if(alternativeRxBufferIndex==alternativeRxBufferLen) {

                        rxBytes.write(b);
                        // Bytes keep collecting until an action accepts them, and only then is the
                        // collection cleared.
                        if(VBWin.mainActivity.tryExeRxAction(rxBytes.toByteArray())) rxBytes.reset();

                    } else {
                        alternativeRxBuffer[alternativeRxBufferIndex]=(byte)b;
                        alternativeRxBufferIndex++;

                        if(alternativeRxBufferIndex==alternativeRxBufferLen) {
                            // Example: activate(10, 4) gives chunks of 4 and 4, each passed with
                            // "more" set to true, then 2 passed with false, after which normal
                            // mode returns.
                            alternativeRxBufferTotalLen-=alternativeRxBufferLen;

                            VBWin.mainActivity.exeRxData(alternativeRxBuffer, alternativeRxBufferLen,alternativeRxBufferTotalLen==0?false:true);

                            if(alternativeRxBufferTotalLen==0) {
                                alternativeRxBufferIndex=0;
                                alternativeRxBufferLen=0;
                            } else {
                                alternativeRxBufferIndex=0;
                                // The next chunk is the remaining length, capped at the stored
                                // maxBufferSize.
                                activateAlternativeRxBuffer(alternativeRxBufferTotalLen,maxBufferSize);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                if(!rxStop) onReadException(e.toString());
            }
    }

    /**
     * Switches rx into fixed-length mode for the next length bytes. A length of 0 leaves the mode
     * off. The buffer only grows, so it is reused for later, smaller chunks.
     */
    public void activateAlternativeRxBuffer(int length,int maxBufferSize) {
        alternativeRxBufferTotalLen=length;
        VBConnection.maxBufferSize=maxBufferSize;

        // only the current chunk is limited, the total length stays as given
        if(length>VBConnection.maxBufferSize) length=VBConnection.maxBufferSize;
        if(alternativeRxBuffer.length<length) alternativeRxBuffer=new byte[length];
        alternativeRxBufferLen=length;
    }

    /**
     * Unlike the constructors, this stores null as it is. The value is reused when a server
     * connection listens again.
     */
    public void setConnectionString(String connectionString) {
        this.connectionString=connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getConnectionType() {
        return type;
    }

    /**
     * Reads the current UI's connect action. If it is not empty, it waits time ms, then sends it
     * with the command ending appended and blocks until it is written. ready becomes true in
     * either case.
     */
    private void sendConnectActionIfNeeded(long time) {
        Ui currentUi=MainActivity.getCurrentUi();
        String action=currentUi.connectAction;

        if(action.length()>0) {
            try {Thread.sleep(time);} catch(Exception e) {}
            send(action+currentUi.commandEnding);
        }

        ready=true;
    }

    private void sendConnectActionIfNeeded() {
        // 100 ms is the default wait before the connect action is sent.
        sendConnectActionIfNeeded(100);
    }

}
