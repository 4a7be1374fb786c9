/*
 * Callback that receives a chosen file as an absolute path or URI.
 */
package com.callelin.vbui;

public interface OnFileSelectedListener {

    void onFileSelected(String absolutePathOrUri);

}
