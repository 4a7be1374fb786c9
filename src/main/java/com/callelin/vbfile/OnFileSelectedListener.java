/*
 * Callback receiving the UniFile that was selected.
 */
package com.callelin.vbfile;

public interface OnFileSelectedListener {
    public void onFileSelected(UniFile selectedFile);
}
