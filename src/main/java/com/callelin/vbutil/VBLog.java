/*
 * Static debug helpers: messages go to Log.d under a shared tag, "vblog" until setTag changes it.
 * tick and tock time a span in milliseconds, and getUsedRamInBytes reports heap in use as total
 * minus free memory.
 */
package com.callelin.vbutil;

import android.util.Log;

public class VBLog {

    private static String tag;

    private static Runtime runtime = Runtime.getRuntime();
    private static long totalMemory;
    private static long freeMemory;
    private static long usedMemory;


    static {

        setTag("vblog");

    }

    public static void setTag( String tag_value ){

        tag = tag_value;

    }

    public static void log( String message ){

        Log.d(tag, message);

    }

    private static long millis;

    public static void tick(){

        millis = System.currentTimeMillis();

    }

    public static void tock( String message ){

        // Measures from the latest tick, so overlapping timings share one start.
        Log.d(tag, message + " took " + ( System.currentTimeMillis() - millis ) + " ms" );

    }

    public static long getUsedRamInBytes() {

        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();

        usedMemory = totalMemory - freeMemory;

        return usedMemory;

    }

}
