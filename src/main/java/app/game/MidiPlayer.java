/*
 * Plays one MIDI resource at a time through the MIDP media API, as a single shared instance. play
 * records the track and loop count and, when volume is above zero, starts a thread whose run
 * creates, realizes, prefetches and starts the Player; stop tears it down. setVolume adjusts the
 * live player, starts a pending track on the first nonzero volume, or stops playback at zero.
 */
package app.game;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {
  private static MidiPlayer instance;
  Player player;
  private VolumeControl volumeControl;
  /**
   * 0 means muted: play then only records the track without loading it.
   */
  private int volume = 0;
  /**
   * Set while a loader thread runs and cleared in run's finally; volatile so play's wait loop sees
   * the clear made on the other thread.
   */
  private volatile Thread thread;
  private int loops;
  /**
   * Name of the current or pending track; play skips a call for the same name, and stop clears it.
   */
  public String resourceName;

  public static MidiPlayer getInstance() {
    if (instance == null) {
      instance = new MidiPlayer();
    }
    return instance;
  }

  public final void run() {
    try {
      player = Manager.createPlayer(GameCanvas.openResource(getClass(),resourceName),
          "audio/midi");
      // Each step runs only from the state that precedes it.
      if (player.getState() == Player.UNREALIZED) {
        player.realize();
      }
      if (player.getState() == Player.REALIZED) {
        player.prefetch();
      }
      volumeControl = (VolumeControl) player
          .getControl("VolumeControl");
      volumeControl.setLevel(this.volume);
      player.setLoopCount(loops);
      player.start();
    } catch (MediaException e) {
    } catch (IOException e) {
      ;
    } finally {
      // Cleared whether loading succeeded or threw, so a waiting play call is not stuck after a
      // failed load.
      thread = null;
    }
  }

  public final void setVolume(int percent) {
    if (percent != 0) {
      // E.g. play called while volume is 0 only records the name; a later setVolume(60) finds no
      // volume control, sees the rise from 0 and calls play, which now starts loading.
      boolean isStart = this.volume == 0;
      this.volume = percent;
      if (volumeControl != null) {
        volumeControl.setLevel(percent);
      } else if (isStart && resourceName != null) {
        // 清空记录的名称，否则 play 会把同名曲目当作正在播放而直接返回
        String name = resourceName;
        resourceName = null;
        play(name, loops);
      }
    } else {
      volume = 0;
      stop();
    }
  }

  public final void play(String resName, int loopCount) {
    if (null == resName) {
      stop();
      return;
    }
    if (resName.equals("")) {
      stop();
      return;
    }
    // A name equal to the recorded one returns without restarting, so repeated calls keep the
    // track going.
    if (resName.equals(resourceName)) {
    	return;
    }
    // Waits until the previous loader thread has finished so two players are never created at
    // once, then stops the player it left.
    while (thread != null) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }
    if (player != null) {
      stop();
    }
    resourceName = resName;
    loops = loopCount;
    // With volume 0 the name and loop count are kept for setVolume to start later.
    if (volume > 0) {
      thread = new Thread(this);
      thread.start();
    }
  }

  public final void stop() {
    try {
      if (player != null) {
        // The player is stopped first, then its resources released before it is closed.
        if (player.getState() == Player.STARTED) {
          player.stop();
        }
        if (player.getState() == Player.PREFETCHED) {
          player.deallocate();
        }
        player.close();
        player = null;
        volumeControl = null;
      }
    } catch (Exception e) {
    }
    // Cleared even when no player exists, so the next play of any name loads afresh.
    resourceName = null;
  }
}
