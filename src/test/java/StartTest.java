/*
 * Starts the game once in MicroEmulator's headless host and shares that engine with both tests.
 * The first test checks the splash state once loading ends, then that key 5 leaves it for the
 * menu. The second selects menu items 1 and 2 the way the user does and checks that each switches
 * its setting and its label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

  static GameEngine engine;

  @BeforeClass
  public static void start() throws Exception {
    engine = Emulator.start();
  }

  @Test
  public void theSplashLoadsTheGameThenAKeyOpensTheMenu() throws Exception {
    GameCanvas canvas = engine.canvas;
    Display display = Display.getDisplay(engine);
    // State 7 is the splash and loading state set by startApp.
    assertEquals(7, engine.state);
    assertSame(canvas, display.getCurrent());
    assertTrue(engine.assetsLoaded);
    assertEquals(0, canvas.loadProgress);
    assertEquals(-6, canvas.softKeyCodes[0]);
    assertEquals(-7, canvas.softKeyCodes[1]);
    assertEquals("4: even", canvas.captions[11]);
    assertNotNull(canvas.spriteFrames[canvas.symbolCount - 1]);
    Emulator.press(canvas, Canvas.KEY_NUM5);
    assertEquals(1, engine.state);
    // The host shows the menu only after setCurrent returns, so shown waits for it.
    assertSame(engine.menu, Emulator.shown(engine, engine.menu));
  }

  @Test
  public void theMenuSwitchesSoundAndVibration() {
    GameCanvas canvas = engine.canvas;
    // switchLabel reads entry 102 while sound is on and 103 once it is off.
    Emulator.select(engine, 1);
    assertFalse(engine.soundEnabled);
    assertEquals("Sound: off", engine.menu.getString(1));
    // With sound off a sound is not even loaded.
    canvas.playSound(22, false);
    assertEquals(0, canvas.soundIds.size());
    Emulator.select(engine, 1);
    assertEquals("Sound: on", engine.menu.getString(1));
    canvas.playSound(22, false);
    assertEquals(1, canvas.soundIds.size());
    Emulator.select(engine, 2);
    assertFalse(engine.vibrationEnabled);
    assertEquals("Vibration: off", engine.menu.getString(2));
    // Each item is selected twice, so both settings end back on.
    Emulator.select(engine, 2);
    assertTrue(engine.vibrationEnabled);
  }
}
