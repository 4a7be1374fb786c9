/*
 * Drives PL2303 chips, which it sorts into three variants using interface 0's class, the write
 * endpoint's packet size and a status probe. For type 01 and HX it runs a vendor read/write init
 * sequence, then sets up pipes for HX and HXN. Last, it sends a CDC line coding holding either an
 * exact standard rate or an encoded divisor, and only then creates the shared bulk streams. Every
 * control request is checked for its exact transferred length, and the first failure closes the
 * device and sets lastError.
 */
package com.callelin.usbdrivers;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

public class UsbSerialDevicePL2303 extends UsbSerialDevice {

    /**
     * The HX status register is probed to tell HX from HXN. For HXN, the two pipe bits are OR-ed
     * into a single write of 3 to reset register 7.
     */
    private static final int PL2303_READ_TYPE_HX_STATUS = 0x8080;
    private static final int PL2303_HXN_RESET_REG = 7;
    private static final int PL2303_HXN_RESET_UPSTREAM_PIPE = 2;
    private static final int PL2303_HXN_RESET_DOWNSTREAM_PIPE = 1;

    private static final int PL2303_TYPE_01 = 0;
    private static final int PL2303_TYPE_HX = 1;
    private static final int PL2303_TYPE_HXN = 2;

    /**
     * Clock for the divisor encoding: a non-standard rate is 384000000 / mantissa / 4^exponent.
     */
    private static final int PL2303_BAUDRATE_FACTOR = 384000000;

    /**
     * Set in open(); if no classification branch matches, it keeps its earlier value, which is
     * PL2303_TYPE_01 on a new object.
     */
    private int type;
    

    // The rates that the chips take as they are; type-01 chips know no others.
    private static final int[] standardBauds = new int[] {
        75, 150, 300, 600, 1200, 1800, 2400, 3600, 4800, 7200, 9600, 14400, 19200, 28800, 38400,
        57600, 115200, 230400, 460800, 614400, 921600, 1228800, 2457600, 3000000, 6000000
    };
    
    public UsbSerialDevicePL2303(VBUsbDevice usbDevice) {
        super(usbDevice, 255);
    }

    @Override
    public boolean open(int baudRate, int defaultCTRLTimeoutMS) {
        if (!super.open(baudRate, defaultCTRLTimeoutMS)) return false;

        UsbInterface usbIf = getInterface(0);

        // Classification uses interface 0, not wantedInterface. Branches are checked in order: a
        // CDC class means 01; otherwise a 64-byte write packet means HX; otherwise a per-interface
        // or vendor class means 01.
        if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) type = PL2303_TYPE_01;
        else if (writeEndpoint.getMaxPacketSize() == 64) type = PL2303_TYPE_HX;
        else if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) type = PL2303_TYPE_01;
        else if (usbIf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) type = PL2303_TYPE_01;

        byte[] r = new byte[2];

        int n;

        // These are the bRequest codes for vendor reads and writes: 1 for type 01 and HX, switched
        // to 0x81 and 0x80 when an HXN is detected.
        int CTRL_IN = 1;
        int CTRL_OUT = 1;

        // an HX chip that fails the status read is an HXN
        if (type == PL2303_TYPE_HX) {
            // Reads one byte of the status register; any result other than 1 byte marks the chip
            // as HXN.
            n = controlTransfer(0xC0/*192*/, 1, PL2303_READ_TYPE_HX_STATUS, 0, r, 1, 100);
            if (n != 1) {
                type = PL2303_TYPE_HXN;
                CTRL_IN = 0x81;
                CTRL_OUT = 0x80;
            }
        }

        // The values read into r are never examined; each read must return 1 byte and each write
        // must return 0.
        if (type != PL2303_TYPE_HXN) {
            n = controlTransfer(0xC0/*192*/, CTRL_IN, 0x8484, 0, r, 1, 100);
            if (n != 1) {
                close();
                lastError = "err1";
                return false;
            }

            n = controlTransfer(0x40, CTRL_OUT, 0x0404, 0, null, 0, 100);
            if (n != 0) {
                close();
                lastError = "err2";
                return false;
            }

            n = controlTransfer(0xC0/*192*/, CTRL_IN, 0x8484, 0, r, 1, 100);
            if (n != 1) {
                close();
                lastError = "err3";
                return false;
            }

            n = controlTransfer(0xC0/*192*/, CTRL_IN, 0x8383, 0, r, 1, 100);
            if (n != 1) {
                close();
                lastError = "err4";
                return false;
            }

            n = controlTransfer(0xC0/*192*/, CTRL_IN, 0x8484, 0, r, 1, 100);
            if (n != 1) {
                close();
                lastError = "err5";
                return false;
            }

            n = controlTransfer(0x40, CTRL_OUT, 0x0404, 0x01, null, 0, 100);
            if (n != 0) {
                close();
                lastError = "err6";
                return false;
            }

            n = controlTransfer(0xC0/*192*/, CTRL_IN, 0x8484, 0, r, 1, 100);
            if (n != 1) {
                close();
                lastError = "err7";
                return false;
            }

            n = controlTransfer(0xC0/*192*/, CTRL_IN, 0x8383, 0, r, 1, 100);
            if (n != 1) {
                close();
                lastError = "err8";
                return false;
            }

            n = controlTransfer(0x40, CTRL_OUT, 0x0000, 0x01, null, 0, 100);
            if (n != 0) {
                close();
                lastError = "err9";
                return false;
            }

            n = controlTransfer(0x40, CTRL_OUT, 0x0001, 0x00, null, 0, 100);
            if (n != 0) {
                close();
                lastError = "err10";
                return false;
            }

            // The final write to value 2 differs by variant: index 0x24 for type 01 and 0x44 for
            // HX.
            if (type == PL2303_TYPE_01) {
                n = controlTransfer(0x40, CTRL_OUT, 0x0002, 0x24, null, 0, 100);
                if (n != 0) {
                    close();
                    lastError = "err11";
                    return false;
                }
            } else {
                n = controlTransfer(0x40, CTRL_OUT, 0x0002, 0x44, null, 0, 100);
                if (n != 0) {
                    close();
                    lastError = "err12";
                    return false;
                }
            }
        }

        // Setup data and hardware flow control
        if (type != PL2303_TYPE_01) {
            // Type 01 skips this block. HXN resets both pipes with one write, and HX writes 0 to
            // values 8 and 9.
            if (type == PL2303_TYPE_HXN) {
                n = controlTransfer(0x40, CTRL_OUT, PL2303_HXN_RESET_REG,
                PL2303_HXN_RESET_DOWNSTREAM_PIPE | PL2303_HXN_RESET_UPSTREAM_PIPE, null, 0, 100);
                if (n != 0) {
                    close();
                    lastError = "err13";
                    return false;
                }
            } else {
                n = controlTransfer(0x40, CTRL_OUT, 8, 0, null, 0, 100);
                if (n != 0) {
                    close();
                    lastError = "err14";
                    return false;
                }

                n = controlTransfer(0x40, CTRL_OUT, 9, 0, null, 0, 100);
                if (n != 0) {
                    close();
                    lastError = "err15";
                    return false;
                }
            }
        }

        // setTermios closes the device and sets lastError itself when it fails, so open only
        // returns false here.
        if (!setTermios(baudRate)) return false;

        openIsOs();

        if (getInputStream() == null) {
            close();
            lastError = "err getInputStream()==null";
            return false;
        }
        if (getOutputStream() == null) {
            close();
            lastError = "err getOutputStream()==null";
            return false;
        }
        
        return true;
    }

    /**
     * Sets this.baudRate to -1 as a not-yet-chosen marker. On success it holds the rate the chip
     * will actually use; after a rejection it stays -1.
     */
    private boolean setTermios(int baudRate) {
        byte[] lineCodingStructure = new byte[7];
        int N = 0;
        this.baudRate = -1;
        
        if (type == PL2303_TYPE_01) {
            // The limit depends on the variant: 1228800 for type 01 and 6000000 for the others. A
            // rate of 0 passes both checks and then throws ArithmeticException at the divisor
            // division.
            if (baudRate > 1228800) {
                close();
                lastError = "err. baud rate too high. max. 1228800";
                return false;
            }
        } else {
            if (baudRate > 6000000) {
                close();
                lastError = "err. baud rate too high. max. 6000000";
                return false;
            }
        }

        // line coding

        // baud rate
        for (int i = 0; i < standardBauds.length; ++i) {
        // An exact match is sent unencoded, little-endian in bytes 0-3; for example, 115200
        // becomes 00 C2 01 00.
        if (standardBauds[i] == baudRate) {
                lineCodingStructure[N + 0] = (byte) (baudRate & 0xff);
                lineCodingStructure[N + 1] = (byte) ((baudRate >> 8) & 0xff);
                lineCodingStructure[N + 2] = (byte) ((baudRate >> 16) & 0xff);
                lineCodingStructure[N + 3] = (byte) ((baudRate >> 24) & 0xff);
                this.baudRate = baudRate;
                break;
            }
        }

        if (this.baudRate == -1) {
            int mantissa, exponent;

            // For 250000: 384000000/250000 = 1536, which is at least 512, so it becomes 384 with
            // exponent 1. Then byte 1 = (384>>8)|(1<<1) = 3, byte 0 = 0x80, and the effective rate
            // is (384000000/384)>>2 = 250000.
            mantissa = PL2303_BAUDRATE_FACTOR / baudRate;
            exponent = 0;

            if (mantissa == 0)
                mantissa = 1; // Avoid dividing by zero below

            // Each step divides by 4, and the exponent is capped at 7. Very low rates can still
            // leave mantissa above 511, which the next check clamps to fit its 9 bits.
            while (mantissa >= 512) {
                if (exponent < 7) {
                    mantissa >>= 2; // divide by 4
                    exponent++;
                } else // Exponent is maxed. Trim mantissa and leave
                    break;
            }

            if (mantissa > 511)
                mantissa = 511;

            // Bit 7 of byte 3 flags divisor mode. Byte 1 carries mantissa bit 8 in bit 0 and the
            // exponent in bits 1-3.
            lineCodingStructure[N + 3] = (byte) 0x80;
            lineCodingStructure[N + 2] = 0;
            lineCodingStructure[N + 1] = (byte) ((mantissa >> 8) | (exponent << 1));
            lineCodingStructure[N + 0] = (byte) (mantissa & 0xff);

            // Records the rate the encoding actually yields, which getBaudRate reports and which
            // can differ from the requested one. The shift by exponent*2 undoes the divisions by
            // 4.
            this.baudRate = (PL2303_BAUDRATE_FACTOR / mantissa) >> (exponent << 1);
        }

        // data bits
        lineCodingStructure[N + 6] = (byte) 0x08;
        
        // 0x21/0x20 is the CDC SET_LINE_CODING request. Bytes 4 and 5 stay 0 (one stop bit, no
        // parity), and all 7 bytes must be accepted.
        int n = controlTransfer(0x21, 0x20, 0, 0, lineCodingStructure, 7, 100);
        if (n != 7) {
            lastError = "err. setBaud status = " + n;
            close();
            return false;
        }
        return true;
    }

}
