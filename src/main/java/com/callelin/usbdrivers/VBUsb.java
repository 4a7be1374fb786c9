/*
 * Static entry point that lists attached USB devices and maps each one to a serial driver by
 * vendor ID, and for two vendors also by product ID. Unknown vendors fall back to a CDC ACM
 * driver, which is kept only if it found a data interface. getFirstUsbSerialDevice returns the
 * first device whose driver reports ready and keeps a reason in the static lastError otherwise.
 * The returned driver is not opened, so the caller still has to call open().
 */
package com.callelin.usbdrivers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class VBUsb {
    
    /**
     * Static and shared by every caller; it is reset to null only by a successful
     * getFirstUsbSerialDevice.
     */
    private static String lastError = null;
    
    public static VBUsbDevice[] getDevices(Context  context) {
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);

        // UsbManager returns a HashMap, so the order of devices, and therefore which one counts as
        // first, is not fixed.
        Object[] objs = manager.getDeviceList().values().toArray();
        
        VBUsbDevice[] dd = new VBUsbDevice[objs.length];

        for (int i = 0; i < dd.length; i++) {
            dd[i] = new VBUsbDevice(context, (UsbDevice)objs[i]);
        }

        return dd;
    }
    
    /**
     * Known vendors get a driver even when it is not ready, so callers must check isReady().
     * Unlisted product IDs under vendors 4292 and 6790 return null without trying the CDC
     * fallback.
     */
    public static UsbSerialDevice getUsbSerialDevice(VBUsbDevice usbDevice) {
        int vendorId = usbDevice.getVendorId();
        int productId = usbDevice.getProductId();
        
        switch (vendorId) {
        case 1027: return new UsbSerialDeviceFTDI(usbDevice);
        case 1240: return new UsbSerialDeviceCdcAcm(usbDevice);
        case 1659: return new UsbSerialDevicePL2303(usbDevice);
        case 3368: return new UsbSerialDeviceCdcAcm(usbDevice);
        case 4292:
            switch (productId) {
            case 32937:
            case 60000:
            case 60001:
            case 60016:
            case 60032:
                return new UsbSerialDeviceCP210x(usbDevice);
            default:
                return null;
            }
        case 6790:
            switch (productId) {
            case 29987:
                return new UsbSerialDeviceCH34x(usbDevice);
            default:
                return null;
            }
        case 9025: return new UsbSerialDeviceCdcAcm(usbDevice);  // Arduino boards
        default:
            // general CdcAcm for unknow VID
            UsbSerialDevice usbSerialDevice = new UsbSerialDeviceCdcAcm(usbDevice);
            if (usbSerialDevice.isReady()) return usbSerialDevice;
            return null;
        }
    }
    
    public static UsbSerialDevice getFirstUsbSerialDevice(Context context) {
        VBUsbDevice[] devices = getDevices(context);
        
        // no usb devices found
        if (devices.length == 0) {
            lastError = "USB device not found";
            return null;
        }
        
        // list of known devices
        for (int i = 0; i < devices.length; i++) {
            UsbSerialDevice usbSerialDevice = getUsbSerialDevice(devices[i]); 
            // Both a null result and a not-ready driver move on to the next device, so one
            // unusable device does not hide a later supported one.
            if (usbSerialDevice != null && usbSerialDevice.isReady()) {
                lastError = null;
                return usbSerialDevice;
            }
        }
        
        lastError = "USB device not supported";
        return null;
    }
    
    public static String getLastError() {
        return lastError;
    }
}
