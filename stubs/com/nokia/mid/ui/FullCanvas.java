package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which this host lacks: a Canvas that takes the
 * whole screen, so that the soft keys reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

  /**
   * addCommand still works here; Nokia's throws.
   */
  protected FullCanvas() {
    this.setFullScreenMode(true);
  }
}
