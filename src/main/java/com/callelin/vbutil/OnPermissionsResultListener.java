/*
 * Callback receiving requested permissions and grant results, matched by index.
 */
package com.callelin.vbutil;

public interface OnPermissionsResultListener {

    void onRequestPermissionsResult( String[] permissions, int[] grantResults );

}
