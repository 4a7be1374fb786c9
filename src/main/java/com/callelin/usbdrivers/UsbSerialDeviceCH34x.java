/*
 * Drives a CH34x chip through vendor control requests, using the bulk endpoints of its
 * vendor-class (255) interface. open() runs a fixed sequence of requests after the base open and
 * checks each for its exact transferred length. On the first failure it closes the device and sets
 * lastError. The baud divisor is computed and written twice, before and after the 0xA1 request
 * with value 0x501F. The streams are created only after the whole sequence has succeeded.
 */
package com.callelin.usbdrivers;

public class UsbSerialDeviceCH34x extends UsbSerialDevice {
    
    public UsbSerialDeviceCH34x(VBUsbDevice usbDevice) {
        super(usbDevice, 255);
    }
    
    /**
     * Dividend for the baud divisor. The quotient is divided by 8 up to CH34x_BAUDRATE_DIVMAX
     * times until it fits in 0xfff0, and the remaining count goes to the low bits of the high
     * register value.
     */
    private static int CH34x_BAUDRATE_FACTOR = 1532620800;
    private static int CH34x_BAUDRATE_DIVMAX = 3;
    
    @Override
    public boolean open(int baudRate, int defaultCTRLTimeoutMS) {
        if (!super.open(baudRate, defaultCTRLTimeoutMS)) return false;
        
        int n;
        int nWriteLen;
        int d;
        int divisor;
        int factor;
        int divisorHigh;
        int divisorLow;
        
        byte[] r = new byte[2];
        
        nWriteLen = 2;
        // 0xC0 is a vendor device-to-host request; only the 2-byte length is checked, and the
        // reply bytes in r are never read.
        n = controlTransfer(0xC0, 0x5F, 0, 0, r, nWriteLen, 100); // get version
        if (n != nWriteLen) {
            close();
            lastError = "err1";
            return false;
        }
        
        // 0x40 is a vendor host-to-device request with no data stage, so success is a return of 0.
        n = controlTransfer(0x40, 0xA1, 0, 0, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "err2";
            return false;
        }
        
        // For 9600 baud: 1532620800/9600 = 159648, which exceeds 0xfff0, so it is shifted once to
        // 19956 with factor 2. Then 0x10000-19956 = 0xB20C, giving divisorHigh 0xB202 and
        // divisorLow 0x0C. A baudRate of 0 throws ArithmeticException here.
        divisor = CH34x_BAUDRATE_FACTOR / baudRate;
        factor = CH34x_BAUDRATE_DIVMAX;
        while ((divisor > 0xfff0) && (factor > 0)) {
            divisor >>= 3;
            factor--;
        }
        // A rate so low that three divisions by 8 still leave more than 0xfff0 is rejected.
        if (divisor > 0xfff0) {
            close();
            lastError = "err9 invalid baudRate";
            return false;
        }
        // The register takes the distance below 0x10000. Masking with 0xff00 clears the low byte
        // of the high value so that factor can occupy it.
        divisor = 0x10000 - divisor;
        divisorHigh = (divisor & 0xff00) | factor;
        divisorLow = divisor & 0xff;
        n = controlTransfer(0x40, 0x9A, 0x1312, divisorHigh, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "err10";
            return false;
        }
        
        n = controlTransfer(0x40, 0x9A, 0x0F2C, divisorLow, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "";
            return false;
        }
        
        n = controlTransfer(0xC0, 0x95, 0x2518, 0, r, 2, 100);
        if (n != 2) {
            close();
            lastError = "err5";
            return false;
        }
        
        n = controlTransfer(0x40, 0x9A, 0x2518, 0x50, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "err6";
            return false;
        }
        
        n = controlTransfer(0xC0, 0x95, 0x0706, 0, r, 2, 100);
        if (n != 2) {
            close();
            lastError = "";
            return false;
        }
        
        /* ch34x only */
        n = controlTransfer(0x40, 0xA1, 0x501F, 0xD90A, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "";
            return false;
        }
        
        
        // Repeats the divisor computation with the same baudRate, so the same two register values
        // are written again; d keeps divisor unchanged.
        divisor = CH34x_BAUDRATE_FACTOR / baudRate;
        factor = CH34x_BAUDRATE_DIVMAX;
        while ((divisor > 0xfff0) && (factor > 0)) {
            divisor >>= 3;
            factor--;
        }
        if (divisor > 0xfff0) {
            close();
            lastError = "err9 invalid baudRate";
            return false;
        }
        d = 0x10000 - divisor;
        divisorHigh = (d & 0xff00) | factor;
        divisorLow = d & 0xff;
        n = controlTransfer(0x40, 0x9A, 0x1312, divisorHigh, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "err10";
            return false;
        }
        
        n = controlTransfer(0x40, 0x9A, 0x0F2C, divisorLow, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "";
            return false;
        }
        
        
        n = controlTransfer(0x40, 0xA4, 0xFFFF, 0, null, 0, 100);
        if (n != 0) {
            close();
            lastError = "err7";
            return false;
        }
        
        n = controlTransfer(0xC0, 0x95, 0x0706, 0, r, 2, 100);
        if (n != 2) {
            close();
            lastError = "err8";
            return false;
        }
        
        // This runs last, so a failed earlier step never leaves streams open on a half-configured
        // chip.
        openIsOs();
        if (getInputStream() == null) {
            close();
            lastError = "err12";
            return false;
        }
        if (getOutputStream() == null) {
            close();
            lastError = "err13";
            return false;
        }
        return true;
    }

}
