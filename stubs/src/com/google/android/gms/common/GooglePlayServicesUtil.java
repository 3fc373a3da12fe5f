// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services, not
// served here). The stand-in maps need no services, so they are always available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling the user of errorCode; null for SUCCESS, which needs none. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (error " + errorCode + ").")
                .create();
    }

    /** The licence notices of the map software: the stand-in maps include none. */
    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "The maps are a plain stand-in for Google Play services and include no third-party software.";
    }
}
