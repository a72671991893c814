import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameEngine in MicroEmulator's headless host and waits for its loading to end.
 */
class Emulator {

  static GameEngine start() throws Exception {
    Headless.main(new String[] {"--appclassloader", "system", "GameEngine"});
    GameEngine engine = (GameEngine)MIDletBridge.getCurrentMIDlet();
    // Waits up to 10 s, in 200 steps of 50 ms, and returns even if loading has not ended.
    for (int wait = 0; wait < 200 && !engine.assetsLoaded; ++wait) {
      Thread.sleep(50L);
    }

    return engine;
  }

  /**
   * The host shows a screen after setCurrent returns, and hides the one before it after that:
   * waits up to 2 s for the one expected, then for the events queued behind it.
   */
  static Displayable shown(GameEngine engine, Displayable expected) throws Exception {
    Display display = Display.getDisplay(engine);
    for (int wait = 0; wait < 200 && display.getCurrent() != expected; ++wait) {
      Thread.sleep(10L);
    }

    // A one-element array lets the Runnable set a flag that this method reads.
    final boolean[] done = new boolean[1];
    display.callSerially(new Runnable() {
      public void run() {
        done[0] = true;
      }
    });
    for (int wait = 0; wait < 200 && !done[0]; ++wait) {
      Thread.sleep(10L);
    }

    // This may not be the expected screen, so the caller must check.
    return display.getCurrent();
  }

  static void press(GameCanvas canvas, int keyCode) {
    // Calls the handlers on the test thread, not through the host's event queue.
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  static void select(GameEngine engine, int item) {
    engine.menu.setSelectedIndex(item, true);
    // Runs the menu's listener directly, as a select on that item would.
    engine.commandAction(List.SELECT_COMMAND, engine.menu);
  }
}
