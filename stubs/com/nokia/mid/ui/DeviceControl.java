package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which this host lacks. The emulator has no
 * vibrator, so a call to it does nothing.
 */
public class DeviceControl {

  /**
   * No argument range checks, unlike Nokia's.
   */
  public static void startVibra(int frequency, long duration) {
  }
}
