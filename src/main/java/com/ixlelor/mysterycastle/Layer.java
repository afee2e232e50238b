package com.ixlelor.mysterycastle;

import com.ixlelor.render.RandomUtil;
import com.ixlelor.render.TickTimer;

/**
 * Animated layer definition. Holds the encoded keyframes/timings bytes and
 * computes the length of the next cycle in {@link #getDuration()}.
 */
class Layer {

    /** The owning castle renderer. */
    final CastleRenderer owner;
    /** Type index used to match a layer slot to a definition. */
    int type;
    /** Value a slot must have to use this definition. */
    int variant;
    /** Extra delay per cycle; a random part is added on top of it. */
    private int extraDelay;
    /** 0: drawn in place of the sprite; 1: drawn over it and removed after one cycle. */
    int mode;
    /** Time each keyframe is shown, in ms. */
    private int frameDelay;
    /** Encoded keyframes/timings bytes for this actor. */
    private byte[] data;

    /**
     * Keeps bytes as given, without a copy.
     */
    Layer(CastleRenderer cs, int type, int variant, int extraDelay, int mode, int frameDelay, byte[] bytes) {
        owner = cs;
        this.type = type;
        this.variant = variant;
        this.extraDelay = extraDelay;
        this.mode = mode;
        this.frameDelay = frameDelay;
        this.data = bytes;
    }

    /**
     * Return the duration of one cycle, plus the extra delay when
     * {@link #extraDelay} is set.
     */
    final int getDuration() {
        int l = TickTimer.scaleLength(data, frameDelay);
        // Each call may return a different length; extraDelay 200 adds 200 plus nextRandom(200).
        return extraDelay > 0 ? l + (extraDelay + RandomUtil.nextRandom(extraDelay)) : l;
    }

    /**
     * Frame of this layer at the given time; callers treat negative values
     * as no frame.
     */
    final int getValueAt(int elapsed) {
        // Callers pass the slot's remaining time from layerTimers, which counts down, not up.
        return TickTimer.lastByteWithin(this.data, frameDelay, elapsed);
    }

}
