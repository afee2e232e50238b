package com.ixlelor.mysterycastle;

/**
 * Linear tween for a single floating point value.
 */
class Tween {
    /** Owner of this tween. */
    final Actor actor;
    /** Start value. */
    private float from;
    /** Target value. */
    private float to;
    /** Total duration of the tween in milliseconds. */
    private int duration;
    /** Current elapsed time in milliseconds. */
    private int elapsed;
    /** Current interpolated value. */
    private float value;

    Tween(Actor actor) {
        super();
        this.actor = actor;
    }

    /**
     * Leaves duration and elapsed as they were; with value equal to to, advance does nothing until
     * start.
     */
    final void reset() {
        from = 0F;
        to = 0F;
        value = 0F;
    }

    /**
     * Advance the tween by dt milliseconds.
     */
    final void advance(int dt) {
        if (value == to) {
            return;
        }
        elapsed += dt;
        if (elapsed >= duration) {
            elapsed = duration;
            value = to;
        } else {
            // From 0 to 100 over 500 ms, elapsed 125 gives 25.
            value = from + (((to - from) * elapsed) / duration);
        }
    }

    /**
     * (Re)start the tween from {@code from} to {@code to}, moving
     * {@code speed} units per second.
     */
    final void start(int from, int to, int speed) {
        this.from = from;
        this.to = to;
        // Integer math: 0 to 300 at 600 units per second gives 500 ms; a speed of 0 throws
        // ArithmeticException.
        this.duration = (to - from) * 1000 / speed;
        value = from;
        elapsed = 0;
    }

    final int getIntValue() {
        return (int) value;
    }

    final float getValue() {
        return value;
    }

    final boolean isFinished() {
        return elapsed == duration;
    }
}
