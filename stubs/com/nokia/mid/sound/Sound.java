// Stands in for the phone's Nokia sound API (com.nokia.mid.sound.Sound), which no registry
// serves. It is silent: it only keeps its state, playing from play() until stop().
package com.nokia.mid.sound;

public class Sound {
  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 5;
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int SOUND_UNINITIALIZED = 3;

  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
  }

  public void play(int loops) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }
}
