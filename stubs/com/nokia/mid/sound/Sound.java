package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the Nokia UI API's Sound, which this host lacks. It hands FORMAT_WAV bytes on
 * to MMAPI. Play count 0 loops and any other count plays that many times. Where the player fails,
 * for example with no audio line, play throws.
 */
public class Sound {

  public static final int FORMAT_TONE = 1;
  public static final int FORMAT_WAV = 5;

  private byte[] data;
  private Player player;

  /**
   * The format is ignored and all data plays as WAV, unlike Nokia's Sound.
   */
  public Sound(byte[] data, int format) {
    this.data = data;
  }

  public void play(int loop) {
    this.stop();

    try {
      this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/x-wav");
      this.player.setLoopCount(loop == 0 ? -1 : loop);
      this.player.start();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
  }

  public void stop() {
    if (this.player != null) {
      this.player.close();
      this.player = null;
    }

  }
}
