/*
 * Enumerates USB vendor IDs that the app recognises. Lookups go through getVid.
 */
package com.callelin.roboremofree;

// USB vendor IDs of supported devices
public enum VBUsbVidList {
    
    ARDUINO(0x2341),
    
    FTDI(0x0403),
    
    /**
     * MBED_LPC1768 and MBED_LPC11U24 share 0x0d28, so a vendor ID alone cannot tell these two
     * apart.
     */
    MBED_LPC1768(0x0d28),
    
    MBED_LPC11U24(0x0d28),
    
    MBED_FRDM_KL25Z_OPENSDA_PORT(0x1357),
    
    MBED_FRDM_KL25Z_KL25Z_PORT(0x15A2),
    
    CP210X(0x10c4),
    
    MICROCHIP(0x04D8)

    ;
    
    
    int vid=0;
    
    VBUsbVidList(int vid){
        this.vid=vid;
    }
    
    public int getVid(){
        return vid;
    }
    
}
