package com.ixlelor.mysterycastle;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixlelor.render.RandomUtil;

/**
 * Eight pooled sparks, live ones at the front, placed inside a margin of one twelfth of the screen
 * width.
 */
public class SparkleEffect implements CastleConstants, MovementTables
{
    private static final int[] sparkColors =
	{ 0xaaffa020,  0xaaffff20,  0xaa40e020,  0xaa20e0c0,
	  0xaa5070ff,  0xaad070ff };

    private Spark[] sparks;
    private int liveCount, spawnTimer, colorIndex;
    private int margin, areaWidth, areaHeight, centerX, centerY;

    public SparkleEffect(Rect screenBounds)
    {
	this.margin = screenBounds.width() / 12;

	this.areaWidth = screenBounds.width() - margin * 2;
	this.areaHeight = screenBounds.height() - margin * 2;
	this.centerX = areaWidth / 2;
	this.centerY = areaHeight / 2;

	this.sparks = new Spark[8];
	for (int i = 8; --i >= 0; )
	    sparks[i] = new Spark(this);
    }

    public void reset()
    {
	liveCount = 0;
	// The first spark appears after 62 ticks.
	spawnTimer = 62;
	colorIndex = 0;
    }

    public void update(int frameTicks)
    {
	// advance existing sparks
	for (int i = liveCount; --i >= 0; ) {
	    Spark p = sparks[i];
	    p.advance(frameTicks);
	    // Downward iteration means the swapped-in spark was already advanced this frame.
	    if (p.expired) {
		// swap with last live slot: keep the unused pool
		// contiguous on the high end for recycling
		sparks[i] = sparks[--liveCount];
		sparks[liveCount] = p;
	    }
	}

	// spawn new sparks on a jittered timer
	spawnTimer -= frameTicks;
	// Each new center is offset by at least a quarter of the area from the last one. Values past
	// the far edge wrap back by the full size.
	if (spawnTimer <= 0) {
	    // try and choose a new sparkle location that's not too
	    // far from the last one, and isn't on top of it either
	    int newX = centerX + areaWidth / 4 +
		RandomUtil.nextRandom(areaWidth / 2);
	    if (newX > areaWidth) newX -= areaWidth;

	    int newY = centerY + areaHeight / 4 +
		RandomUtil.nextRandom(areaHeight / 2);
	    if (newY > areaHeight) newY -= areaHeight;

	    centerX = newX;
	    centerY = newY;

	    // recycle a pooled spark and set it off
	    Spark p = sparks[liveCount++];
	    // The margin is added back here because positions are computed relative to the inner area.
	    p.spawn(newX + margin, newY + margin,
		    sparkColors[colorIndex]);

	    // go through the sparkle colors in a round-robin
	    if (++colorIndex >= sparkColors.length)
		colorIndex = 0;

	    // set the next spawn delay
	    spawnTimer = RandomUtil.nextRandom(125) + 125;
	}
    }

    public void draw(Canvas canvas, GameView view)
    {
	for (int i = liveCount; --i >= 0; ) {
	    sparks[i].draw(canvas, view);
	}
    }
}
