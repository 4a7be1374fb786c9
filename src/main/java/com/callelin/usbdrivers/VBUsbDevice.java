/*
 * Wraps one Android UsbDevice and its connection. open gets a UsbDeviceConnection, asking for USB
 * permission first when it is not yet held and waiting for the answer or a timeout. The transfer
 * methods then run on that shared connection field. Each transfer returns -2 while the field is
 * null, so open must succeed first, and close sets it back to null.
 */
package com.callelin.usbdrivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import com.callelin.roboremofree.MainActivity;

import java.nio.ByteBuffer;

public class VBUsbDevice {

    private Context context;
    private UsbDevice usbDevice;
    private UsbDeviceConnection deviceConnection;
    private UsbRequest readRequest;
    private BroadcastReceiver permissionReceiver;
    /**
     * Set by onPermissionResult and read by the polling loop in open, which may run on different
     * threads, hence volatile; each open resets it to false.
     */
    private volatile boolean openShouldReturn;

    public VBUsbDevice(Context context, UsbDevice usbDevice) {
        this.context = context;
        this.usbDevice = usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Called by the receiver made in requestPermission. The connection is stored before the
     * volatile flag is written, so the loop in open sees it once it stops waiting.
     */
    public void onPermissionResult(boolean granted) {
        MainActivity.staticUnregisterReceiver(permissionReceiver);
        if(granted) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            deviceConnection = usbManager.openDevice(usbDevice);
        }
        openShouldReturn = true;
    }

    public void onConnected() {};
    public void onFailedToConnect() {};

    public String getDeviceName() {
        return usbDevice.getDeviceName();
    }

    public String getManufacturerName() {
        // UsbDevice.getManufacturerName and getProductName exist from API level 21, so older
        // systems get null.
        if(Build.VERSION.SDK_INT>=21) {
            return usbDevice.getManufacturerName();
        }
        return null;
    }

    public String getProductName() {
        if(Build.VERSION.SDK_INT>=21) {
            return usbDevice.getProductName();
        }
        return null;
    }

    public int getProductId() {
        return usbDevice.getProductId();
    }

    public int getVendorId() {
        return usbDevice.getVendorId();
    }

    public int getDeviceClass() {
        return usbDevice.getDeviceClass();
    }

    public int getDeviceSubclass() {
        return usbDevice.getDeviceSubclass();
    }

    public int getDeviceProtocol() {
        return usbDevice.getDeviceProtocol();
    }

    public int getInterfaceCount() {
        return usbDevice.getInterfaceCount();
    }

    public UsbInterface getInterface(int index) {
        return usbDevice.getInterface(index);
    }

    /**
     * Returns whether a connection is held. Example: timeout 3000 and permission granted after
     * about 1 s, so the loop ends after about 1 s and the result is whether openDevice succeeded.
     */
    public boolean open(final long timeout) {

        openShouldReturn = false;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if(usbManager.hasPermission(usbDevice)) {
            deviceConnection = usbManager.openDevice(usbDevice);
            return deviceConnection!=null;
        } else {
            requestPermission();

            // set a timeout, for this call alone
            final boolean[] timedOut = {false};
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(timeout);
                    } catch (Exception e) {
                    }
                    timedOut[0] = true;
                }
            }.start();

            // wait for timeout or permission result
            while(!openShouldReturn && !timedOut[0]) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            }
            // an answer after the timeout is no longer taken
            MainActivity.staticUnregisterReceiver(permissionReceiver);

            return deviceConnection!=null;

        }

    }

    /**
     * Cancels a pending read before closing, and nulls the connection so later transfers return -2
     * until open succeeds again.
     */
    public void close() {
        if(readRequest!=null) {
            readRequest.cancel();
        }
        if(deviceConnection!=null) {
            deviceConnection.close();
            deviceConnection = null;
        }
    }

    /**
     * The PendingIntent and the receiver's filter use the same action string, so the system's
     * answer reaches onPermissionResult.
     */
    private void requestPermission() {

        permissionReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals("USB_PERMISSION")) {
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    onPermissionResult(granted);
                }
            }
        };
        MainActivity.staticRegisterReceiver(permissionReceiver, new IntentFilter("USB_PERMISSION"));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                0, new Intent("USB_PERMISSION"), 0);

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        usbManager.requestPermission(usbDevice, pendingIntent);

    }

    public boolean claimInterface(UsbInterface ui) {
        if(deviceConnection==null) return false;
        return deviceConnection.claimInterface(ui, true);
    }

    public int bulkTransfer(UsbEndpoint ep, byte[] buffer, int length, int timeout) {
        // -2 means no connection; other values come straight from
        // UsbDeviceConnection.bulkTransfer, which is negative on failure.
        if(deviceConnection==null) return -2;
        return deviceConnection.bulkTransfer(ep, buffer, length, timeout);
    }

    /**
     * Returns -2 without a connection, -1 if queuing fails or the wait reports an error, otherwise
     * inBuffer.position(), which starts at 0 on the freshly wrapped buffer. A timeout of 0 or less
     * blocks in requestWait with no limit.
     */
    public int requestRead(UsbEndpoint ep, byte[] buffer, int maxLength, final int timeout) {
        if(deviceConnection==null) return -2;
        readRequest = new UsbRequest();

        // [0] = done, [1] = error
        final boolean[] readyErr = {false, false};

        readRequest.initialize(deviceConnection, ep);
        ByteBuffer inBuffer = ByteBuffer.wrap(buffer);

        if(!readRequest.queue(inBuffer, maxLength)) {
            readRequest.close();
            return -1;
        }

        if(timeout>0) {

            // Each call has its own readyErr array, so threads left over from an earlier call
            // write only to that call's array.
            final Thread readThread = new Thread() {
                public void run() {
                    UsbRequest ur = deviceConnection.requestWait();
                    if (ur == null) {
                        // error
                        readyErr[1] = true;
                    }
                    readyErr[0] = true;
                }
            };

            // Firing first marks the read done without error. Example: timeout 100 with nothing
            // received returns position 0 after about 100 ms.
            final Thread timeoutThread = new Thread() {
                public void run() {
                    try {Thread.sleep(timeout);}catch (Exception e){}
                    readThread.interrupt();
                    readyErr[0] = true;
                    readyErr[1] = false;
                }
            };

            readThread.start();
            if(timeout>0) timeoutThread.start();

            while(readyErr[0]==false) {
                try{Thread.sleep(1);}catch (Exception e){}
            }
            boolean err = readyErr[1];

            // A read that timed out is cancelled, which ends its thread's wait, so that the
            // thread does not take the completion of a later read.
            readRequest.cancel();
            // Waits at most timeout ms more for the reading thread to leave requestWait before the
            // request is closed.
            try {readThread.join(timeout);} catch (Exception e) {}

            readRequest.close();

            if(err) {
                return -1;
            } else {
                return inBuffer.position();
            }

        } else {

            // run single request, no timeout

            UsbRequest request = deviceConnection.requestWait();
            readRequest.close();
            if(request==null) {
                return -1;
            }
            return inBuffer.position();

        }

    }

    public int controlTransfer(int requestType, int request, int value, int index,
                               byte[] buffer, int offset, int length) {
        if(deviceConnection==null) return -2;
        return deviceConnection.controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

}
