/*
 * Represents one pending request: either runtime permissions or an activity started for a result,
 * together with the code that matches its answer and the listener that receives it. A caller
 * builds it with a code and type, sets the permissions or intent and the matching listener, then
 * calls makeRequest with an activity.
 */
package com.callelin.vbutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public class ActivityRequest {

    public static final int TYPE_PERMISSION = 0;
    public static final int TYPE_INTENT = 1;

    private OnPermissionsResultListener oprl;
    private OnActivityResultListener oarl;

    private int requestCode;
    private int type;

    private String[] permissions;

    private Intent intent;

    public ActivityRequest(int requestCode, int type){

        this.requestCode = requestCode;
        this.type = type;

    }

    public int getRequestCode(){
        return requestCode;
    }

    public int getType(){
        return type;
    }

    public void setPermissions(String[] permissions){
        this.permissions = permissions;
    }

    public void setIntent(Intent intent){
        this.intent = intent;
    }

    public void setOnPermissionsResultListener(OnPermissionsResultListener oprl) {
        this.oprl = oprl;
    }

    public OnPermissionsResultListener getOnPermissionsResultListener(){
        return oprl;
    }

    public void setOnActivityResultListener(OnActivityResultListener oarl){
        this.oarl = oarl;
    }

    public OnActivityResultListener getOnActivityResultListener(){
        return oarl;
    }


    public void makeRequest( Activity activity ) {

        if( getType() == ActivityRequest.TYPE_INTENT ){
            activity.startActivityForResult(intent, requestCode);
        }
        else if( getType() == ActivityRequest.TYPE_PERMISSION ){
            // Before API 23 permissions are granted at install time, so the listener is called at
            // once, synchronously, with every entry granted; oprl must be set before makeRequest.
            // Two permissions give grantResults {GRANTED, GRANTED}.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                int grantResults[] = new int[permissions.length];
                for (int i = 0; i < grantResults.length; i++)
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                oprl.onRequestPermissionsResult(permissions, grantResults);
            }
            else {
                // From API 23 the system asks the user and answers later through the activity's
                // onRequestPermissionsResult with this same requestCode.
                activity.requestPermissions(permissions, requestCode);
            }
        }

    }
}
