/*
 * Plays Nokia Sound tones on a low-priority background thread that polls static request flags
 * every 10 ms. Game code sets playPending with pendingPlayIndex, loopQueued with queuedIndex, or
 * stopPending. run turns these into playRequested or queueRequested through requestPlay and
 * requestLoop. playSound then stops any current tone and plays the requested one once.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer implements Runnable {
  public static long playStartTime = -1L;

  public static boolean enabled = false;
  public static boolean playPending = false;
  public static int pendingPlayIndex = -2;
  public static boolean loopQueued = false;
  public static int queuedIndex = -2;
  public static boolean stopPending = false;
  public static boolean running = false;

  public static boolean soundReady = false;
  public static boolean playRequested = false;
  public static int playIndex = -2;
  public static int queueIndex = -2;
  public static boolean queueRequested = false;

  public static Sound tones[];
  public static Sound tone;

  public static Thread thread;

  static {
    thread = null;
  }

  /**
   * Constructing an instance starts the polling thread at priority 1, the lowest Java thread
   * priority.
   */
  public SoundPlayer() {
    running = true;
    thread = new Thread(this);
    thread.setPriority(1);
    thread.start();
  }

  /**
   * Requests are dropped, not deferred, while soundReady is false or the index is negative, so the
   * -2 defaults never start playback.
   */
  private static void requestPlay(int i) {
    if (soundReady && i >= 0) {
      playIndex = i;
      playRequested = true;
    }
  }

  /**
   * A loop request only records queueIndex; because run checks queueRequested before loopQueued,
   * it becomes an ordinary play request on the following 10 ms pass.
   */
  private static void requestLoop(int i) {
    if (soundReady && i >= 0) {
      queueIndex = i;
      queueRequested = true;
    }
  }

  private static void playSound() {
    // While screenState is 3 or 5 this returns before clearing playRequested, so the request is
    // retried on every pass until the state changes.
    if (GameCanvas.screenState == 3 || GameCanvas.screenState == 5)
      return;
    if (!soundReady || playIndex < 0)
      return;
    stopSound();
    playRequested = false;
    try {
      // Only indices 1 to 8 with a loaded tone play; index 0 passes the earlier check but is
      // rejected here.
      if(playIndex <= 0 || playIndex >= 9 || tones[playIndex] == null)
          return;
      if (playIndex != 3)
        playStartTime = -1L;
      else
        playStartTime = System.currentTimeMillis();
      tone = tones[playIndex];
      tone.play(1);
      // playStartTime holds the time tone 3 started and is -1 for any other tone; setting it again
      // after play makes the stamp follow the call.
      if(playIndex == 3)
          playStartTime = System.currentTimeMillis();
      else
          playStartTime = -1L;
    } catch (Exception e) {
      playStartTime = -1L;
    }
  }

  private static void stopSound() {
    if (tone != null)
      try {
        if (tone.getState() == 0)
          tone.stop();
        // tone is cleared whatever its state, so a later stopSound call does nothing.
        tone = null;
      } catch (Exception e) {
      }
  }

  public final void run() {
    running = true;
    do {
      if (running)
        try {
          // Without a pause the spinning loop never sees the flags set by the game thread.
          Thread.sleep(10L);
          if (enabled) {
            if (queueRequested) {
              requestPlay(queueIndex);
              queueRequested = false;
            }
            if (playPending) {
              playPending = false;
              requestPlay(pendingPlayIndex);
            }
            if (loopQueued) {
              loopQueued = false;
              requestLoop(queuedIndex);
            }
            if (stopPending) {
              stopPending = false;
              stopSound();
            }
            if (playRequested)
              playSound();
          }
        } catch (Exception e) {
        }
      else {
        // Once running is cleared from outside, the current tone is stopped and the thread ends.
        stopSound();
        running = false;
        return;
      }
    } while (true);
  }
}
