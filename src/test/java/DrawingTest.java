import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {

  static GameCanvas canvas;
  // Rows 1 2 3 and 4 5 6, one byte a pixel and two pixels a byte.
  static final byte[] UNPACKED = {1, 2, 3, 4, 5, 6};
  /**
   * A packed row of 3 pixels takes 2 bytes, high nibble first, and the last low nibble is padding.
   */
  static final byte[] PACKED = {0x12, 0x30, 0x45, 0x60};
  // Colour n for index n and for the high nibble's index 16 * n; index 0 stays transparent.
  static final short[] PALETTE = new short[256];

  @BeforeClass
  public static void start() throws Exception {
    canvas = Emulator.start().canvas;
    for (short color = 1; color < 16; ++color) {
      PALETTE[color] = color;
      PALETTE[color << 4] = color;
    }

  }

  @Before
  public void clear() {
    canvas.setViewport(0, 0, canvas.getWidth(), canvas.getHeight());
    // Each test starts without a buffer, so the next draw allocates a fresh one of zeros.
    canvas.pixelBuffer = null;
  }

  /**
   * The top left corner of the buffer, rows apart by a space: for example "123 456".
   */
  String pixels(int width, int height) {
    StringBuffer text = new StringBuffer();
    for (int row = 0; row < height; ++row) {
      if (row > 0) {
        text.append(' ');
      }

      for (int col = 0; col < width; ++col) {
        // Rows lie viewWidth entries apart in the buffer.
        text.append(canvas.pixelBuffer[row * canvas.viewWidth + col]);
      }
    }

    return text.toString();
  }

  String tiles(boolean packed, boolean flipX, boolean flipY) {
    this.clear();
    // The last four arguments are a clip of x, y, width and height; 176 by 220 covers the whole
    // picture.
    canvas.drawTiles(null, packed ? PACKED : UNPACKED, packed, 3, 2, PALETTE, 0, 0, flipX, flipY, 0, 0, 176, 220);
    return this.pixels(3, 2);
  }

  @Test
  public void drawingFlipsClipsAndLeavesPaletteZeroTransparent() {
    for (int packed = 0; packed < 2; ++packed) {
      assertEquals("123 456", this.tiles(packed == 1, false, false));
      assertEquals("321 654", this.tiles(packed == 1, true, false));
      assertEquals("456 123", this.tiles(packed == 1, false, true));
      assertEquals("654 321", this.tiles(packed == 1, true, true));
    }

    // One column hangs off the left edge and the clip keeps the top row only.
    this.clear();
    // Flipped both ways the top row is 6 5 4. Drawn from x = -1 it loses the 6, column 2 stays 0,
    // and the one-row clip drops the bottom row.
    canvas.drawTiles(null, PACKED, true, 3, 2, PALETTE, -1, 0, true, true, 0, 0, 176, 1);
    assertEquals("540 000", this.pixels(3, 2));
    this.tiles(false, false, false);
    // The zeros leave 1 3 5 of the picture beneath showing.
    canvas.drawTiles(null, new byte[] {0, 7, 0, 7, 0, 7}, false, 3, 2, PALETTE, 0, 0, false, false, 0, 0, 176, 220);
    assertEquals("173 757", this.pixels(3, 2));
    // The 3 by 2 picture is doubled both ways to 6 by 4 and flipped both ways.
    canvas.drawScaledTiles(null, UNPACKED, false, 3, 2, PALETTE, 0, 0, 6, 4, true, true, 0, 0, 176, 220);
    assertEquals("665544 665544 332211 332211", this.pixels(6, 4));
    // Drawn at half the height over the last picture and clipped before its last column.
    canvas.drawScaledTiles(null, PACKED, true, 3, 2, PALETTE, 0, 0, 6, 2, false, true, 0, 0, 5, 220);
    // Column 5 keeps the 4 of the picture beneath it.
    assertEquals("445564 112234", this.pixels(6, 2));
  }

  @Test
  public void layersAndTheViewportBufferKeepTheirRules() {
    int layer = canvas.addLayer();
    // currentLayer is the Vector of the layer just added.
    Vector items = canvas.currentLayer;
    canvas.addToLayer(layer, canvas);
    assertSame(canvas, ((Vector)canvas.layers.elementAt(layer)).elementAt(0));
    canvas.clearLayer(layer);
    assertEquals(0, items.size());
    // Clearing empties the same Vector instead of replacing it.
    assertSame(items, canvas.layers.elementAt(layer));
    canvas.ensureBuffers();
    short[] buffer = canvas.pixelBuffer;
    canvas.setViewport(4, 4, canvas.getWidth(), canvas.getHeight());
    // A viewport of the same size keeps the buffer.
    assertSame(buffer, canvas.pixelBuffer);
    canvas.setViewport(0, 0, 8, 8);
    assertNull(canvas.pixelBuffer);
    canvas.drawTiles(null, UNPACKED, false, 3, 2, PALETTE, 0, 0, false, false, 0, 0, 8, 8);
    // A draw allocates width times height for the 8 by 8 viewport, and the line buffer holds one
    // row.
    assertEquals(64, canvas.pixelBuffer.length);
    assertEquals(8, canvas.lineBuffer.length);
  }
}
