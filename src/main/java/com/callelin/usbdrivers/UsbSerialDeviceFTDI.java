/*
 * Gives serial access to FTDI chips through the FTDI D2XX library instead of the base class's bulk
 * endpoints. The constructor fetches the D2xxManager instance and sets ready if that succeeds; no
 * interface search runs, so both endpoints stay null. open() opens the Android device, has the
 * library enumerate, opens an FT_Device for this UsbDevice, resets it and sets the baud rate. It
 * then builds streams whose refills and flushes go through ftDev. close() shuts the streams, then
 * the FT_Device, then the base device.
 */
package com.callelin.usbdrivers;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UsbSerialDeviceFTDI extends UsbSerialDevice {
   
    /**
     * context and usbDevice are kept for the library's enumerate and open calls. ftDev is non-null
     * only between a successful openByUsbDevice and close().
     */
    private UsbDevice usbDevice;
    private Context context;
    private D2xxManager ftD2xx;
    private FT_Device ftDev;
   
    public UsbSerialDeviceFTDI(VBUsbDevice usbDevice) {
        super(usbDevice);
       
        this.context = usbDevice.getContext();
        this.usbDevice = usbDevice.getUsbDevice();
       
        try {
            ftD2xx = D2xxManager.getInstance(context);
        } catch (D2xxManager.D2xxException e) {
            // If the library instance cannot be obtained, ready stays false, and VBUsb's
            // getFirstUsbSerialDevice skips this device.
            return;
        }
        ready = true;
    }
    
    @Override
    public boolean open(int baudRate, int defaultCTRLTimeoutMS) {
        // With one argument, this resolves to VBUsbDevice.open, bypassing UsbSerialDevice.open, so
        // no interface is claimed and the null wantedInterface is never used.
        if (!super.open(defaultCTRLTimeoutMS)) return false;
       
        // createDeviceInfoList returns the number of devices the library sees; zero or less aborts
        // the open.
        if (ftD2xx.createDeviceInfoList(context) <= 0) {
            close();
            lastError = "no FTDI devices found";
            return false;
        }
       
        ftDev = ftD2xx.openByUsbDevice(context, usbDevice);
        if (ftDev == null) {
            close();
            lastError = "openByUsbDevice failed";
            return false;
        }
       
        if (!ftDev.isOpen()) {
            close();
            lastError = "isOpen() == false";
            return false;
        }
       
        // The result of the reset is not checked.
        ftDev.resetDevice();
       
        if (!ftDev.setBaudRate(baudRate)) {
            close();
            lastError = "set baudRate failed";
            return false;
        }
       
        // Stored here because UsbSerialDevice.open, which would record it, is not called.
        this.baudRate = baudRate;
        
        openIsOs();
        if (getInputStream() == null) {
            close();
            lastError = "is==null";
            return false;
        }
        if (getOutputStream() == null) {
            close();
            lastError = "os==null";
            return false;
        }
        
        return true;
    }
   
    
    
    
    // overriding methods to rewire connection
    // to FTDI library usb connection
    
    
    
    @Override
    protected void openIsOs() {
        is = new InputStream() {
            // Uses the same buffer scheme as the base stream but has no error latch, so every
            // refill asks the library again.
            byte[] buf = new byte[8192];
            int offset = 0;
            int len = 0;
            
            @Override
            public int read() throws IOException {
                if (offset < len) return buf[offset++] & 0xFF;
                
                // close() on another thread nulls ftDev, which ends the stream
                FT_Device dev = ftDev;
                if (dev == null) return -1;
                // getQueueStatus gives the bytes already queued, capped at the buffer size; with
                // nothing queued, 1 byte is requested so the read waits for data. For example,
                // 20000 queued bytes are read as 8192, and 0 queued bytes become a request for 1.
                len = dev.getQueueStatus();
                if (len < 0) return -1;
                if (len > buf.length) len = buf.length;
                
                do {
                    if (len == 0) len = 1;
                    len = dev.read(buf, len);
                    if (len < 0) {
                        return -1;
                    }
                    if (len > 0) break;
                } while (true);
                
                offset = 0;
                return buf[offset++] & 0xFF;
            }
            
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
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
                
                if (av <= len) len = av;
                System.arraycopy(buf, offset, b, off, len);
                offset += len;
                return len;
            }
            
            @Override
            public int available() throws IOException {
                return len - offset;
            }
            
        };
        
        os = new ByteArrayOutputStream(8192) {
            @Override
            public synchronized void flush() throws IOException {
                // With no open device, flush returns before reset(), so the buffered bytes stay
                // for a later flush.
                if (ftDev == null) return;
                // Locking ftDev keeps flushes from different threads from interleaving on the
                // device. The write's return value is ignored, and the buffer is cleared
                // regardless.
                synchronized (ftDev) {
                    ftDev.write(toByteArray(), size());
                }
                reset();
            }
        };
    }
    
    
    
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
        
        // Nulling ftDev makes a reader's next refill return -1. super.close() then finds both
        // streams already null and only closes the base device.
        if (ftDev != null) {
            ftDev.close();
            ftDev = null;
        }
        
        super.close();
    }
}
