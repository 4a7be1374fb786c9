/*
 * Callback receiving a started activity's result code and data.
 */
package com.callelin.vbutil;

import android.content.Intent;

public interface OnActivityResultListener {

    void onActivityResult(int resultCode, Intent data);

}
