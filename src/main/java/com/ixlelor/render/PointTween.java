/*
 * Moves a point in integer steps from a start to start plus a delta over a fixed duration, with an
 * optional parabolic offset on top. Callers run setup or setupBetween, which clear the arc, then
 * may call setArc, then feed elapsed time to advance and read posX/posY or copyTo. A new instance
 * starts finished, so advance does nothing until a setup method runs, and restart replays the same
 * path from its start.
 */
package com.ixlelor.render;

import android.graphics.Point;

  public final class PointTween {
    
    public int elapsed;
    public int posX;
    public int posY;
    private int deltaX;
    private int deltaY;
    private int startX;
    private int startY;
    private int duration;
    private int curveX;
    private int curveY;
    public boolean finished;
    
    public PointTween() {
      this.finished = true;
    }
    
    public static int scaleBy(int value, int b, int scale) {
      return (value * scale) / RandomUtil.distance(value, b);
    }
    
    public void restart() {
      this.elapsed = 0;
      this.finished = false;
    }
    
    public void advance(int delay) {
      if (this.finished) {
        return;
      }
      this.elapsed += delay;
      if (this.elapsed >= this.duration) {
        this.posX = this.startX + this.deltaX;
        this.posY = this.startY + this.deltaY;
        this.finished = true;
      } else {
        // Multiplying before dividing keeps precision: deltaX 10, elapsed 30 and duration 100 give
        // 300/100 = 3, where dividing first would give 0.
        this.posX = this.startX + this.deltaX * this.elapsed / this.duration;
        this.posY = this.startY + this.deltaY * this.elapsed / this.duration;
        if (curveX != 0 || curveY != 0) {
          // parabolic offset that peaks at the middle of the tween
          int d = this.duration >> 1;
          // With progress as the distance of elapsed from the midpoint d, scale is d² minus
          // progress², so the offset is the full curve value at the midpoint and 0 at both ends;
          // duration 100 and elapsed 25 give d 50, progress 25, scale 1875, and an offset of curve
          // times 0.75.
          int scale = d * d;
          int progress = this.elapsed;
          if (progress < d) {
            progress = d - progress;
          } else {
            progress -= d;
          }
          scale -= progress * progress;
          if (this.curveX != 0) {
            this.posX += this.curveX * scale / (d * d);
          }
          if (this.curveY != 0) {
            this.posY += this.curveY * scale / (d * d);
          }
        }
      }
    }
    
    public void setArc(int curveX, int curveY) {
      this.curveX = curveX;
      this.curveY = curveY;
    }
    
    public void setup(int posX, int posY, int deltaX, int deltaY, int speed, int minDuration, int maxDuration) {
      this.posX = posX;
      this.posY = posY;
      this.deltaX = deltaX;
      this.deltaY = deltaY;
      this.startX = posX;
      this.startY = posY;
      // A non-positive speed gives 0, and a zero duration makes the next advance jump straight to
      // the end; each bound below applies only when it is positive.
      this.duration = (speed <= 0) ? 0 : speed * RandomUtil.distance(this.deltaX, this.deltaY);
      if (minDuration > 0 && this.duration < minDuration) {
        this.duration = minDuration;
      }
      if (maxDuration > 0 && this.duration > maxDuration) {
        this.duration = maxDuration;
      }
      this.curveY = 0;
      this.curveX = 0;
      this.elapsed = 0;
      this.finished = false;
    }
    
    public void copyTo(Point found) {
      found.set(this.posX, this.posY);
    }
    
    public void setupBetween(Point start, Point end, int speed, int minDuration, int maxDuration) {
      this.posX = start.x;
      this.posY = start.y;
      this.deltaX = end.x - start.x;
      this.deltaY = end.y - start.y;
      this.startX = this.posX;
      this.startY = this.posY;
      this.duration = (speed <= 0) ? 0 : speed * RandomUtil.distance(this.deltaX, this.deltaY);
      if (minDuration > 0) {
        if (this.duration < minDuration) {
          this.duration = minDuration;
        }
      }
      if (maxDuration > 0) {
        if (this.duration > maxDuration) {
          this.duration = maxDuration;
        }
      }
      this.curveY = 0;
      this.curveX = 0;
      this.elapsed = 0;
      this.finished = false;
    }
    
    public boolean hasReached(float progress) {
      // Strictly greater: with duration 200, hasReached(0.5f) turns true only once elapsed exceeds
      // 100.
      return this.elapsed > progress * this.duration;
    }
}
