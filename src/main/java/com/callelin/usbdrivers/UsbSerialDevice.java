/*
 * Wraps a USB device as a byte-stream serial port. The interface-class constructor picks the first
 * interface of the given class and its bulk IN and OUT endpoints, and sets ready only when all
 * three are found. open() opens the device and claims that interface; the chip subclasses then
 * configure the chip and call openIsOs(). openIsOs() builds an InputStream that refills a buffer
 * from the read endpoint and an OutputStream that holds writes until flush() sends them in one
 * bulk transfer. close() drops both streams before closing the device, and lastError keeps a short
 * reason after a failed open.
 */
package com.callelin.usbdrivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UsbSerialDevice extends VBUsbDevice {

    protected InputStream is;
    protected OutputStream os;
    
    protected boolean ready = false;
    
    protected int baudRate;
    
    protected UsbInterface wantedInterface;
    protected UsbEndpoint readEndpoint;
    protected UsbEndpoint writeEndpoint;
    
    protected String lastError = "";
    
    /**
     * No interface or endpoint search runs here, so ready stays false and the endpoints stay null
     * unless the subclass sets them itself, as the FTDI driver does.
     */
    public UsbSerialDevice(VBUsbDevice usbDevice) {
        super(usbDevice.getContext(), usbDevice.getUsbDevice());
    }
    
    public UsbSerialDevice(VBUsbDevice usbDevice, int IF_CLASS) {
        super(usbDevice.getContext(), usbDevice.getUsbDevice());
        
        // find useful interface
        int interfaceCount = getInterfaceCount();
        for (int i=0; i<interfaceCount; i++) {
            UsbInterface usbInterface = getInterface(i);
            if (usbInterface.getInterfaceClass() == IF_CLASS) {
                wantedInterface = usbInterface;
                break;
            }
        }
        // With no interface of the class, ready stays false, which is how VBUsb's fallback detects
        // an unusable device.
        if (wantedInterface == null) return;
        
        // pick the bulk endpoints of the interface
        int numberOfEndpoints = wantedInterface.getEndpointCount();
        for (int i=0; i<numberOfEndpoints; i++) {
            UsbEndpoint endpoint = wantedInterface.getEndpoint(i);
            
            int endpointType = endpoint.getType();
            // The low two bits of the endpoint type hold the transfer type, and bit 7 of the
            // direction is the IN bit. If an interface has several bulk endpoints in one
            // direction, the last one found wins.
            if ((endpointType & 0x00000003) == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if ((endpoint.getDirection() & 0x80) == UsbConstants.USB_DIR_OUT) writeEndpoint = endpoint;
                else if ((endpoint.getDirection() & 0x80) == UsbConstants.USB_DIR_IN) readEndpoint = endpoint;
            }
        }
        if (writeEndpoint == null) return;
        if (readEndpoint == null) return;
        
        ready = true;
    }
    
    
    /**
     * Both streams are null until a subclass open() has called openIsOs(), and they are null again
     * after close().
     */
    public InputStream getInputStream() {
        return is;
    }
    
    public OutputStream getOutputStream() {
        return os;
    }
    
    protected void openIsOs() {
        is = new InputStream() {
            // buf holds one bulk read, and offset..len is its unread part. err latches the first
            // negative transfer result, so every later read returns -1 without touching the
            // device.
            byte[] buf = new byte[8192];
            int offset = 0;
            int len = 0;
            boolean err = false;
            
            @Override
            public int read() throws IOException {
                if (err) return -1;
                
                if (offset < len) return buf[offset++] & 0xFF;
                
                // A zero-length result makes the loop retry rather than report end of stream; only
                // a negative result ends the stream.
                do {
                    len = requestRead(readEndpoint, buf, buf.length, 0);
                    if (len < 0) {
                        err = true;
                        return -1;
                    }
                    if (len > 0) break;
                } while (true);
                
                offset = 0;
                return buf[offset++] & 0xFF;
            }
            
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // When the buffer is empty, this blocks in read() for one byte, then copies
                // whatever else that refill brought, up to len-1 more bytes. For example, with len
                // 10 and a refill of 4 bytes, read() returns the first byte, av becomes 3, 3 bytes
                // are copied, and 4 is returned.
                if (off < 0 || len < 0 || b.length - off < len) throw new IndexOutOfBoundsException();
                if (len == 0) return 0;
                
                int av = available();
                if (av == 0) {
                    int ch = read();
                    if (ch < 0) return -1;  // err or close() in normal
                    b[off++] = (byte)ch;
                    len--;
                    av = available();
                    if (av > len) av = len;
                    System.arraycopy(buf, offset, b, off, av);
                    offset += av;
                    return av + 1;
                }
                
                // With data already buffered, only buffered bytes are returned and the device is
                // not read, even if len asks for more.
                if (av <= len) len = av;
                System.arraycopy(buf, offset, b, off, len);
                offset += len;
                return len;
            }
            
            @Override
            public int available() throws IOException {
                // Counts only bytes already in buf and never queries the device.
                return len - offset;
            }
            
        };
        
        // Written bytes accumulate in memory; nothing reaches the device until flush() is called.
        os = new ByteArrayOutputStream(8192) {
            @Override
            public synchronized void flush() throws IOException {
                byte[] data = toByteArray();
                // The whole buffer goes out in one transfer with a 100 ms timeout. reset() runs
                // before the check, so bytes from a failed transfer are discarded, not retried.
                int sent = bulkTransfer(writeEndpoint, data, size(), 100);
                reset();
                // a failed, timed out or partial transfer is an error for the caller
                if (sent != data.length) throw new IOException("bulkTransfer sent " + sent + " of " + data.length + " bytes");
            }
        };
    }
    
    
    /**
     * Only the base device is opened and the interface claimed here; baudRate is just recorded,
     * and no streams exist until a subclass calls openIsOs().
     */
    public boolean open(int baudRate, int defaultCTRLTimeoutMS) {
        if (!super.open(defaultCTRLTimeoutMS)) {
            lastError = "UsbDevice open failed";
            return false;
        }
        
        if (!claimInterface(wantedInterface)) {
            lastError = "claimInterface failed";
            return false;
        }
        
        this.baudRate = baudRate;
        
        return true;
    }
    
    public int getBaudRate() {
        return baudRate;
    }
    
    /**
     * Exceptions from closing a stream are printed and ignored, so super.close() is reached in
     * every case.
     */
    @Override
    public void close() {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            is = null;
        }
        if (os != null) {
            try {
               os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            os = null;
        }
        
        super.close();
    }
    
    
    public boolean isReady() {
        return ready;
    }
    
    public String getLastError() {
        return lastError;
    }

}
