/*
 * Callback receiving either the opened UniFile or an error message.
 */
package com.callelin.vbfile;

public interface OnFileOpenedListener {

    public void onFileOpened(UniFile selectedFile);
    public void onFileNotOpened(String errorMessage);

}
