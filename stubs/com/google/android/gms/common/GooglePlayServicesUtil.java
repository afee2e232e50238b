// Stand-in for Google Play Services' GooglePlayServicesUtil: the services always answer available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
