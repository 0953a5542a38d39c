package com.example.share;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * The type Google play helper.
 */
public class GooglePlayHelper {
    /**
     * Is google play service available boolean.
     *
     * @param context the context
     * @return the boolean
     */
    public static boolean isGooglePlayServiceAvailable(Context context) {
        // Any result other than SUCCESS, such as missing, outdated or disabled services, counts as
        // unavailable.
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
