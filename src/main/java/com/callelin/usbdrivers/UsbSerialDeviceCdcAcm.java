/*
 * Speaks the standard USB CDC ACM class through the bulk endpoints of the CDC data interface. On
 * open, after the base claim, it sends class requests to set the control lines and the line
 * coding, then creates the streams. VBUsb uses it for several vendor IDs and as the fallback for
 * unknown vendors, where it is kept only if the data interface was found.
 */
package com.callelin.usbdrivers;

public class UsbSerialDeviceCdcAcm extends UsbSerialDevice {
    
    public UsbSerialDeviceCdcAcm(VBUsbDevice usbDevice) {
        // 10 - CDC data interface class
        super(usbDevice, 10);
    }
    
    @Override
    public boolean open(int baudRate, int defaultCTRLTimeoutMS) {
        if (!super.open(baudRate, defaultCTRLTimeoutMS)) return false;
        
        try {
            // Waits half a second after claiming the interface before any control request. An
            // interruption is swallowed, and open continues.
            Thread.sleep(500);
        } catch (Exception e) {  }
        
        // set control line state
        int status = controlTransfer(0x21, 0x22, 0, 0, null, 0, 5000);
        
        if (status != 0) {
            lastError = "2122 status = " + status;
            close();
            return false;
        }
        
        // SetLineCoding (0x20), host to device (0x21), 7 byte line coding structure
        byte[] lineCodingStructure = new byte[]{ 0,0,0,0, 0, 0, 0 };
        
        // 4 byte - dwDTERate - bits per second
        lineCodingStructure[3] = (byte)((baudRate >> 24) & 0xFF);
        lineCodingStructure[2] = (byte)((baudRate >> 16) & 0xFF);
        lineCodingStructure[1] = (byte)((baudRate >> 8) & 0xFF);
        lineCodingStructure[0] = (byte)(baudRate & 0xFF);
        
        // 1 byte - bCharFormat (one stop bit)
        
        // 1 byte - bParityType
        
        // 1 byte - bDataBits
        lineCodingStructure[6] = 8;
        
        // Bytes 4 and 5 stay 0, which means one stop bit and no parity, so the line is 8N1. For
        // example, 9600 = 0x2580 puts 80 25 00 00 in bytes 0-3. All 7 bytes must be accepted.
        status = controlTransfer(0x21, 0x20, 0, 0, lineCodingStructure, 7, 100);
        if (status != 7) {
            lastError = "setBaud status = " + status;
            close();
            return false;
        }
        
        openIsOs();
        
        if (getInputStream() == null) {
            lastError = "is == null";
            close();
            return false;
        }
        
        
        if (getOutputStream() == null) {
            lastError = "os == null";
            close();
            return false;
        }
        
        
        return true;
    }
    
}
