// Stand-in for FTDI's D2XX library (com.ftdi.j2xx), which no registry serves: one opened FTDI
// chip, driven with FTDI's vendor control requests and bulk transfers over android.hardware.usb.
package com.ftdi.j2xx;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class FT_Device {

    private static final int REQTYPE_OUT = 0x40;
    private static final int SIO_RESET = 0;
    private static final int SIO_SET_BAUD_RATE = 3;
    /** The chip's clock for baud rate divisors: 48 MHz over 16. */
    private static final int BAUD_CLOCK = 3000000;
    /** Each bulk IN packet starts with two modem status bytes. */
    private static final int STATUS_LEN = 2;
    private static final int TIMEOUT = 100;
    private static final int READ_TIMEOUT = 5000;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    private final ByteArrayOutputStream queue = new ByteArrayOutputStream();
    private final byte[] packet;

    FT_Device(UsbDevice device, UsbDeviceConnection connection) {
        this.connection = connection;
        if (device.getInterfaceCount() > 0) usbInterface = device.getInterface(0);
        if (usbInterface != null && connection.claimInterface(usbInterface, true)) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = usbInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                else out = ep;
            }
        }
        packet = new byte[in == null ? 64 : Math.max(in.getMaxPacketSize(), 64)];
    }

    public boolean isOpen() {
        return connection != null && in != null && out != null;
    }

    public boolean resetDevice() {
        if (!isOpen()) return false;
        synchronized (queue) {
            queue.reset();
        }
        return connection.controlTransfer(REQTYPE_OUT, SIO_RESET, 0, 0, null, 0, TIMEOUT) >= 0;
    }

    public boolean setBaudRate(int baudRate) {
        if (!isOpen() || baudRate <= 0) return false;
        int divisor = baudDivisor(baudRate);
        return connection.controlTransfer(REQTYPE_OUT, SIO_SET_BAUD_RATE, divisor & 0xFFFF,
                divisor >> 16, null, 0, TIMEOUT) >= 0;
    }

    /**
     * The clock divisor in eighths: 14 integer bits, then the fraction coded in 3 bits above them.
     * Divisors 1 and 1.5 have their own codes 0 and 1.
     */
    static int baudDivisor(int baudRate) {
        int eighths = (int) ((BAUD_CLOCK * 8L + baudRate / 2) / baudRate);
        if (eighths < 8) eighths = 8;
        if (eighths > 0x3FFF * 8 + 7) eighths = 0x3FFF * 8 + 7;
        if (eighths == 8) return 0;
        if (eighths == 12) return 1;
        int[] fractionCode = {0, 3, 2, 4, 1, 5, 6, 7};
        return (eighths >> 3) | fractionCode[eighths & 7] << 14;
    }

    /**
     * Moves what the chip holds into the queue, waiting up to 10 ms for a packet when the queue is
     * empty; returns the queue's size, or -1 once closed.
     */
    public int getQueueStatus() {
        synchronized (queue) {
            if (queue.size() > 0) return queue.size();
        }
        return fetchPacket(10);
    }

    /** Reads one packet into the queue, dropping its status bytes; returns the queue's size. */
    private int fetchPacket(long timeout) {
        UsbDeviceConnection c = connection;
        if (c == null || in == null) return -1;
        UsbRequest request = new UsbRequest();
        if (!request.initialize(c, in)) return -1;
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        try {
            if (!request.queue(buffer, packet.length)) return -1;
            try {
                if (c.requestWait(timeout) == null) return -1;
            } catch (TimeoutException e) {
                request.cancel();
            }
        } finally {
            request.close();
        }
        synchronized (queue) {
            int n = buffer.position();
            if (n > STATUS_LEN) queue.write(packet, STATUS_LEN, n - STATUS_LEN);
            return queue.size();
        }
    }

    /**
     * Waits up to 5 s for length bytes; returns how many it copied into data (maybe fewer), or -1
     * once closed.
     */
    public int read(byte[] data, int length) {
        long end = System.currentTimeMillis() + READ_TIMEOUT;
        int available;
        while ((available = getQueueStatus()) < length && System.currentTimeMillis() < end) {
            if (available < 0) return -1;
            if (fetchPacket(100) < 0) return -1;
        }
        if (available < 0) return -1;
        synchronized (queue) {
            byte[] all = queue.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, data, 0, n);
            queue.reset();
            queue.write(all, n, all.length - n);
            return n;
        }
    }

    /** Returns the bytes written, or -1. */
    public int write(byte[] data, int length) {
        UsbDeviceConnection c = connection;
        if (c == null || out == null) return -1;
        return c.bulkTransfer(out, data, length, TIMEOUT);
    }

    public void close() {
        UsbDeviceConnection c = connection;
        connection = null;
        if (c == null) return;
        if (usbInterface != null) c.releaseInterface(usbInterface);
        c.close();
    }
}
