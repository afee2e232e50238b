/*
 * Shows interstitial ads, enabled only when Google Play services reports success (0). show posts
 * an AdLoadListener to the UI thread, or reports onAdFinished straight away when ads are disabled
 * or decrementCounter returns false.
 */
package com.ixlelor.render.ads;

import android.app.Activity;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixlelor.ui.BaseScreen;

public class AdLoader extends BaseScreen {

    String[] adUnits;
    boolean testMode;
    int retriesLeft = 5;

    public AdLoader(Activity activity, String[] adUnits, boolean testMode) {
        super(activity);
        int isCompatible = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        this.adUnits = adUnits;
        this.testMode = testMode;
        paused = true;
        enabled = (isCompatible == 0);
    }

    @Override
    public void show(int selectedIndex) {
        if (enabled) {
            if (decrementCounter(selectedIndex)) {
                activity.runOnUiThread(new AdLoadListener(this, selectedIndex));
            } else {
                listener.onAdFinished(selectedIndex);
            }
        } else {
            listener.onAdFinished(selectedIndex);
        }
    }

}
