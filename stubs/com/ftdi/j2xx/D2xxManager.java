// Stand-in for FTDI's D2XX library (com.ftdi.j2xx), which no registry serves. It holds only the
// members that usbdrivers/UsbSerialDeviceFTDI calls and talks to the chip through
// android.hardware.usb, like the other drivers in usbdrivers/.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

public class D2xxManager {

    /** FTDI's USB vendor id. */
    static final int FTDI_VID = 0x0403;

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    private final UsbManager usbManager;

    private D2xxManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public static D2xxManager getInstance(Context context) throws D2xxException {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) throw new D2xxException("no USB host");
        return new D2xxManager(usbManager);
    }

    /** Returns the number of attached FTDI devices. */
    public int createDeviceInfoList(Context context) {
        int count = 0;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == FTDI_VID) count++;
        }
        return count;
    }

    /** Returns null when the device can't be opened. */
    public FT_Device openByUsbDevice(Context context, UsbDevice device) {
        if (device.getVendorId() != FTDI_VID) return null;
        if (!usbManager.hasPermission(device)) return null;
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) return null;
        return new FT_Device(device, connection);
    }
}
