import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the game's table, shows the splash and loading canvas, then the menu, and
 * runs a game on the canvas from Play until it ends.
 */
public class GameEngine extends MIDlet implements CommandListener {

  /**
   * Read at startup by startApp for the second menu item's label, and flipped by that item.
   */
  public boolean soundEnabled = true;
  public boolean vibrationEnabled = true;
  public boolean assetsLoaded;
  public int state;
  public int subState;
  GameCanvas canvas;
  List menu;
  Hashtable table;
  /**
   * Shared by all callers of random(int).
   */
  static Random randomizer = new Random();

  /**
   * Reads a resource from the jar, or returns null where it is missing.
   */
  static byte[] readResource(String name) {
    try {
      InputStream input = GameEngine.class.getResourceAsStream(name);
      if (input == null) {
        return null;
      }

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int count;
      // read gives -1 at the end of the stream, and never 0 while the chunk has room, so this loop
      // ends only at the end.
      while ((count = input.read(chunk)) > 0) {
        output.write(chunk, 0, count);
      }

      input.close();
      return output.toByteArray();
    } catch (Exception e) {
      // Any failure while reading is reported as null, the same as a missing resource.
      return null;
    }
  }

  public static byte[] loadBytes(int id) {
    // A resource is named by its decimal id at the jar root: id 12 reads "/12".
    return readResource("/" + id);
  }

  public Image loadImage(int id) {
    byte[] data = loadBytes(id);
    if (data == null) {
      return null;
    }

    return Image.createImage(data, 0, data.length);
  }

  /**
   * Reads the table once: one "id=value" entry a line.
   */
  void loadTable() throws Exception {
    this.table = new Hashtable();
    // Where game.txt is missing the null data makes this throw, and startApp turns that into a
    // RuntimeException.
    String text = new String(readResource("/game.txt"), "UTF-8");
    int start = 0;

    while (start < text.length()) {
      // The last line may lack a newline. A carriage return before a newline stays at the end of
      // the value.
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }

      String line = text.substring(start, end);
      int equals = line.indexOf('=');
      // Blank lines, lines with no '=' and lines starting with '=' are skipped. A key that is not
      // a decimal number throws and ends the load.
      if (equals > 0) {
        // Only the first '=' splits, so "5=a=b" maps 5 to "a=b". A repeated id keeps the later
        // line's value.
        this.table.put(new Integer(Integer.parseInt(line.substring(0, equals))), line.substring(equals + 1));
      }

      start = end + 1;
    }

  }

  public String getString(int id) {
    // Gives null for an id the table lacks.
    return (String)this.table.get(new Integer(id));
  }

  public int getInt(int id) {
    // An id the table lacks gives null here, which parseInt rejects with NumberFormatException.
    return Integer.parseInt(this.getString(id));
  }

  public static int random(int n) {
    // n must be positive. The result lies in 0 to n - 1.
    return randomizer.nextInt(n);
  }

  /**
   * The shipped sounds are WAV files.
   */
  public int getSoundType() {
    return 4;
  }

  /**
   * 7 is the splash and loading, 1 the menu and 2 play.
   */
  public void changeState(int newState) {
    this.state = newState;
    this.subState = newState;
    if (newState == 1) {
      this.canvas.stopGame();
      Display.getDisplay(this).setCurrent(this.menu);
    } else if (newState == 2) {
      // The level is reset before the canvas is shown and its game thread started.
      this.canvas.resetLevel();
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startGame();
    }

  }

  /**
   * Called by the game thread when a game ends: shows the score, then the menu. It does not go
   * through changeState(1), whose menu the host would show after the score and so over it.
   */
  public void endGame() {
    this.state = 1;
    this.subState = 1;
    this.canvas.stopGame();
    String title = this.getString(107);
    Alert alert = new Alert(title, title + ": " + this.canvas.getScore(), null, AlertType.INFO);
    // The menu replaces the alert once the alert is dismissed.
    Display.getDisplay(this).setCurrent(alert, this.menu);
  }

  String switchLabel(int onId, boolean on) {
    // Labels come in pairs: onId is the "on" text and onId + 1 the "off" text, so 102 and 103 are
    // sound and 104 and 105 vibration.
    return this.getString(on ? onId : onId + 1);
  }

  public void commandAction(Command command, Displayable displayable) {
    // Any command acts on the selected item. Indices follow the order items are appended in
    // startApp, and any item past 2 exits.
    int item = this.menu.getSelectedIndex();
    if (item == 0) {
      this.changeState(2);
    } else if (item == 1) {
      this.soundEnabled = !this.soundEnabled;
      this.menu.set(1, this.switchLabel(102, this.soundEnabled), null);
    } else if (item == 2) {
      this.vibrationEnabled = !this.vibrationEnabled;
      this.menu.set(2, this.switchLabel(104, this.vibrationEnabled), null);
    } else {
      this.notifyDestroyed();
    }

  }

  public void startApp() {
    // startApp runs again after every pause, so the setup happens only on the first call, while
    // canvas is still null.
    if (this.canvas == null) {
      try {
        this.loadTable();
      } catch (Exception e) {
        // startApp declares no checked exception, so a load failure is wrapped.
        throw new RuntimeException(e.toString());
      }

      this.menu = new List(this.getString(100), List.IMPLICIT);
      this.menu.append(this.getString(101), null);
      this.menu.append(this.switchLabel(102, this.soundEnabled), null);
      this.menu.append(this.switchLabel(104, this.vibrationEnabled), null);
      this.menu.append(this.getString(106), null);
      this.menu.setCommandListener(this);
      this.canvas = new GameCanvas(this);
      // changeState sets no screen for state 7, so the canvas is made current here.
      this.changeState(7);
      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.startThread();
    }

  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }
}
