/*
 * Moves a level toward maxLevel while rising, or toward 0 while falling, by the elapsed frame time
 * on each update, clamped at both ends. The rise, fall, start and set methods choose the direction
 * and starting level, and callers read the result through scaledLevel and the state checks.
 */
package com.ixlelor.render;

public class ProgressGauge {
	private int maxLevel, level, holdTime;
	private boolean rising;
	
	public ProgressGauge(int maxLevel) {
		this.maxLevel = maxLevel;
	}

	private void rescale(boolean rising, int newMaxLevel) {
		this.rising = rising;
		// Rising restarts from 0. Falling keeps the same fraction under the new maximum, so level
		// 300 of 600 becomes 500 of 1000.
		this.level = rising ? 0 : this.level * newMaxLevel / this.maxLevel;
		this.maxLevel = newMaxLevel;
	}
	private void setRising(boolean rising, boolean full) {
		this.rising = rising;
		this.level = full ? maxLevel : 0;
	}
	
	public void update(int frameDelta) {
		if (holdTime > 0) {
			holdTime -= frameDelta;
		} else {
			if (rising) {
				if (level < maxLevel)
					level += frameDelta;
				if (level > maxLevel)
					level = maxLevel;
			} else {
				if (level > 0)
					level -= frameDelta;
				if (level < 0)
					level = 0;
			}
		}
	}
	
	public void start(int sign, int progress, int total) {
		rising = sign > 0;
		// Sets the level to progress's share of maxLevel: 3 of 4 with maxLevel 800 gives 600.
		// total must be nonzero.
		level = maxLevel * progress / total;
	}
	
	public boolean isActive() {
		return rising || level > 0;
	}

	public int scaledLevel(int scale) {
		// Maps the level onto 0..scale: level 250 of 1000 at scale 80 gives 20.
		return this.level * scale / this.maxLevel;
	}
	
	public boolean isFull() {
		return rising && level >= maxLevel;
	}

	public void riseTo(int newMaxLevel) {
		rescale(true, newMaxLevel);
	}
	
	public boolean isRunning() {
		// True while the level can still move in its current direction.
		return (level < maxLevel && rising) || (level > 0 && !rising);
	}
	
	public void startRising() {
		setRising(true, false);
	}

	public void fallTo(int newMaxLevel) {
		rescale(false, newMaxLevel);
	}
	
	public void startFalling() {
		setRising(false, true);
	}
	
	public void setFull() {
		setRising(true, true);
	}
	
	public void setEmpty() {
		setRising(false, false);
	}
}
