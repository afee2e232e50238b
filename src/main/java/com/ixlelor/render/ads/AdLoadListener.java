/*
 * Loads and shows one interstitial ad for a slot of an AdLoader, writing the outcome back into
 * that loader. AdLoader.show posts it to the UI thread, where run builds the request with this
 * object as listener. A loaded ad is shown at once, while a failed load or a closed ad reports
 * onAdFinished for the slot and resets the owner's selectedIndex to -1.
 */
package com.ixlelor.render.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/* package */ class AdLoadListener extends AdListener
        implements Runnable {

    final AdLoader owner;
    private int slot;
    private InterstitialAd adView;

    /* package */ AdLoadListener(AdLoader owner, int slot) {
        this.owner = owner;
        this.slot = slot;
        owner.selectedIndex = this.slot;
    }

    @Override
    public void onAdLoaded() {
        System.out.println("onAdLoaded()");
        adView.show();
        owner.retriesLeft = 5;
        owner.paused = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        System.out.println("onAdFailedToLoad(" + errorCode + ")");
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                // Internal errors use up retries: starting from 5, the fifth in a row without a
                // successful load disables ads. An invalid request disables them at once, and
                // other codes change nothing.
                owner.retriesLeft--;
                if (owner.retriesLeft <= 0) {
                    owner.enabled = false;
                }
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                owner.enabled = false;
                break;
        }
        owner.listener.onAdFinished(slot);
        owner.selectedIndex = -1;
    }

    @Override
    public void onAdOpened() {
        System.out.println("onAdOpened()");
        owner.restoreCounter(slot);
    }

    @Override
    public void onAdClosed() {
        System.out.println("onAdClosed()");
        owner.listener.onAdFinished(slot);
        owner.selectedIndex = -1;
    }

    @Override
    public void run() {
        adView = new InterstitialAd(owner.activity);
        adView.setAdUnitId(owner.adUnits[slot]);
        adView.setAdListener(this);

        AdRequest adRequest = owner.testMode
                ? new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build()
                : new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

}
