package com.ixlelor.render.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    private final AdLoader ads = new AdLoader(Robolectric.buildActivity(Activity.class).setup().get(),
            new String[] { "a", "b", "c" }, false);
    private final List<String> finished = new ArrayList<>();

    @Before
    public void listen() {
        // "ad n": the game hears of slot n while an ad is up (it closed), "n": no ad was shown
        ads.setListener(slot -> finished.add((ads.isShowing() ? "ad " : "") + slot));
    }

    // the SDK telling the listener of slot 1 that loading failed
    private void fail(int errorCode) {
        new AdLoadListener(ads, 1).onAdFailedToLoad(errorCode);
    }

    @Test
    public void anAdOnlyEveryNthTimePerSlot() {
        // Slot 0 shows an ad on every call, slot 1 on every third and slot 2 on every sixth, as
        // the list below shows.
        ads.resetCounters(new int[] { 1, 3, 6 });  // CastleScreen.AD_SLOTS
        for (int i = 0; i < 6; i++) {
            ads.show(0);
            ads.show(1);
            ads.show(2);
        }
        assertEquals(Arrays.asList("ad 0", "1", "2", "ad 0", "1", "2", "ad 0", "ad 1", "2",
                "ad 0", "1", "2", "ad 0", "1", "2", "ad 0", "ad 1", "ad 2"), finished);
    }

    @Test
    public void fiveInternalErrorsInARowTurnAdsOff() {
        for (int i = 0; i < 4; i++) {
            fail(0);
        }
        ads.show(0);  // an ad that loads starts the count again
        for (int i = 0; i < 4; i++) {
            fail(0);
        }
        assertTrue(ads.enabled);
        // The fifth internal error in a row turns ads off.
        fail(0);
        assertFalse(ads.enabled);
        // Once ads are off, show reports the slot at once and shows no ad.
        ads.show(0);
        assertEquals("0", finished.get(finished.size() - 1));
    }

    @Test
    public void anInvalidRequestTurnsAdsOffNetworkAndNoFillDoNot() {
        fail(2);
        fail(3);
        assertTrue(ads.enabled);
        assertFalse(ads.isShowing());
        fail(1);
        assertFalse(ads.enabled);
        assertEquals(3, finished.size());  // each failure lets the game go on
        assertFalse(ads.isShowing());
    }
}
