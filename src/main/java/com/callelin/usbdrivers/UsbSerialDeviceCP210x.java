/*
 * Configures a CP210x chip on its vendor-class (255) interface with two vendor requests addressed
 * to the interface: one with value 1 and no data, then one carrying the baud rate as four data
 * bytes. It then creates the shared bulk streams. Any failed step closes the device and records
 * lastError.
 */
package com.callelin.usbdrivers;

public class UsbSerialDeviceCP210x extends UsbSerialDevice {
    
    public UsbSerialDeviceCP210x(VBUsbDevice usbDevice) {
        super(usbDevice, 255);
    }

    @Override
    public boolean open(int baudRate, int defaultCTRLTimeoutMS) {
        if (!super.open(baudRate, defaultCTRLTimeoutMS)) return false;
        
        int n = 0;
        
        // 0x41 is a vendor, host-to-device request to the interface; a return of 0 bytes means
        // success.
        n = controlTransfer(0x41, 0x00, 1, 0, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "err1";
            return false;
        }
        
        byte[] r = new byte[4];
        
        // baud rate, little endian
        r[0] = (byte)(baudRate & 0x000000FF);
        r[1] = (byte)((baudRate & 0x0000FF00) >> 8);
        r[2] = (byte)((baudRate & 0x00FF0000) >> 16);
        r[3] = (byte)((baudRate & 0xFF000000) >> 24);
        
        // Success requires all 4 baud bytes to be accepted.
        n = controlTransfer(0x41, 0x1E, 0, 0, r, 4, 100);
        if (n != 4) {
            close();
            lastError = "set baudRate failed";
            return false;
        }
        
        openIsOs();
        if (getInputStream() == null) {
            close();
            lastError = "is == null";
            return false;
        }
        if (getOutputStream() == null) {
            close();
            lastError = "os == null";
            return false;
        }
        return true;
    }
    
    
}
