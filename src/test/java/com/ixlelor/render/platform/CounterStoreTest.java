/*
 * Tests that CounterStore keeps a counter per key that only grows. Each write idles the main
 * looper before reading back, so the broadcast it sends is handled first.
 */
package com.ixlelor.render.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CounterStoreTest {

    // as MainActivity makes it; the manifest's receiver stores what it broadcasts
    private final CounterStore store = new CounterStore(RuntimeEnvironment.getApplication(), "MysteryCastle",
            "com.ixlelor.mysterycastle");

    private int put(int value) {
        store.putInt("k", value);
        // Without idling, the queued broadcast would not have run yet, and getInt could return the
        // old value.
        shadowOf(Looper.getMainLooper()).idle();
        return store.getInt("k");
    }

    @Test
    public void keepsOnlyAGreaterValue() {
        assertEquals(5, put(5));
        assertEquals(5, put(3));
        assertEquals(8, put(8));
    }

    @Test
    public void clearRemovesTheCounter() {
        put(5);
        store.removeKey("k");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(store.containsKey("k"));
        // Once the key is removed there is nothing left to compare with, so a smaller value of 2
        // is kept.
        assertEquals(2, put(2));
    }
}
