package com.ixlelor.render.widget;

/**
 * This class makes it trivial to blink an element on or off: just initialise a blink timer using
 * two time values (one for elements on, the other for elements off), and check the state of the
 * timer to decide when to show or hide an element. Remember to call tick function of the timer on
 * every pass to get the desired effect.
 */
public class BlinkTimer {
	private int onTime;
	private int offTime;
	private int remaining;
	private boolean visible;
	
	public BlinkTimer(int onTime, int offTime) {
		this.onTime = onTime;
		this.offTime = offTime;
		reset();
	}
	
	public void reset() {
		visible = true;
		remaining = onTime;
	}
	
	public void tick(int timeDelta) {
		remaining -= timeDelta;
		// Flips only once the time drops below zero, and at most once per tick; any overshoot is
		// dropped when the next duration is loaded.
		if (remaining < 0) {
			visible = !visible;
			remaining = visible ? onTime : offTime;
		}
	}
	
	public boolean isVisible() {
		return visible;
	}
}
