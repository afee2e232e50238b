package com.ixlelor.mysterycastle;

import android.graphics.Canvas;

import com.ixlelor.render.RandomUtil;

/**
 * Pooled fireworks: live ones fill pool[0..count-1], and finished ones sit past count for reuse.
 */
public class Firework
{
    private int elapsed, lifetime;
    private double radians;
    private boolean finished;

    private void launch(int angle, int duration)
    {
	// set the launch angle
	this.radians = Math.toRadians(angle);
	this.lifetime = duration;

	// initial state
	elapsed = 0;
	finished = false;
    }

    // firework color choices
    private static final int[] colors = { -1, -171, -188 };

    // firework bursts emanate from a common origin
    private static int originX, originY;
    private static int minRadius, maxRadius;

    // firework instance pool plus controller
    private static Firework[] pool = new Firework[36];
    private static int count, spawnTimer;
    private static int angle;

    /**
     * Must run before updateAll or drawAll, which read pool entries directly.
     */
    static void createPool()
    {
	// prime the pump: pre-create all the firework instances
	for (int i = pool.length; --i >= 0; )
	    pool[i] = new Firework();
    }

    private void tick(int frameTicks)
    {
	// advance the firework's (visual) age
	elapsed += frameTicks;
	if (elapsed >= lifetime)
	    finished = true;
    }

    static void setOrigin(int x, int y, int scale, int offset)
    {
	originX = x;
	originY = y;
	maxRadius = scale;
	minRadius = offset;

	// start from a clean slate
	count = 0;
	angle = RandomUtil.nextRandom(360);
	spawnTimer = 0;
    }

    static void updateAll(int delta)
    {
	// advance any active instances
	for (int i = count; --i >= 0; ) {
	    Firework p = pool[i];
	    p.tick(delta);
	    // Swapping in pool[count-1] is fine going downward, because that entry was already ticked
	    // this frame.
	    if (p.finished) {
		// send this particle to the back of the pool
		pool[i] = pool[--count];
		pool[count] = p;
	    }
	}

	// launch a new firework on a jittered timer
	spawnTimer -= delta;
	if (spawnTimer <= 0) {
	    Firework p = pool[count++];

	    // turn the launch angle by 90 to 270 degrees each time
	    angle += 90 + RandomUtil.nextRandom(180);
	    // One subtraction is enough: 359 + 269 is still under 720.
	    if (angle >= 360)
		angle -= 360;

	    // every firework lives for the same duration
	    p.launch(angle, 800);

	    // set the next spawn delay
	    spawnTimer = RandomUtil.nextRandom(22) + 22;
	}
    }

    static void drawAll(Canvas canvas, GameView view)
    {
	// draw all the instance particles
	for (int i = count; --i >= 0; ) {
	    pool[i].draw(canvas, view);
	}
    }

    public void draw(Canvas canvas, GameView view)
    {
	// choose a random particle color
	int c = RandomUtil.randomElement(colors);

	// fade the firework when it gets 150 ticks from expiration
	int alpha, timeLeft = lifetime - (elapsed + 150);
	// Alpha falls from 255 to 0 over the last 150 ticks, e.g. elapsed 725 of 800 gives timeLeft
	// -75 and alpha 128.
	if (timeLeft < 0) {
	    alpha = 255 + (timeLeft * 255 / 150);
	    c &= 0xffffff;
	    c |= alpha << 24;
	}

	// the distance from the origin grows from the minimum
	// to the maximum radius over the lifetime
	int scale = minRadius + ((maxRadius - minRadius) *
	    elapsed / lifetime);
	// Angle 0 points up and 90 points right; y is subtracted because screen y grows downward. The
	// size factor is (scale/maxRadius) squared, and rotation is 360 degrees per 300 ticks.
	int radiusX = (int)(Math.sin(radians) * scale);
	int radiusY = (int)(Math.cos(radians) * scale);

 	// draw the scaled and rotated firework
	view.drawParticle(canvas, c, originX + radiusX,
	    originY - radiusY, (float)(scale * scale) /
	    (maxRadius * maxRadius), elapsed * 360 / 300.0f);
    }
}
