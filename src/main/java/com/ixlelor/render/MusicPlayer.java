/*
 * Plays one music track at a time from a table of resource ids, holding a single MediaPlayer that
 * load replaces and stop releases. play and load pick a track by its index into the table.
 * startFade, followed by fade calls given elapsed milliseconds, lowers the volume from 0.4 to
 * silence and then stops. Every method is synchronized, so calls from different threads take turns
 * on the shared player and fade state.
 */
package com.ixlelor.render;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicPlayer {
  
  private Context context;
  private MediaPlayer player;
  private int[] soundIds;
  /**
   * A value of -1 means no track is current. startFade sets it as well, which is what lets fade
   * act and makes the next play reload the track.
   */
  private int currentSound = -1;
  private int fadeDuration;
  private int fadeElapsed;
  
  public MusicPlayer(Context context, int[] soundIds) {
    this.context = context;
    this.soundIds = soundIds;
  }
  
  public synchronized void startFade(int duration) {
    if (player != null) {
      this.fadeDuration = duration;
      this.fadeElapsed = 0;
      this.currentSound = -1;
    }
  }
  
  public synchronized void setSoundId(int soundId, int i) {
    // Grows the table to i + 1 entries. With 3 entries and i = 5, the copy has 6, and slots 3 and
    // 4 stay 0.
    if (i >= soundIds.length) {
      int[] tempData = new int[i + 1];
      System.arraycopy(soundIds, 0, tempData, 0, soundIds.length);
      soundIds = tempData;
    }
    soundIds[i] = soundId;
  }
  
  public synchronized void play(int soundId, boolean loop) {
    // For the same index, the held player restarts where pause left it, without reloading.
    if (currentSound == soundId) {
      resume();
    } else {
      load(soundId, loop);
      player.start();
    }
  }
  
  public synchronized boolean isPlaying() {
    // True while a paused player is held too, since only stop clears it.
    return player != null;
  }
  
  public synchronized void pause() {
    if (player != null) {
      player.pause();
    }
  }
  
  public synchronized void fade(int delay) {
    if (player != null) {
      // Only a track handed to startFade is faded; otherwise the delay is ignored.
      if (currentSound < 0) {
        this.fadeElapsed += delay;
        if (fadeElapsed >= fadeDuration) {
          this.stop();
        } else {
          // The volume falls linearly from 0.4. With fadeDuration 1000 and 250 ms elapsed, (1000 -
          // 250) * 0.4 / 1000 = 0.3. A zero duration takes the stop branch before this division is
          // reached.
          float volume = (fadeDuration - this.fadeElapsed) * 0.4f / this.fadeDuration;
          player.setVolume(volume, volume);
        }
      }
    }
  }
  
  public synchronized void load(int soundId, boolean loop) {
    if (currentSound != soundId) {
      // Releases the old player before the new one is created, so at most one is held.
      stop();
      this.player = MediaPlayer.create(context, soundIds[soundId]);
      this.currentSound = soundId;
      this.player.setVolume(0.4f, 0.4f);
      this.player.setLooping(loop);
    }
  }
  
  public synchronized void resume() {
    if (this.player != null) {
      this.player.start();
    }
  }
  
  public synchronized void stop() {
    if (this.player != null) {
      this.player.stop();
      this.player.release();
      this.player = null;
      this.currentSound = -1;
    }
  }
  
}
