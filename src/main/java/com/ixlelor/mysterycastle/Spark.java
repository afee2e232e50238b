package com.ixlelor.mysterycastle;

import android.graphics.Canvas;

/**
 * One spiral of five particles; life counts down from 1000 while age counts up.
 */
class Spark
{
    final SparkleEffect owner;
    private int posX, posY, color;
    private int life, age;
    public boolean expired;

    Spark(SparkleEffect parent)
    {
	this.owner = parent;
    }

    public void advance(int frameTicks)
    {
	// count down the remaining life and advance the age
	if ((life -= frameTicks) <= 0) expired = true;
	age += frameTicks;
    }

    public void spawn(int x, int y, int color)
    {
	// reset to defaults
	this.posX = x;
	this.posY = y;
	this.color = color;
	age = 0;
	life = 1000;

	expired = false;
    }

    public void draw(Canvas canvas, GameView view)
    {
	int c = color;

	// if there's less than 500 ticks of life left, begin fading out
	int timeLeft = 500 - life;
	// Fades over the last 500 ticks, e.g. life 250 gives alpha 128.
	if (timeLeft > 0) {
	    int alpha = 255 - (timeLeft * 255 / 500);
	    c &= 0xffffff;
	    c |= alpha << 24;
	}

	// scale grows as the remaining life runs out
	float scale = 1.0f - life * life / 1000000.0f;

	// get the radius of the spiral; rotate a full turn
	// every 2000 ticks of age
	float radius = view.scale(360) * scale;
	// Scale is 1 - (life/1000) squared: 0 at spawn, 0.75 at life 500, 1 at 0. The spiral turns
	// once per 2000 ticks of age.
	double radians = age * Math.PI * 2 / 2000.0;
	double thetaStep = Math.PI * 2 / 5;

	// draw five particles spread evenly around the circle
	for (int i = 0; i < 5; ++i, radians += thetaStep) {
	    int ofsX = (int)(radius * Math.sin(radians));
	    int ofsY = (int)(radius * Math.cos(radians));

	    view.drawParticle(canvas, c, posX + ofsX, posY - ofsY, scale,
		    (float)(radians * 360.0 / (Math.PI * 2.0)));
	}
    }
}
