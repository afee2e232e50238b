/*
 * Tests SequenceMatcher with CastleScreen's tap code patterns on a 720 by 1280 screen divided into
 * three by three zones. advance returns -1 until a pattern's last tap and then returns that
 * pattern's index, and a wrong tap sends matching back to the start.
 */
package com.ixlelor.render.widget;

import static com.ixlelor.mysterycastle.CastleScreen.CHEAT_TAP_CODES;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SequenceMatcherTest {

    private final Rect screen = new Rect(0, 0, 720, 1280);
    private SequenceMatcher matcher = new SequenceMatcher(CHEAT_TAP_CODES);

    // a tap in the middle of zone z: 1 2 3 / 4 5 6 / 7 8 9 from the top left of the screen
    private int tap(int z) {
        // For zone 5: x = 4 % 3 * 240 + 120 = 360 and y = 4 / 3 * 426 + 213 = 639, the centre of
        // the screen.
        return matcher.advance(screen, new Point((z - 1) % 3 * 240 + 120, (z - 1) / 3 * 426 + 213));
    }

    @Test
    public void eachPatternGivesItsCodeOnItsLastTap() {
        for (int code = 0; code < CHEAT_TAP_CODES.length; code++) {
            // A fresh matcher for each code keeps taps from one pattern out of the next.
            matcher = new SequenceMatcher(CHEAT_TAP_CODES);
            int[] taps = CHEAT_TAP_CODES[code];
            for (int i = 0; i < taps.length; i++) {
                assertEquals(i == taps.length - 1 ? code : -1, tap(taps[i]));
            }
        }
    }

    @Test
    public void aWrongTapStartsOver() {
        for (int z : new int[] { 1, 9, 3, 7, 5, 1, 9, 7 }) {
            assertEquals(-1, tap(z));
        }
        // After the mismatched run, a tap on 5 still completes code 0, so the earlier taps did not
        // leave the matcher stuck.
        assertEquals(0, tap(5));
    }
}
