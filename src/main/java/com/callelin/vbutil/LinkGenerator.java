/*
 * Builds Play Store links for a package, optionally tagged with a utm_source referrer. After
 * initPrefix finds the Play Store package installed, get switches from the https web address to
 * the market scheme; getLinkForBrowser always uses the web address.
 */
package com.callelin.vbutil;

import android.content.Context;
import android.content.pm.PackageManager;

public class LinkGenerator {

    private static String prefix = "https://play.google.com/store/apps/details?id=";

    public static void initPrefix( Context ctx ){

        try {
            ctx.getPackageManager().getPackageInfo("com.android.vending", PackageManager.GET_META_DATA );
            prefix = "market://details?id=";
        } catch ( Exception e ) {
            // google play store is not installed
        }

    }

    public static String get( String packageName, String source ){

        // %3D is an encoded '=', so source "x" ends the link with referrer=utm_source%3Dx.
        return prefix + packageName + "&referrer=utm_source%3D" + source;

    }

    public static String get( String packageName ){

        return prefix + packageName;

    }


    public static String getLinkForBrowser( String packageName, String source ){

        return "https://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3D" + source;

    }

    public static String getLinkForBrowser( String packageName ){

        return "https://play.google.com/store/apps/details?id=" + packageName;

    }

}
