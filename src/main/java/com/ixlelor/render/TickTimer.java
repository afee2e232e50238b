/*
 * Steps a position through 0 to length-1, one step each time the accumulated delay runs out, and
 * publishes either the position or values[position] in value. Callers set the sequence with
 * setLength or setValues, which loop forever, may restart with a loop count, then call advance
 * each frame; changedIndex is -1 except on an advance that stepped. Each wrap past either end
 * counts a loop, and once a nonzero maxLoops is reached the position stays on the last valid index
 * and exhausted is set.
 */
package com.ixlelor.render;

public class TickTimer {
  
  private int timer;
  private int delay;
  private boolean shuffled;
  private int loops;
  private int maxLoops;
  private int length;
  private int step;
  private int position;
  private int[] values;
  public int value;
  public int changedIndex;
  public boolean exhausted;
  
  public static int scaleLength(byte[] values, int scale) {
    return values.length * scale;
  }
  
  public static int lastByteWithin(byte[] input, int delay, int limit) {
    int value = 0;
    // Walks back from the last byte, spending delay from limit per byte: 5 bytes, delay 10 and
    // limit 25 read indices 4, 3 and 2 and return input[2]; empty input or limit ≤ 0 returns 0.
    for (int i = input.length; --i >= 0 && limit > 0;) {
      value = input[i];
      limit -= delay;
    }
    return value;
  }
  
  public void clear() {
    setLength(0, 0);
  }
  
  public void restart(int loops) {
    start(loops, 1);
  }
  
  public void setLength(int length, int delay) {
    this.values = null;
    this.length = length;
    init(delay, 0);
  }
  
  public void setValues(int[] values, int delay) {
    this.values = values;
    this.length = (values == null) ? 0 : values.length;
    init(delay, 0);
  }
  
  public void rewind() {
    init(delay, maxLoops);
  }
  
  public void advance(int delay) {
    changedIndex = -1;
    if (exhausted) {
      return;
    }
    if (timer > 0) {
      timer -= delay;
    }
    if (timer > 0) {
      return;
    }
    position += step;
    if (position < 0) {
      loops++;
      if (loops >= maxLoops && maxLoops != 0) {
        position++;
        exhausted = true;
        return;
      }
      else {
        position = length - 1;
      }
    }
    else if (position >= length) {
      loops++;
      if (loops >= maxLoops && maxLoops != 0){
        position--;
        exhausted = true;
        return;
      }
      else {
        position = 0;
      }
    }
    // Adding the delay rather than assigning it carries any overshoot: with delay 100 and timer
    // 30, advance(50) leaves -20, steps, then sets the timer to 80.
    timer += this.delay;
    if (timer < 0) {
      timer = 0;
    }
    if (shuffled) {
      value += (1 + RandomUtil.nextRandom(length - 1));
      if (value >= length) {
        value -= length;
      }
    } else if (values == null) {
      value = position;
    }
    else {
      value = values[position];
    }
    changedIndex = position;
  }
  
  public void init(int delay, int maxLoops) {
    this.delay = delay;
    value = (values != null && length > 0) ? values[0] : (shuffled ? RandomUtil.nextRandom(length) : 0);
    changedIndex = -1;
    timer = this.delay;
    restart(maxLoops);
  }
  
  public void start(int maxLoops, int step) {
    this.loops = 0;
    this.maxLoops = maxLoops;
    this.position = step == 1 ? 0 : length - 1;
    this.step = step;
    exhausted = length == 0;
  }
}
