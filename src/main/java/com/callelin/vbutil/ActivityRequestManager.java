package com.callelin.vbutil;

import android.content.Intent;

import java.util.Vector;

/**
 * Keeps every created request and hands each result to the requests whose type and code match.
 */
public class ActivityRequestManager {

    /**
     * Requests leave this list when their result is delivered.
     */
    private static Vector<ActivityRequest> requests = new Vector<ActivityRequest>();
    /**
     * Starts at 0 and is shared by both types, so each request gets a different code.
     */
    private static int counter;

    public static ActivityRequest createNewRequest( String[] permissions ){

        ActivityRequest ar = new ActivityRequest(counter++, ActivityRequest.TYPE_PERMISSION);
        ar.setPermissions(permissions);

        requests.add(ar);

        return ar;

    }

    public static ActivityRequest createNewRequest( String permission ){

        ActivityRequest ar = new ActivityRequest(counter++, ActivityRequest.TYPE_PERMISSION);
        ar.setPermissions( new String[]{permission} );

        requests.add(ar);

        return ar;

    }

    public static ActivityRequest createNewRequest( Intent intent ){

        ActivityRequest ar = new ActivityRequest(counter++, ActivityRequest.TYPE_INTENT);
        ar.setIntent(intent);

        requests.add(ar);

        return ar;

    }


    /**
     * Every stored permission request with this code gets the result and is dropped. Each must have a permissions
     * listener set.
     */
    public static void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ){

        // The size is read once, so requests added by a listener during dispatch are not visited.
        int n = requests.size();

        for( int i=0; i<n; i++ ){

            ActivityRequest ar;

            ar = requests.elementAt(i);

            if(
                ar.getType() == ActivityRequest.TYPE_PERMISSION
                &&
                ar.getRequestCode() == requestCode
            ){

                requests.remove(i--);
                n--;
                ar.getOnPermissionsResultListener().onRequestPermissionsResult( permissions, grantResults);

            }

        }

    }


    /**
     * Every stored intent request with this code gets the result and is dropped. Each must have an activity
     * result listener set.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

        int n = requests.size();

        for( int i=0; i<n; i++ ){

            ActivityRequest ar;

            ar = requests.elementAt(i);

            if(
                ar.getType() == ActivityRequest.TYPE_INTENT
                &&
                ar.getRequestCode() == requestCode
            ){

                requests.remove(i--);
                n--;
                ar.getOnActivityResultListener().onActivityResult( resultCode, data);

            }

        }

    }

}
