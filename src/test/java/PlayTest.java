import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

  static GameEngine engine;
  static GameCanvas canvas;
  Thread loop;

  @BeforeClass
  public static void start() throws Exception {
    engine = Emulator.start();
    canvas = engine.canvas;
    // Key 5 leaves the splash for the menu.
    Emulator.press(canvas, Canvas.KEY_NUM5);
    // A frame every 10 ms instead of 66, so that a whole game takes a few seconds.
    canvas.setFrameRate(100);
  }

  @Before
  public void play() throws Exception {
    Emulator.select(engine, 0);
    Emulator.shown(engine, canvas);
    // The thread of this test's game, kept so that leave can wait for it to end.
    this.loop = canvas.gameThread;
  }

  @After
  public void leave() throws Exception {
    // After the canvas is hidden and shown a newer game thread runs, so both are joined.
    Thread current = canvas.gameThread;
    // -6 is the host's first soft key code, and it leaves play for the menu.
    Emulator.press(canvas, -6);
    Emulator.shown(engine, engine.menu);
    this.loop.join();
    if (current != null) {
      current.join();
    }

  }

  /**
   * Plays on until a cell waits after `answers` cells are answered, or the game leaves play. A
   * scene that waits is moved on with key 5; a cell is answered right, or wrong where `right` is
   * false.
   */
  void play(int answers, boolean right) throws Exception {
    long end = System.currentTimeMillis() + 30000L;

    while (engine.state == 2) {
      assertTrue("the game stalled", System.currentTimeMillis() < end);
      int cell = canvas.cellIndex;
      if (canvas.sceneDone) {
        Emulator.press(canvas, Canvas.KEY_NUM5);
      } else if (canvas.gameActive && !canvas.transitionPending && canvas.phase < 6 && canvas.cellState[cell] == -1) {
        if (answers == 0) {
          return;
        }

        // Round mode 1 swaps the keys.
        boolean even = canvas.evenCells[cell] != (canvas.roundData[canvas.roundIndex][0] == 1);
        Emulator.press(canvas, even == right ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
        // Waits until the game thread has taken the key.
        while (canvas.inputPending && System.currentTimeMillis() < end) {
          Thread.sleep(1L);
        }

        // Only a cell that left -1 counts as answered.
        if (canvas.cellState[cell] != -1) {
          --answers;
        }
      }

      Thread.sleep(2L);
    }
  }

  String alertText() throws Exception {
    Display display = Display.getDisplay(engine);
    for (int wait = 0; wait < 200 && !(display.getCurrent() instanceof Alert); ++wait) {
      Thread.sleep(10L);
    }

    // Where no alert came within 2 s, this cast throws.
    return ((Alert)display.getCurrent()).getString();
  }

  @Test
  public void aRoundTakesItsCellsInOrderAndScoresRightAndWrong() throws Exception {
    this.play(1, true);
    assertEquals(1, canvas.cellState[0]);
    // Right in the first second of a 5 s cell: 100, 10 for each second left, 100 for speed.
    assertEquals(250, canvas.getScore());
    this.play(1, false);
    assertEquals(0, canvas.cellState[1]);
    // Wrong in the first second costs 100.
    assertEquals(150, canvas.getScore());
  }

  @Test
  public void aRowBelowItsPassMarkEndsTheGameWithTheScore() throws Exception {
    this.play(4, false);
    assertEquals(11, canvas.phase);
    assertEquals("0 / 4 right", canvas.wrappedLines.elementAt(0));
    assertTrue(canvas.wrappedLines.size() > 2);
    for (int line = 0; line < canvas.wrappedLines.size(); ++line) {
      assertTrue(canvas.smallFont.stringWidth((String)canvas.wrappedLines.elementAt(line)) < canvas.cellWidth);
    }

    // The game ends before another cell waits, so the answer is never given.
    this.play(1, true);
    assertEquals(1, engine.state);
    // -400 is four wrong answers at 100 each.
    assertEquals("Score: -400", this.alertText());
  }

  @Test
  public void aWholeGameAnsweredRightAndFastEndsWithThePerfectBanner() throws Exception {
    this.play(Integer.MAX_VALUE, true);
    assertEquals(1, engine.state);
    for (int cell = 0; cell < canvas.cellCount; ++cell) {
      assertEquals(1, canvas.cellState[cell]);
    }

    // 200 a cell and 10 for each second of its time: 12 * 200 + 4 * 10 * (5 + 4 + 3).
    assertEquals(2880, canvas.getScore());
    // Index 1 is the banner of a perfect game.
    assertSame(canvas.bannerImages[1], canvas.scrollImage);
    assertEquals(15, canvas.phase);
    assertEquals("Score: 2880", this.alertText());
  }

  @Test
  public void aGameWithACellMissedEndsAtItsLastRow() throws Exception {
    // Eleven right answers, then the twelfth cell answered wrong. The next call only drives the
    // game until it leaves play.
    this.play(11, true);
    this.play(1, false);
    this.play(1, true);
    assertEquals(1, engine.state);
    assertEquals(11, canvas.phase);
    assertEquals(canvas.cellCount - 1, canvas.cellIndex);
  }

  @Test
  public void hidingAndShowingTheCanvasInPlayGoesOnFromTheSameCell() throws Exception {
    this.play(1, true);
    int cell = canvas.cellIndex;
    Display display = Display.getDisplay(engine);
    Form form = new Form("");
    display.setCurrent(form);
    Emulator.shown(engine, form);
    // Hiding the canvas ends the game thread within 2 s.
    this.loop.join(2000L);
    assertFalse(this.loop.isAlive());
    display.setCurrent(canvas);
    Emulator.shown(engine, canvas);
    // Showing the canvas again starts a new game thread.
    assertTrue(canvas.gameThread.isAlive());
    assertEquals(cell, canvas.cellIndex);
    this.play(1, true);
    assertEquals(1, canvas.cellState[cell]);
  }

  @Test
  public void aKeyBeforeTheFirstCellIsNoAnswer() throws Exception {
    // The game thread is stopped, so that updateGame runs only on the test thread.
    canvas.stopGame();
    this.loop.join();
    canvas.resetLevel();
    // With no background the intro ends on its first frame, and the next frame starts round 0.
    canvas.updateGame(0L);
    Emulator.press(canvas, Canvas.KEY_NUM4);
    canvas.updateGame(0L);
    assertEquals(0, canvas.roundIndex);
    assertEquals(-1, canvas.cellState[0]);
  }
}
