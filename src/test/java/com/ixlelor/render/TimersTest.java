/*
 * Tests TickTimer and PointTween by stepping them in fixed time slices and reading their public
 * fields after each step. A timer's value is sampled before every advance, so the first entry is
 * always its start value. Tweens are stepped one millisecond at a time until finished to measure
 * their length, or in uneven slices to sample an arc.
 */
package com.ixlelor.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimersTest {

    // the values a timer shows over n steps of its delay
    private static int[] run(TickTimer timer, int n, int delay) {
        int[] seen = new int[n];
        for (int i = 0; i < n; i++) {
            seen[i] = timer.value;
            timer.advance(delay);
        }
        return seen;
    }

    @Test
    public void aTimerLoopsForever() {
        TickTimer timer = new TickTimer();
        timer.setValues(new int[] { 5, 7, 9 }, 100);
        // Each advance of 100 moves one value on, and after 9 the timer wraps back to 5.
        assertArrayEquals(new int[] { 5, 7, 9, 5, 7, 9, 5 }, run(timer, 7, 100));
        // After setLength(2, 50) the timer counts 0 and 1 in place of the values set before.
        timer.setLength(2, 50);
        assertArrayEquals(new int[] { 0, 1, 0, 1, 0 }, run(timer, 5, 50));
        assertFalse(timer.exhausted);
    }

    @Test
    public void playOnceStopsOnTheLastValue() {
        TickTimer timer = new TickTimer();
        timer.setValues(new int[] { 5, 7, 9 }, 30);  // as GameView's scrollTimer
        // restart(1) plays the values once: after the last value exhausted is set and the timer
        // holds on 9.
        timer.restart(1);
        assertArrayEquals(new int[] { 5, 7, 9 }, run(timer, 3, 30));
        assertTrue(timer.exhausted);
        assertArrayEquals(new int[] { 9, 9 }, run(timer, 2, 30));
    }

    // the time a tween from (10, 20) by (30, 40) takes, checking that it ends there
    private static int duration(int speed, int min, int max) {
        PointTween tween = new PointTween();
        tween.setup(10, 20, 30, 40, speed, min, max);
        int ms = 0;
        // Each pass adds one millisecond, so ms ends as the tween's length.
        for (; !tween.finished; ms++) {
            tween.advance(1);
        }
        // The end point is start plus offset: 10 + 30 = 40 and 20 + 40 = 60.
        assertEquals(40, tween.posX);
        assertEquals(60, tween.posY);
        return ms;
    }

    @Test
    public void tweenDurationIsSpeedTimesDistanceWithinMinAndMax() {
        // 30 * 5 / 16 is 150 / 16, which is 9 in integer division, so the distance is 49 and speed
        // 2 gives 98; a min and max of 0 leave it unbounded.
        assertEquals(2 * 49, duration(2, 0, 0));  // RandomUtil.distance(30, 40) = 40 + 30 * 5 / 16
        // A minimum of 150 lifts 98 up to 150, and a maximum of 60 cuts it down to 60.
        assertEquals(150, duration(2, 150, 0));
        assertEquals(60, duration(2, 0, 60));
    }

    @Test
    public void theArcPeaksHalfway() {
        PointTween tween = new PointTween();
        // A 100-pixel distance at speed 1 takes 100 ms.
        tween.setup(0, 0, 100, 0, 1, 0, 0);
        tween.setArc(0, -40);
        int[] steps = { 20, 30, 30, 20 }, ys = new int[4];
        for (int i = 0; i < 4; i++) {
            tween.advance(steps[i]);
            ys[i] = tween.posY;
        }
        // The samples fall at 20, 50, 80 and 100 ms, so heights at 20 and 80 match, the peak is at
        // 50, and the arc is back to 0 at the end.
        assertArrayEquals(new int[] { -25, -40, -25, 0 }, ys);
        assertEquals(100, tween.posX);
    }

    @Test
    public void hasReachedIsPastTheShare() {
        PointTween tween = new PointTween();
        tween.setup(0, 0, 100, 0, 1, 0, 0);
        // Half of the 100 ms has passed: 0.4 counts as reached but 0.5 does not, so reaching means
        // strictly past the share.
        tween.advance(50);
        assertTrue(tween.hasReached(0.4f));
        assertFalse(tween.hasReached(0.5f));
    }
}
