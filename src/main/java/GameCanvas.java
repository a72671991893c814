/*
 * Runs a full-screen Nokia game canvas that first shows a splash and loads assets on one thread,
 * then drives a fixed-rate loop on a second thread that calls updateGame, repaints and sleeps.
 * During play the cells of each round appear one at a time, and the player answers with key 4 or 6
 * whether the symbol number is even or odd. updateGame scores each answer, moves through rounds
 * and steps numbered phases whose animations drawGame renders from the shared sceneX, sceneY,
 * stepIndex and ringRadius fields. Key events become bits in keyState, and handleKeys only sets
 * flags that the next updateGame consumes. loadGameAssets must run before resetLevel, because
 * resetLevel uses the sizes, tables and captions it reads.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that one run method serves both the loading thread and the game loop
 * thread; run tells them apart by comparing the current thread with loadThread and gameThread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Most recently created layer; addLayer replaces it, while addToLayer and clearLayer address
   * layers by the index addLayer returned.
   */
  Vector currentLayer;

  public GameEngine engine;
  public boolean needsRepaint = true;

  /**
   * Each element is a Vector of items for one layer, indexed by the number addLayer returns.
   */
  Vector layers = new Vector();
  /**
   * sounds, soundIds and soundTypes are kept in step: entry i of sounds was built from the
   * resource id at entry i of soundIds, and playSoundCached finds a cached Sound by searching
   * soundIds.
   */
  Vector sounds = new Vector();
  Vector soundIds = new Vector();
  Vector soundTypes = new Vector();
  private int defaultDelay = 100;

  /**
   * One 16-bit colour per view pixel, row-major with viewWidth entries per row; null until
   * ensureBuffers allocates it, and set back to null when setViewport changes the size.
   */
  public short[] pixelBuffer;
  public short[] lineBuffer;
  public int viewWidth;
  public int viewHeight;
  public int viewX;
  public int viewY;
  /**
   * Set by drawTiles and drawScaledTiles after they write into pixelBuffer.
   */
  public boolean dirty;
  public boolean useLineBuffer = true;
  public Thread gameThread = null;
  /**
   * Target milliseconds per frame from setFrameRate; while it is 0, runLoop sleeps only its 5 ms
   * minimum.
   */
  int frameDelayMs = 0;
  /**
   * When true, the arrow and fire game actions set bits 22 to 26; when false they reuse the bits
   * of keys 4, 6, 2, 8 and 5.
   */
  public boolean directionalMode = false;
  /**
   * Signed byte curve loaded from resource 5 in initEngine; loadGameAssets and resetLevel read
   * eased positions from it.
   */
  public byte[] easingTable;
  /**
   * Bit masks for keyState: bits 0 to 9 for the number keys, 10 and 11 for star and pound, 14 and
   * 15 for the two soft keys, and 22 to 26 for the directional game actions.
   */
  public static final int BIT_0 = 1;
  public static final int BIT_1 = 2;
  public static final int BIT_2 = 4;
  public static final int BIT_3 = 8;
  public static final int BIT_4 = 16;
  public static final int BIT_5 = 32;
  public static final int BIT_6 = 64;
  public static final int BIT_7 = 128;
  public static final int BIT_8 = 256;
  public static final int BIT_9 = 512;
  public static final int BIT_10 = 1024;
  public static final int BIT_11 = 2048;
  public static final int BIT_12 = 4096;
  public static final int BIT_13 = 8192;
  public static final int BIT_14 = 16384;
  public static final int BIT_15 = 32768;
  public static final int BIT_16 = 65536;
  public static final int BIT_17 = 131072;
  public static final int BIT_18 = 262144;
  public static final int BIT_19 = 524288;
  public static final int BIT_20 = 1048576;
  public static final int BIT_21 = 2097152;
  public static final int BIT_22 = 4194304;
  public static final int BIT_23 = 8388608;
  public static final int BIT_24 = 16777216;
  public static final int BIT_25 = 33554432;
  public static final int BIT_26 = 67108864;
  public static final int MODE_TWO = 2;
  /**
   * Key codes of the two soft keys, read from the engine in initEngine and compared first in
   * keyPressed.
   */
  public int[] softKeyCodes = new int[2];
  /**
   * Bit set of pressed keys, built up by keyPressed and reset to 0 by keyReleased.
   */
  public long keyState;
  Thread loadThread = null;
  /**
   * Progress percent for drawLoading: 0 draws no bar, values below 100 draw a partial fill, and
   * 100 redraws the saved background strip over the bar.
   */
  public int loadProgress = 1;
  Image splashImage = null;
  public boolean firstRun = true;
  public int progressColor = 0;
  int progressX = 1;
  /**
   * Computed while the object is built, from the canvas size: the bar sits 6 px above the bottom
   * edge and spans the width less 1 px on each side.
   */
  int progressY = this.getHeight() - 6;
  int progressWidth = this.getWidth() - 2;
  int progressHeight = 5;
  int progressBorderColor = 0;
  boolean pendingStop = false;
  boolean splashShown = false;
  public boolean menuActive = true;
  private boolean hidden;
  Image progressBuffer;
  GameEngine loader;
  Image timerImage;
  Image backgroundImage;
  Image tileImage;
  Image scrollImage;
  Image iconImage;
  Image overlayImage;
  Image[] spriteFrames;
  Image[] bannerImages;
  Font smallFont;
  /**
   * True for each cell whose symbol number is even; resetLevel fills it from cellOrder, and
   * updateGame compares answers with it.
   */
  boolean[] evenCells;
  /**
   * Per round: [0] a mode where 1 swaps the meaning of the keys, [1] the pass threshold as a
   * percent of rowSize, [2] the seconds allowed per cell.
   */
  short[][] roundData;
  /**
   * Per cell: -1 not yet answered, 1 answered correctly, 0 answered wrongly.
   */
  short[] cellState;
  /**
   * Symbol number placed in each cell by shuffleCells; it also indexes spriteFrames.
   */
  short[] cellOrder;
  /**
   * Six eased x positions built in loadGameAssets and reused, rescaled, by several reveal
   * animations.
   */
  short[] scrollSteps;
  /**
   * 96 eased offsets for the intro scroll of phase 12, built in resetLevel when a background image
   * exists.
   */
  short[] scrollOffsets;
  Sprite timerView;
  Sprite symbolView;
  boolean gameActive;
  /**
   * The player's answer for the current cell: true after key 4, false after key 6, before any swap
   * for a mode 1 round.
   */
  boolean answeredEven;
  /**
   * Set by handleKeys and consumed by the next updateGame, which clears it after scoring.
   */
  boolean inputPending;
  /**
   * True while a phase animation runs; the cell countdown and answer scoring run only while it is
   * false.
   */
  boolean transitionPending;
  /**
   * False on the first updateGame of a phase, which sets the start values, and true for the
   * animation steps after that.
   */
  boolean phaseStarted;
  boolean timedMode;
  int sceneX;
  int sceneY;
  short roundCount;
  short cellCount;
  short symbolCount;
  short rowSize;
  short variant;
  short cellWidth;
  short cellHeight;
  short boardLeft;
  short boardTop;
  short hudTop;
  short hudLeft;
  short timerX;
  short scoreX;
  short timerFrameWidth;
  short timerFrameHeight;
  short frameX;
  short frameY;
  short streak;
  /**
   * 0 to 5 select the cell reveal animation, 10 shows the round text, 11 the round result, 12 the
   * intro scroll, 13 and 14 the end banner, and 15 the closing wipe.
   */
  short phase;
  short maxRadius;
  short ringRadius;
  short ringStep;
  /**
   * Animation step within the current phase, reset to 0 when a phase starts.
   */
  short stepIndex;
  short score;
  short cellIndex;
  short roundIndex;
  short blinkTick;
  short resultTextCount;
  int spriteLayer;
  boolean sceneDone;
  /**
   * Cells of the current round not yet shown; starts at rowSize and is reset to it after each
   * round result.
   */
  short cellsLeft;
  short lastTick;
  short secondsLeft;
  /**
   * Time in ms when the current cell or text ends; setting it to 0 makes the next updateGame treat
   * it as already passed.
   */
  long deadline;
  String[] captions;
  String[] roundTextLines;
  Vector wrappedLines;
  final short PHASE_IDLE = 0;
  final short VIBRATE_ON = 1;
  final short PHASE_TWO = 2;
  final short MODE_ONE = 1;
  final short MODE_ZERO = 0;
  final short NO_SOUND = -1;
  final short FRAME_RATE = 100;
  final short FRAME_RATE_MAX = 100;
  final short COLUMNS = 6;
  final short ROWS = 6;
  final short VIBRATE_MS = 96;
  final short STEP_TEN = 10;
  final short STEP_ELEVEN = 11;
  final short STEP_TWELVE = 12;
  final short STEP_THIRTEEN = 13;
  final short STEP_FOURTEEN = 14;
  final short STEP_FIFTEEN = 15;
  final short STEP_FIFTEEN_B = 15;
  Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  /**
   * Stores the engine and sets the viewport to the whole canvas, which also drops buffers of any
   * other size.
   */
  public void attachEngine(GameEngine gameEngine) {
    this.engine = gameEngine;
    this.setViewport(0, 0, this.getWidth(), this.getHeight());
  }

  /**
   * Returns the index of the new layer; each call appends one more layer to the list.
   */
  public int addLayer() {
    this.currentLayer = new Vector();
    this.layers.addElement(this.currentLayer);
    return this.layers.size() - 1;
  }

  /**
   * needsRepaint is set again after each paint.
   */
  public void paint(Graphics graphics) {
    this.drawGame(graphics);
    this.needsRepaint = true;
  }

  public void playSound(int soundId) {
    this.playSound(soundId, false);
  }

  public void playSound(int soundId, boolean loop) {
    this.playSoundCached(soundId, loop, true);
  }

  /**
   * Stops every cached sound first, so at most one of them plays at a time. A cached id replays
   * its Sound; an unknown id has its bytes loaded, its id and type recorded, and a Sound built for
   * type 2 as a tone or type 4 as WAV. play(0) loops and play(1) plays once.
   */
  public void playSoundCached(int soundId, boolean loop, boolean dbgSoundLog) {
    if (!this.engine.soundEnabled) {
      return;
    } else {
      this.stopSounds();
      // indexOf compares with Integer.equals, so a new Integer holding the same value finds the
      // cached entry.
      if (this.soundIds.indexOf(new Integer(soundId)) > -1) {
        try {
          ((Sound)this.sounds.elementAt(this.soundIds.indexOf(new Integer(soundId)))).play(loop ? 0 : 1);
        } catch (Exception e) {
        }
      } else {
        byte[] soundData;
        try {
          // A load error or null data returns before the id is recorded, so the next call for that
          // id tries to load it again.
          soundData = GameEngine.loadBytes(soundId);
          if (soundData == null) {
            return;
          }
        } catch (Exception e) {
          return;
        }

        int soundType = this.engine.getSoundType();
        this.soundIds.addElement(new Integer(soundId));
        this.soundTypes.addElement(new Integer(soundType));
        if (soundType == 2) {
          Sound tempSound = new Sound(soundData, Sound.FORMAT_TONE);

          try {
            this.sounds.addElement(tempSound);
            tempSound.play(loop ? 0 : 1);
          } catch (Exception e) {
          }
        } else if (soundType == 4) {
          Sound tempSound = new Sound(soundData, Sound.FORMAT_WAV);

          try {
            this.sounds.addElement(tempSound);
            tempSound.play(loop ? 0 : 1);
          } catch (Exception e) {
          }
        }
      }
    }
  }

  public void stopSounds() {
    for(int i = 0; i < this.sounds.size(); ++i) {
      ((Sound)this.sounds.elementAt(i)).stop();
    }

  }

  public void addToLayer(int layer, Object item) {
    ((Vector)this.layers.elementAt(layer)).addElement(item);
  }

  /**
   * Empties the layer but leaves it in the list, so the indexes of all layers stay valid.
   */
  public void clearLayer(int layer) {
    Vector items = (Vector)this.layers.elementAt(layer);

    while(items.size() > 0) {
      items.removeElementAt(0);
    }

  }

  /**
   * A change of size drops both buffers so ensureBuffers allocates new ones on the next draw;
   * moving the origin alone keeps them.
   */
  public void setViewport(int x, int y, int width, int height) {
    this.viewX = x;
    this.viewY = y;
    if (width != this.viewWidth || height != this.viewHeight) {
      this.lineBuffer = null;
      this.pixelBuffer = null;
    }

    this.viewWidth = width;
    this.viewHeight = height;
  }

  /**
   * Allocates only while pixelBuffer is null, and creates lineBuffer only together with it when
   * useLineBuffer is set.
   */
  protected void ensureBuffers() {
    if (this.pixelBuffer == null) {
      this.pixelBuffer = new short[this.viewWidth * this.viewHeight];
      if (this.useLineBuffer) {
        this.lineBuffer = new short[this.viewWidth];
      }
    }

  }

  // Copies an indexed image into the pixel buffer; packed images hold two 4-bit pixels per byte
  public void drawTiles(Graphics graphics, byte[] data, boolean packed, int width, int height, short[] palette, int x, int y, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
    int srcRow = 0;
    int srcCol = 0;
    int fullWidth = width;
    int fullHeight = height;
    // Destination and clip rectangle are moved into view coordinates, and the clip edges are then
    // limited to the view.
    int destX = x - this.viewX;
    int destY = y - this.viewY;
    int left = clipLeft - this.viewX;
    int top = clipTop - this.viewY;
    int right = clipRight - this.viewX;
    int bottom = clipBottom - this.viewY;
    if (left < 0) {
      left = 0;
    }

    if (right > this.viewWidth) {
      right = this.viewWidth;
    }

    if (top < 0) {
      top = 0;
    }

    if (bottom > this.viewHeight) {
      bottom = this.viewHeight;
    }

    // Rows above the clip are dropped and srcRow skips them. Example: destY -3, top 0 and height
    // 10 give height 7 and srcRow 3.
    if (destY < top) {
      height += destY - top;
      if (height <= 0) {
        return;
      }

      srcRow = -(destY - top);
      destY = top;
    }

    // A bottom edge inside the image shortens height; an image starting at or below the bottom
    // draws nothing.
    if (destY + height > bottom && (height = bottom - destY) <= 0) {
      return;
    }

    // Columns left of the clip are dropped the same way. Example: destX -2, left 0 and width 8
    // give width 6 and srcCol 2.
    if (destX < left) {
      width += destX - left;
      if (width <= 0) {
        return;
      }

      srcCol = -(destX - left);
      destX = left;
    }

    if (destX + width > right && (width = right - destX) <= 0) {
      return;
    }

    // dest is the buffer index of the first pixel drawn; destSkip moves from the end of one drawn
    // row to the start of the next.
    int dest = destY * this.viewWidth + destX;
    int destSkip = this.viewWidth - width;
    this.ensureBuffers();
    // With a flip, reading starts from the mirrored row or column, so clipped pixels are taken
    // from the far side. Example: fullHeight 16 and srcRow 3 start reading at row 12 and then move
    // upward.
    if (flipY) {
      srcRow = fullHeight - 1 - srcRow;
    }

    if (flipX) {
      srcCol = fullWidth - 1 - srcCol;
    }

    // Each byte holds two pixels with the left one in the high nibble. leading means the first
    // pixel is the lone low nibble of a byte and trailing that the last is a lone high nibble;
    // both are drawn apart from the pair loop.
    if (packed) {
      boolean leading = (srcCol & 1) == 1;
      boolean trailing = (srcCol + width & 1) == 1;
      // Rows are padded to whole bytes, so a 5-pixel row takes 3 bytes.
      int rowBytes = fullWidth + 1 >> 1;
      int pairCount;
      int srcSkip;
      if (!flipX) {
        // pairCount first counts every byte the row touches and sets srcSkip; leading and trailing
        // then take one each. Example: srcCol 1 and width 4 touch 3 bytes, and after both edges 1
        // full pair remains, giving 1 + 2 + 1 = 4 pixels.
        pairCount = (srcCol & 1) + width + 1 >> 1;
        if (!flipY) {
          // srcSkip moves from the byte after the row's last read back to the same column in the
          // next row; with flipY rowBytes is subtracted so rows run upward.
          srcSkip = rowBytes - pairCount;
        } else {
          srcSkip = -rowBytes - pairCount;
        }
      } else {
        // With flipX the source is read from right to left, so the nibble roles swap and the skip
        // steps to the rightmost byte of the next row, or with flipY of the row above.
        pairCount = 1 - (srcCol & 1) + width + 1 >> 1;
        if (!flipY) {
          srcSkip = rowBytes + pairCount;
        } else {
          srcSkip = -rowBytes + pairCount;
        }
        leading = !leading;
        trailing = !trailing;
      }

      int src = srcRow * rowBytes + (srcCol >> 1);
      if (leading) {
        --pairCount;
      }

      if (trailing) {
        --pairCount;
      }

      if (!flipX) {
        for (int row = height; row > 0; --row) {
          if (leading) {
            short color;
            // The low nibble indexes palette entries 0 to 15 while the high nibble is used
            // unshifted, so left pixels use entries at multiples of 16 and the palette needs at
            // least 241 entries. A colour of 0 is transparent and leaves the buffer as it was.
            if ((color = palette[data[src++] & 0xf]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
          }

          for (int pair = pairCount; pair > 0; --pair) {
            byte packedByte = data[src++];
            short color;
            if ((color = palette[packedByte & 0xf0]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
            short color2;
            if ((color2 = palette[packedByte & 0xf]) != 0) {
              this.pixelBuffer[dest] = color2;
            }

            ++dest;
          }

          if (trailing) {
            short color;
            if ((color = palette[data[src++] & 0xf0]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
          }

          dest += destSkip;
          src += srcSkip;
        }
      } else {
        for (int row = height; row > 0; --row) {
          if (leading) {
            short color;
            // Reading runs backward with src--, so the low nibble, the right pixel of its byte,
            // comes first in each pair.
            if ((color = palette[data[src--] & 0xf0]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
          }

          for (int pair = pairCount; pair > 0; --pair) {
            byte packedByte = data[src--];
            short color;
            if ((color = palette[packedByte & 0xf]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
            short color2;
            if ((color2 = palette[packedByte & 0xf0]) != 0) {
              this.pixelBuffer[dest] = color2;
            }

            ++dest;
          }

          if (trailing) {
            short color;
            if ((color = palette[data[src--] & 0xf]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
          }

          dest += destSkip;
          src += srcSkip;
        }
      }
    } else {
      // One byte per pixel, with the same skip rules using fullWidth as the row stride. Example:
      // fullWidth 16 and width 10 with no flip read 10 bytes and then skip 6 to the same column of
      // the next row.
      int srcSkip;
      if (!flipX) {
        if (!flipY) {
          srcSkip = fullWidth - width;
        } else {
          srcSkip = -fullWidth - width;
        }
      } else if (!flipY) {
        srcSkip = fullWidth + width;
      } else {
        srcSkip = -fullWidth + width;
      }

      int src = srcRow * fullWidth + srcCol;
      if (!flipX) {
        for (int row = height; row > 0; --row) {
          for (int col = width; col > 0; --col) {
            short color;
            // Source bytes index the palette directly as signed values, so they must lie in 0 to
            // 127.
            if ((color = palette[data[src++]]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
          }

          dest += destSkip;
          src += srcSkip;
        }
      } else {
        for (int row = height; row > 0; --row) {
          for (int col = width; col > 0; --col) {
            short color;
            if ((color = palette[data[src--]]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
          }

          dest += destSkip;
          src += srcSkip;
        }
      }
    }

    // Marks the buffer as changed once any pixels may have been written.
    this.dirty = true;
  }

  // Same as drawTiles but scales the source to width x height using 16.16 fixed point steps
  public void drawScaledTiles(Graphics graphics, byte[] data, boolean packed, int srcWidth, int srcHeight, short[] palette, int x, int y, int width, int height, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
    int srcY = 0;
    int srcX = 0;
    // A target of zero width or height draws nothing, which also keeps the step divisions below
    // from dividing by zero.
    if (width != 0 && height != 0) {
      // stepY and stepX are source pixels per target pixel in 16.16 fixed point. Example: srcWidth
      // 16 drawn 32 wide gives 32768, half a source pixel per target pixel.
      int stepY = srcHeight * 65536 / height;
      int stepX = srcWidth * 65536 / width;
      int left = clipLeft - this.viewX;
      int top = clipTop - this.viewY;
      int right = clipRight - this.viewX;
      int bottom = clipBottom - this.viewY;
      if (left < 0) {
        left = 0;
      }

      if (right > this.viewWidth) {
        right = this.viewWidth;
      }

      if (top < 0) {
        top = 0;
      }

      if (bottom > this.viewHeight) {
        bottom = this.viewHeight;
      }

      // Clipping skips target rows or columns and advances the 16.16 source position by the
      // skipped count times the step.
      if (y < top) {
        height += y - top;
        if (height <= 0) {
          return;
        }

        srcY += (top - y) * stepY;
        y = top;
      }

      if (y + height > bottom && (height = bottom - y) <= 0) {
        return;
      }

      if (x < left) {
        width += x - left;
        if (width <= 0) {
          return;
        }

        srcX += (left - x) * stepX;
        x = left;
      }

      if (x + width > right && (width = right - x) <= 0) {
        return;
      }

      int dest = y * this.viewWidth + x;
      int destSkip = this.viewWidth - width;
      // Each flip mirrors its own axis, so both together turn the image half round.
      if (flipX) {
        // Mirroring starts at the far end of the last source pixel, (srcWidth-1)<<16 plus 65535,
        // and walks back with a negative step. Example: srcWidth 16 and srcX 0 start in source
        // column 15.
        srcX = (srcWidth - 1 << 16) + 65535 - srcX;
        stepX = -stepX;
      }

      if (flipY) {
        srcY = (srcHeight - 1 << 16) + 65535 - srcY;
        stepY = -stepY;
      }

      this.ensureBuffers();
      if (packed) {
        int rowBytes = srcWidth + 1 >> 1;

        for (int row = height; row > 0; --row) {
          // The source row comes from the integer part of srcY, recomputed on each target row.
          int rowStart = (srcY >> 16) * rowBytes;
          int sx = srcX;

          for (int col = width; col > 0; --col) {
            short color;
            // In packed data source x lies in byte sx>>17 because each byte holds two pixels; bit
            // 16 is the parity of x and picks the high nibble for even x and the low one for odd
            // x.
            if ((sx & 0x10000) == 0) {
              color = palette[data[rowStart + (sx >> 17)] & 0xf0];
            } else {
              color = palette[data[rowStart + (sx >> 17)] & 0xf];
            }

            if (color != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
            sx += stepX;
          }

          srcY += stepY;
          dest += destSkip;
        }
      } else {
        for (int row = height; row > 0; --row) {
          int rowStart = (srcY >> 16) * srcWidth;
          int sx = srcX;

          for (int col = width; col > 0; --col) {
            short color;
            if ((color = palette[data[rowStart + (sx >> 16)]]) != 0) {
              this.pixelBuffer[dest] = color;
            }

            ++dest;
            sx += stepX;
          }

          srcY += stepY;
          dest += destSkip;
        }
      }

      this.dirty = true;
    }
  }

  /**
   * Starts the vibrator for duration ms when the engine allows it; any exception from the device
   * call is ignored.
   */
  public void vibrate(long duration) {
    try {
      if (this.engine.vibrationEnabled) {
        DeviceControl.startVibra(50, duration);
      }
    } catch (Exception e) {
    }

  }

  public void setFocus(boolean focused) {
  }

  /**
   * Reads the soft key codes from engine ints 5000 and 5001. They are stored as unsigned 16-bit
   * values, so anything above 32767 is turned negative; for example 65530 becomes -6.
   */
  public void initEngine(GameEngine gameEngine) {
    this.attachEngine(gameEngine);
    this.easingTable = GameEngine.loadBytes(5);

    for(int i = 0; i < 2; ++i) {
      this.softKeyCodes[i] = gameEngine.getInt(5000 + i);
      if (this.softKeyCodes[i] > 32767) {
        this.softKeyCodes[i] -= 65536;
      }
    }

  }

  /**
   * Integer milliseconds per frame, so 15 fps gives 66 ms; fps must not be 0.
   */
  public void setFrameRate(int fps) {
    this.frameDelayMs = 1000 / fps;
  }

  /**
   * Loops until gameThread is cleared or replaced, which is how stopThread ends it. Each pass
   * measures the time since the last frame, updates, repaints, waits for the paint, then sleeps
   * the rest of frameDelayMs but never less than 5 ms. Example: frameDelayMs 66 and a 40 ms frame
   * sleep 26 ms.
   */
  public void runLoop() {
    long previousTime = System.currentTimeMillis();
    long minSleepMs = 5L;

    while(Thread.currentThread() == this.gameThread && this.gameThread != null) {
      long frameStart = System.currentTimeMillis();
      int deltaTime = (int)(frameStart - previousTime);
      previousTime = frameStart;
      this.updateGame(deltaTime);
      this.repaint();
      this.serviceRepaints();

      try {
        Thread.sleep(Math.max(minSleepMs, this.frameDelayMs - (System.currentTimeMillis() - frameStart)));
      } catch (Exception e) {
        System.out.println((new StringBuffer("ERRIR: ")).append(e).toString());
      }
    }

  }

  /**
   * Sets one bit per key and leaves bits already set, so keys held together combine. Soft keys are
   * compared first; other codes go through getGameAction, and if that throws, gameAction stays 0
   * and no bit is set. Without directionalMode the arrows and fire reuse the bits of keys 4, 6, 2,
   * 8 and 5, so the game sees them as those number keys.
   */
  public void keyPressed(int keyCode) {
    int gameAction = 0;
    if (keyCode == this.softKeyCodes[0]) {
      this.keyState |= BIT_14;
    } else if (keyCode == this.softKeyCodes[1]) {
      this.keyState |= BIT_15;
    } else if (keyCode == KEY_NUM0) {
      this.keyState |= BIT_0;
    } else if (keyCode == KEY_NUM1) {
      this.keyState |= BIT_1;
    } else if (keyCode == KEY_NUM2) {
      this.keyState |= BIT_2;
    } else if (keyCode == KEY_NUM3) {
      this.keyState |= BIT_3;
    } else if (keyCode == KEY_NUM4) {
      this.keyState |= BIT_4;
    } else if (keyCode == KEY_NUM5) {
      this.keyState |= BIT_5;
    } else if (keyCode == KEY_NUM6) {
      this.keyState |= BIT_6;
    } else if (keyCode == KEY_NUM7) {
      this.keyState |= BIT_7;
    } else if (keyCode == KEY_NUM8) {
      this.keyState |= BIT_8;
    } else if (keyCode == KEY_NUM9) {
      this.keyState |= BIT_9;
    } else if (keyCode == KEY_POUND) {
      this.keyState |= BIT_11;
    } else if (keyCode == KEY_STAR) {
      this.keyState |= BIT_10;
    } else {
      try {
        gameAction = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (gameAction == LEFT) {
        if (this.directionalMode) {
          this.keyState |= BIT_22;
        } else {
          this.keyState |= BIT_4;
        }
      } else if (gameAction == RIGHT) {
        if (this.directionalMode) {
          this.keyState |= BIT_23;
        } else {
          this.keyState |= BIT_6;
        }
      } else if (gameAction == UP) {
        if (this.directionalMode) {
          this.keyState |= BIT_24;
        } else {
          this.keyState |= BIT_2;
        }
      } else if (gameAction == DOWN) {
        if (this.directionalMode) {
          this.keyState |= BIT_25;
        } else {
          this.keyState |= BIT_8;
        }
      } else if (gameAction == FIRE) {
        if (this.directionalMode) {
          this.keyState |= BIT_26;
        } else {
          this.keyState |= BIT_5;
        }
      }
    }

    // handleKeys is called only when at least one bit is set.
    if (this.keyState != 0L) {
      this.handleKeys(this.keyState);
    }

  }

  /**
   * The whole mask is cleared first, so handleKeyUp always receives 0 and any other key still held
   * no longer counts as pressed.
   */
  public final void keyReleased(int keyCode) {
    this.keyState = 0L;
    int gameAction = 0;

    try {
      gameAction = this.getGameAction(keyCode);
    } catch (Exception e) {
    }

    if (gameAction == LEFT) {
      if (this.directionalMode) {
        this.keyState &= ~BIT_22;
      } else {
        this.keyState &= ~BIT_4;
      }
    } else if (gameAction == RIGHT) {
      if (this.directionalMode) {
        this.keyState &= ~BIT_23;
      } else {
        this.keyState &= ~BIT_6;
      }
    } else if (gameAction == UP) {
      if (this.directionalMode) {
        this.keyState &= ~BIT_24;
      } else {
        this.keyState &= ~BIT_2;
      }
    } else if (gameAction == DOWN) {
      if (this.directionalMode) {
        this.keyState &= ~BIT_25;
      } else {
        this.keyState &= ~BIT_8;
      }
    } else if (gameAction == FIRE) {
      if (this.directionalMode) {
        this.keyState &= ~BIT_26;
      } else {
        this.keyState &= ~BIT_5;
      }
    }

    if (keyCode == KEY_NUM0) {
      this.keyState &= ~BIT_0;
    } else if (keyCode == KEY_NUM1) {
      this.keyState &= ~BIT_1;
    } else if (keyCode == KEY_NUM2) {
      this.keyState &= ~BIT_2;
    } else if (keyCode == KEY_NUM3) {
      this.keyState &= ~BIT_3;
    } else if (keyCode == KEY_NUM4) {
      this.keyState &= ~BIT_4;
    } else if (keyCode == KEY_NUM5) {
      this.keyState &= ~BIT_5;
    } else if (keyCode == KEY_NUM6) {
      this.keyState &= ~BIT_6;
    } else if (keyCode == KEY_NUM7) {
      this.keyState &= ~BIT_7;
    } else if (keyCode == KEY_NUM8) {
      this.keyState &= ~BIT_8;
    } else if (keyCode == KEY_NUM9) {
      this.keyState &= ~BIT_9;
    } else if (keyCode == KEY_POUND) {
      this.keyState &= ~BIT_11;
    } else if (keyCode == KEY_STAR) {
      this.keyState &= ~BIT_10;
    } else if (keyCode == this.softKeyCodes[0]) {
      this.keyState &= ~BIT_14;
    } else if (keyCode == this.softKeyCodes[1]) {
      this.keyState &= ~BIT_15;
    }

    this.handleKeyUp(this.keyState);
  }

  public void bindEngine(GameEngine gameEngine) {
    this.initEngine(gameEngine);
  }

  /**
   * On the left soft key: once loading has finished, shown by loadProgress 0, it asks the engine
   * for state 1, and in either case it clears keyState.
   */
  public void onLeftKey(long keyState) {
    if ((keyState & BIT_14) > 0L) {
      if (this.loadProgress == 0) {
        this.engine.changeState(1);
      }

      this.keyState = 0L;
    }

  }

  /**
   * Does not read the key mask; when the engine's subState is 7 it acts like the left soft key and
   * also sets menuActive.
   */
  public void onScreenKeys(long keyState) {
    int subState = this.engine.subState;
    if (subState == 7) {
      this.menuActive = true;
      if (this.loadProgress == 0) {
        this.engine.changeState(1);
      }

      this.keyState = 0L;
    }

  }

  /**
   * The first call starts the loading thread, and each later call starts a new game thread.
   * gameThread is assigned before start, so runLoop's identity check already holds when the new
   * thread begins.
   */
  public void startThread() {
    if (this.firstRun) {
      this.firstRun = false;
      this.loadThread = new Thread(this);
      this.loadThread.start();
    } else {
      this.loadThread = null;
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }

  }

  /**
   * Clearing the references makes runLoop end at its next check; the thread is not interrupted, so
   * the frame in progress still completes.
   */
  public void stopThread() {
    this.gameThread = null;
    this.loadThread = null;
  }

  /**
   * Only in engine state 2, the state in which drawGame draws play, is the loop stopped and hidden
   * set for showNotify.
   */
  public void hideNotify() {
    if (this.engine.state == 2) {
      this.hidden = true;
      this.stopGame();
    }

  }

  /**
   * Starts the loop again when the screen is shown after hideNotify stopped it.
   */
  public void showNotify() {
    if (this.hidden) {
      this.hidden = false;
      this.startGame();
    }

  }

  /**
   * The game thread frees the splash image and progress strip before looping, since only
   * drawLoading draws them.
   */
  public void run() {
    Thread current = Thread.currentThread();
    if (current == this.loadThread) {
      this.loadSplash();
    } else if (current == this.gameThread) {
      this.splashImage = null;
      this.progressBuffer = null;
      System.gc();
      this.runLoop();
    }

  }

  /**
   * Shows image 0 for 2 s once per canvas, then loads image 2 and copies the part under the
   * progress bar into progressBuffer, so drawLoading can cover the bar with it at 100. Assets load
   * only while the engine's assetsLoaded flag is false, and the flag is set afterward.
   */
  public void loadSplash() {
    try {
      if (!this.splashShown) {
        this.splashImage = this.engine.loadImage(0);
        if (this.splashImage != null) {
          this.repaint();
          Thread.sleep(2000L);
        }

        this.splashShown = true;
      }
    } catch (Exception e) {
    }

    this.splashImage = this.engine.loadImage(2);
    this.progressBuffer = Image.createImage(this.progressWidth, this.progressHeight);
    this.progressBuffer.getGraphics().drawImage(this.splashImage, -this.progressX, -this.progressY, Graphics.TOP | Graphics.LEFT);
    this.repaint();
    if (!this.engine.assetsLoaded) {
      this.loadGameAssets();
      this.engine.assetsLoaded = true;
    }

  }

  /**
   * Repaints at once and pauses 10 ms, so each progress value is seen while loading runs on this
   * same thread.
   */
  public void setLoadProgress(int progress) {
    this.loadProgress = progress;
    this.repaint();
    this.serviceRepaints();

    try {
      Thread.sleep(10L);
    } catch (Exception e) {
    }

  }

  /**
   * Draws only in engine state 7. The splash is drawn once over black and then dropped. Example
   * fill: progress 50 on a 126 px bar gives 49 * 126 / 100 = 61 px.
   */
  public void drawLoading(Graphics graphics) {
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    if (this.engine.state == 7) {
      if (this.splashImage != null) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.drawImage(this.splashImage, (this.getWidth() - this.splashImage.getWidth()) / 2, (this.getHeight() - this.splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        this.splashImage = null;
      }

      if (this.loadProgress == 100) {
        if (this.progressBuffer != null) {
          graphics.drawImage(this.progressBuffer, this.progressX, this.progressY, Graphics.LEFT | Graphics.TOP);
        }
      } else if (this.loadProgress > 0) {
        graphics.setColor(this.progressColor);
        int fillWidth = (this.loadProgress - 1) * this.progressWidth / 100;
        graphics.fillRect(this.progressX, this.progressY, fillWidth, this.progressHeight);
        graphics.setColor(this.progressBorderColor);
        graphics.drawRect(this.progressX, this.progressY, this.progressWidth - 1, this.progressHeight - 1);
      }
    }

  }

  public void updateVibration(long duration) {
    if (this.engine.vibrationEnabled) {
      this.vibrate(duration);
    }

  }

  public void playSoundIfEnabled(int soundId) {
    if (this.engine.soundEnabled) {
      this.playSound(soundId);
    }

  }

  /**
   * bindEngine reads the soft keys and the easing table; loader refers to the same engine and is
   * used by the game code.
   */
  public GameCanvas(GameEngine gameEngine) {
    this.bindEngine(gameEngine);
    this.progressColor = 16724787;
    this.loader = gameEngine;
  }

  /**
   * Reads the board geometry, counts and flags from engine ints 20 to 38 and captions from strings
   * numbered from 201, then builds the eased tables, loads the symbol images for variant -1 and
   * reports progress up to 100 and back to 0.
   */
  public void loadGameAssets() {
    System.gc();
    this.gameActive = false;
    this.cellWidth = (short)this.loader.getInt(20);
    this.cellHeight = (short)this.loader.getInt(21);
    this.captions = new String[this.loader.getInt(22)];
    this.frameX = (short)this.loader.getInt(23);
    this.frameY = (short)this.loader.getInt(24);
    this.boardLeft = (short)this.loader.getInt(25);
    this.boardTop = (short)this.loader.getInt(26);
    this.timerX = (short)this.loader.getInt(27);
    this.hudTop = (short)this.loader.getInt(28);
    this.hudLeft = (short)this.loader.getInt(29);
    this.scoreX = (short)this.loader.getInt(30);
    this.timerFrameWidth = (short)this.loader.getInt(31);
    this.timerFrameHeight = (short)this.loader.getInt(32);
    this.variant = (short)this.loader.getInt(33);
    this.cellCount = (short)this.loader.getInt(34);
    this.symbolCount = (short)this.loader.getInt(35);
    this.roundCount = (short)this.loader.getInt(36);
    this.resultTextCount = (short)this.loader.getInt(37);
    if (this.loader.getInt(38) == 1) {
      this.timedMode = true;
    } else {
      this.timedMode = false;
    }

    // Number of cells per round. For example 36 cells and 6 rounds gives 6. roundCount must not
    // be 0.
    this.rowSize = (short)(this.cellCount / this.roundCount);

    short index;
    for(index = 0; index < this.captions.length; ++index) {
      this.captions[index] = this.loader.getString(201 + index);
    }

    this.scrollSteps = new short[6];

    for(index = 0; index < 6; ++index) {
      // Six eased horizontal positions built from easingTable entries 10 to 60. 130048 is 127<<10,
      // so an entry of 127 maps to half the screen width: on a 128 px screen, (127<<10)/2032 = 64.
      this.scrollSteps[index] = (short)((this.easingTable[(index + 1) * 10] << 10) / (130048 / (this.getWidth() >> 1)));
    }

    // maxRadius is half the cell diagonal plus 1, so the phase 1 disc first covers the whole cell.
    // Example: a 40 x 30 cell gives isqrt(400 + 225) = 25, so maxRadius 26 and ringStep 26 / 7 =
    // 3.
    this.maxRadius = (short)(isqrt((this.cellWidth >> 1) * (this.cellWidth >> 1) + (this.cellHeight >> 1) * (this.cellHeight >> 1)) + 1);
    this.ringStep = (short)(this.maxRadius / 7);
    // Sized by cellCount but indexed by symbol number, so only the first symbolCount entries are
    // used.
    this.spriteFrames = new Image[this.cellCount];
    this.cellState = new short[this.cellCount];

    for(index = 0; index < this.symbolCount; ++index) {
      // Only variant -1 preloads all symbols here; with other variants updateGame loads each
      // symbol when its cell comes up.
      if (this.variant == -1) {
        this.spriteFrames[index] = this.loader.loadImage(32 + index);
      }

      // 24320 is 95<<8, so progress runs from 1 up to about 96 across the symbols. Example: 12
      // symbols at index 6 give 24320 / 12 = 2026, 6 * 2026 >> 8 = 47, plus 1 = 48.
      this.setLoadProgress((index * (24320 / this.symbolCount) >> 8) + 1);
    }

    this.bannerImages = new Image[2];
    if (this.variant == -1) {
      this.bannerImages[0] = this.loader.loadImage(16);
      this.bannerImages[1] = this.loader.loadImage(17);
      this.setLoadProgress(97);
      this.loadImages();
    }

    this.setLoadProgress(99);
    this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    this.spriteLayer = this.addLayer();
    this.setFrameRate(15);
    // 100 draws the saved strip over the bar and 0 then hides it; onLeftKey reacts only once
    // progress is back at 0.
    this.setLoadProgress(100);
    this.setLoadProgress(0);
  }

  /**
   * Prepares a new game: reshuffles the cells, rebuilds the answer table and the intro scroll,
   * resets score and counters, and places the timer and symbol sprites. It ends in phase 12 with a
   * transition pending, so the first updateGame runs the intro, and roundIndex -1 makes the
   * following round switch go to round 0.
   */
  public void resetLevel() {
    this.stopSounds();
    // Variant -1 keeps its preloaded images; other variants reload the timer, icon and overlay
    // images and start with an empty spriteFrames.
    if (this.variant == -1) {
      System.gc();
    } else {
      this.releaseImages();
      this.loadImages();
    }

    this.clearCellStates();
    this.shuffleCells();
    this.evenCells = new boolean[this.cellCount];

    for(short cell = 0; cell < this.cellCount; ++cell) {
      // A cell whose symbol is even expects key 4 (answeredEven true), and an odd one expects key
      // 6. The check in updateGame uses this table.
      if (this.cellOrder[cell] % 2 > 0) {
        this.evenCells[cell] = false;
      } else {
        this.evenCells[cell] = true;
      }
    }

    if (this.backgroundImage != null) {
      int introSteps = 12;
      this.scrollOffsets = new short[96];
      // amplitude is in 10-bit fixed point, scaled so an easing distance of 127 from the centre
      // value 128 equals the background height less the screen height plus 140.
      int amplitude = (this.backgroundImage.getHeight() - this.getHeight() + 140 << 10) / 127;

      for(short step = 0; step < 96; ++step) {
        if (step < introSteps) {
          this.scrollOffsets[step] = 0;
        } else {
          // The first 12 steps stay at 0. Steps 12 to 95 read easingTable at offset 63 plus up to
          // 126, for example step 95 gives index 189, so the table must hold at least 190 bytes.
          this.scrollOffsets[step] = (short)(Math.abs(this.easingTable[((step - introSteps + 1) * (130048 / (96 - introSteps)) >> 10) + 63] - 128) * amplitude >> 10);
        }
      }
    }

    this.phaseStarted = false;
    this.inputPending = false;
    this.sceneDone = false;
    this.cellsLeft = this.rowSize;
    this.streak = 0;
    this.score = 0;
    this.cellIndex = 0;
    this.roundIndex = -1;
    this.secondsLeft = 0;
    this.deadline = 0L;
    this.stepIndex = 0;
    this.blinkTick = 0;
    this.spriteLayer = this.addLayer();
    this.loadRoundData();
    // A symbol that was not preloaded is loaded now, because the Sprite takes its frame size from
    // an image.
    if (this.spriteFrames[0] != null) {
      this.symbolView = new Sprite(this.spriteFrames[0], this.cellWidth, this.cellHeight);
    } else {
      this.spriteFrames[0] = this.loader.loadImage(32);
      this.symbolView = new Sprite(this.spriteFrames[0], this.cellWidth, this.cellHeight);
    }

    this.timerView = new Sprite(this.timerImage, this.timerFrameWidth, this.timerFrameHeight);
    // The timer sits just above the symbol frame, 1 px further left and 2 px above its top edge.
    this.timerView.setPosition(this.frameX - 1, this.frameY - 2 - this.timerView.getHeight());
    this.symbolView.setPosition(this.frameX, this.frameY);
    this.timerView.setVisible(false);
    this.symbolView.setVisible(false);
    this.addToLayer(this.spriteLayer, this.timerView);
    this.addToLayer(this.spriteLayer, this.symbolView);
    this.phase = 12;
    this.transitionPending = true;
    this.gameActive = true;
  }

  public void startGame() {
    this.startThread();
  }

  public void stopGame() {
    this.stopThread();
  }

  private void loadImages() {
    this.timerImage = this.loader.loadImage(13);
    this.iconImage = this.loader.loadImage(18);
    this.overlayImage = this.loader.loadImage(19);
  }

  private void releaseImages() {
    this.clearLayer(this.spriteLayer);
    this.timerView = null;
    this.symbolView = null;
    this.spriteFrames = null;
    this.timerImage = null;
    this.backgroundImage = null;
    this.scrollImage = null;
    this.iconImage = null;
    this.overlayImage = null;
    System.gc();
    this.spriteFrames = new Image[this.symbolCount];
  }

  private void clearCellStates() {
    for(short cell = 0; cell < this.cellCount; ++cell) {
      this.cellState[cell] = -1;
    }

  }

  // Places every symbol randomly on the board, then separates equal symbols within a row
  private void shuffleCells() {
    this.cellOrder = new short[this.cellCount];
    boolean[] usedCells = new boolean[this.cellCount];
    // Each symbol is placed groupCount times by drawing random cells and retrying a taken one, so
    // each placement loops until it finds a free cell. Example: 36 cells and 12 symbols give 3
    // copies of each.
    short groupCount = (short)(this.cellCount / this.symbolCount);

    for(short group = 0; group < groupCount; ++group) {
      for(short symbol = 0; symbol < this.symbolCount; ++symbol) {
        short cell = (short)GameEngine.random(this.cellCount);
        if (!usedCells[cell]) {
          this.cellOrder[cell] = symbol;
          usedCells[cell] = true;
        } else {
          --symbol;
        }
      }
    }

    // When cellCount is not a multiple of symbolCount, the leftover cells get consecutive symbols
    // starting from a random one lowered to an even number. Example: 38 cells and 12 symbols leave
    // 2 cells, which get s and s + 1 with s drawn by random(10).
    if (this.symbolCount < this.cellCount && this.cellCount % this.symbolCount != 0) {
      short firstSymbol = (short)GameEngine.random(this.symbolCount - this.cellCount % this.symbolCount);
      if (firstSymbol % 2 != 0) {
        --firstSymbol;
      }

      for(short symbol = 0; symbol < this.cellCount % this.symbolCount; ++symbol) {
        short cell = (short)GameEngine.random(this.cellCount);
        if (!usedCells[cell]) {
          this.cellOrder[cell] = (short)(symbol + firstSymbol);
          usedCells[cell] = true;
        } else {
          --symbol;
        }
      }
    }

    // For each cell, any other cell in its row holding the same symbol makes it swap with the cell
    // one row below, and the last row swaps with the first, spreading repeats across rows.
    if (this.symbolCount >= this.rowSize) {
      for(short cell = 0; cell < this.cellCount; ++cell) {
        for(short column = 0; column < this.rowSize; ++column) {
          short other = (short)(cell / this.rowSize * this.rowSize + column);
          if (this.cellOrder[cell] == this.cellOrder[other] && cell != other) {
            short swap = this.cellOrder[cell];
            if (cell >= this.cellCount - this.rowSize) {
              this.cellOrder[cell] = this.cellOrder[cell + this.rowSize - this.cellCount];
              this.cellOrder[cell + this.rowSize - this.cellCount] = swap;
            } else {
              this.cellOrder[cell] = this.cellOrder[cell + this.rowSize];
              this.cellOrder[cell + this.rowSize] = swap;
            }
          }
        }
      }
    }

  }

  /**
   * Reads three ints per round from engine ids 40 + 10 * round, for example 60, 61 and 62 for
   * round 2. A mode value of 2 is replaced by random(2), so such rounds can differ from game to
   * game.
   */
  private void loadRoundData() {
    this.roundData = new short[this.roundCount][3];
    for(short type = 0; type < this.roundCount; ++type) {
      for(short field = 0; field < 3; ++field) {
        short value = (short)this.loader.getInt(40 + type * 10 + field);
        if (field == 0 && value == 2) {
          this.roundData[type][field] = (short)GameEngine.random(2);
        } else {
          this.roundData[type][field] = value;
        }
      }
    }

  }

  /**
   * Builds four banner lines: the round number, the hits needed, the seconds per cell and, only in
   * mode 1, caption 6. Example: rowSize 6 and a 50 percent threshold give "3 / 6". The looping
   * sound 23 plays only in timed mode from the second round on.
   */
  private void showRoundText(int roundIndex) {
    this.roundTextLines = new String[4];
    this.roundTextLines[0] = (new StringBuffer(String.valueOf(this.captions[0])))
            .append(" ")
            .append(roundIndex + 1)
            .toString();
    this.roundTextLines[1] = (new StringBuffer(String.valueOf(this.captions[1])))
            .append(" ")
            .append(this.rowSize * this.roundData[roundIndex][1] / 100)
            .append(" / ")
            .append(this.rowSize)
            .append(" ")
            .append(this.captions[2])
            .toString();
    this.roundTextLines[2] = (new StringBuffer(String.valueOf(this.captions[3])))
            .append(" ")
            .append(this.roundData[roundIndex][2])
            .append(" ")
            .append(this.captions[4])
            .toString();
    if (this.roundData[roundIndex][0] == 1) {
      this.roundTextLines[3] = this.captions[6];
    } else {
      this.roundTextLines[3] = "";
    }

    if (this.timedMode && this.roundIndex > 0) {
      this.playSound(23, true);
    }

  }

  // Picks the round result text and word-wraps it into wrappedLines
  private void wrapCaption(short round) {
    // Result text ids start at 300. The last one (300+resultTextCount-1) is for a full row, the
    // upper half for a pass, 300 for no hits, and 301 onward for other failures.
    short hits = this.countHits(round);
    // resultTextCount must be at least 4, otherwise the bound passed to random is 0 or negative.
    int textVariant = GameEngine.random((this.resultTextCount >> 1) - 1);
    String text;
    // Example with resultTextCount 8: a full row shows text 307, a pass 304 plus the variant, no
    // hits 300, and other failures 301 plus the variant.
    if (hits == this.rowSize) {
      text = this.loader.getString(300 + (this.resultTextCount - 1));
    } else if (this.isRoundPassed(round, hits)) {
      text = this.loader.getString(300 + (this.resultTextCount >> 1) + textVariant);
    } else if (hits == 0) {
      this.updateVibration(750L);
      this.playSound(22, false);
      text = this.loader.getString(300);
    } else {
      this.updateVibration(750L);
      this.playSound(22, false);
      text = this.loader.getString(301 + textVariant);
    }

    int position = 0;
    // Lines must fit between margins of frameX on both sides.
    short maxWidth = (short)(this.getWidth() - (this.frameX << 1));
    this.wrappedLines = new Vector();

    int lineLength;
    for (; position < text.length(); position += lineLength) {
      String rest = text.substring(position);
      String line;
      int newline;
      // Each pass takes one line from the rest of the text: up to a newline if that part fits,
      // otherwise as many whole words as fit, otherwise as many characters as fit. Adding one to
      // lineLength skips the newline itself.
      if ((newline = rest.indexOf('\n')) != -1 && this.smallFont.stringWidth(rest.substring(0, newline)) < maxWidth) {
        lineLength = newline;
        line = rest.substring(0, lineLength);
        ++lineLength;
      } else {
        int space;
        if ((space = rest.indexOf(' ')) != -1 && this.smallFont.stringWidth(rest.substring(0, space)) < maxWidth) {
          // Grows the line a word at a time; lineLength keeps the last end that fitted while space
          // looks one word ahead.
          do {
            lineLength = space;
            int nextSpace;
            if (space < rest.length() && (nextSpace = rest.substring(space).indexOf(' ')) != -1) {
              space += nextSpace + 1;
            } else {
              space = rest.length();
            }
          } while (lineLength < rest.length() && this.smallFont.stringWidth(rest.substring(0, space)) < maxWidth);
        } else {
          // A first word wider than the line is cut at the last character that still fits.
          lineLength = 0;
          do {
            ++lineLength;
          } while (lineLength < rest.length() && this.smallFont.stringWidth(rest.substring(0, lineLength)) < maxWidth);

          if (this.smallFont.stringWidth(rest.substring(0, lineLength)) >= maxWidth) {
            --lineLength;
          }
        }

        line = rest.substring(0, lineLength);
      }

      this.wrappedLines.addElement(line);
    }

    String header = (new StringBuffer(String.valueOf(hits)))
            .append(" / ")
            .append(this.rowSize)
            .append(" ")
            .append(this.captions[2])
            .toString();
    // The hit count header is inserted first, above the wrapped text.
    this.wrappedLines.insertElementAt(header, 0);
  }

  /**
   * Counts correct answers in the row's cells from row * rowSize to (row + 1) * rowSize - 1; the
   * loop walks them from the last one back.
   */
  private short countHits(short row) {
    short hits = 0;

    for(short column = 0; column < this.rowSize; ++column) {
      if (this.cellState[(row + 1) * this.rowSize - (column + 1)] == 1) {
        ++hits;
      }
    }

    return hits;
  }

  /**
   * Equals the score of a game where every answer is correct and given in the first second: 200
   * per cell plus seconds * 10 for each cell of each round. Example: 36 cells in 6 rounds of 5 s
   * give 7200 + 1800 = 9000.
   */
  private int computeMaxScore() {
    int total = this.cellCount * 100 + this.cellCount * 100;

    for(short type = 0; type < this.roundCount; ++type) {
      total += this.roundData[type][2] * 10 * this.rowSize;
    }

    return total;
  }

  /**
   * The threshold is an integer percent of rowSize, rounded down: rowSize 6 needs 3 hits at 50
   * percent and 4 at 70 percent.
   */
  private boolean isRoundPassed(int round, int hits) {
    return hits >= this.rowSize * this.roundData[round][1] / 100;
  }

  /**
   * Dividing by 1001 rather than 1000 makes a fresh 5 s deadline show 4, so updateGame's
   * secondsLeft + 1 equals the round's seconds only during the first second.
   */
  private void setTimer(short seconds) {
    this.deadline = System.currentTimeMillis() + seconds * 1000;
    this.secondsLeft = (short)Math.abs((this.deadline - System.currentTimeMillis()) / 1001L);
  }

  /**
   * Ends a reveal animation by starting the cell's countdown from the round's seconds and showing
   * the timer; clearing transitionPending lets updateGame check answers and the deadline again.
   */
  private void finishPhase() {
    this.phaseStarted = false;
    this.setTimer(this.roundData[this.roundIndex][2]);
    this.timerView.setValue(this.secondsLeft);
    this.timerView.setVisible(true);
    this.transitionPending = false;
  }

  // Integer square root, bit by bit
  private static final int isqrt(long n) {
    long root = 0L;
    long bit = 32768L;
    long shift = 15L;

    do {
      long trial;
      // Tests each result bit from 2^15 down; trial is (2 * root + bit) * bit, the growth of root
      // squared when that bit is set. Example: 625 yields 25.
      if (n >= (trial = (root << 1) + bit << (int)shift--)) {
        root += bit;
        n -= trial;
      }
    } while ((bit >>= 1) > 0L);

    return (int)root;
  }

  /**
   * Runs once per frame. Outside a transition it refreshes the countdown, scores a pending answer
   * and, once the deadline passes, picks what comes next: another cell, the round result in phase
   * 11, the end of the game, or the next round's text in phase 10. During a transition it advances
   * the current phase one step. sceneDone, set at the end of phases 10 and 11, holds everything
   * until handleKeys clears it.
   */
  public void updateGame(long elapsed) {
    if (!this.sceneDone) {
      if (!this.transitionPending) {
        this.secondsLeft = (short)Math.abs((this.deadline - System.currentTimeMillis()) / 1001L);
        this.timerView.setValue(this.secondsLeft);
        // An answer counts only once per cell, while its state is still -1.
        if (this.inputPending && this.cellState[this.cellIndex] == -1) {
          // In mode 1 rounds the keys swap meaning, so key 4 answers odd.
          if (this.roundData[this.roundIndex][0] == 1) {
            this.answeredEven = !this.answeredEven;
          }

          if (this.answeredEven == this.evenCells[this.cellIndex]) {
            this.cellState[this.cellIndex] = 1;
            // A correct answer scores 100 plus 10 per second left counted from 1, and 100 more
            // within the first second. Example with 5 s: an immediate answer gives 100 + 50 + 100
            // = 250.
            this.score += 100;
            this.score += (this.secondsLeft + 1) * 10;
            if (this.secondsLeft + 1 == this.roundData[this.roundIndex][2]) {
              this.score += 100;
            }
          } else {
            // A wrong answer loses 100 only within the first second; later it scores nothing.
            if (this.secondsLeft + 1 == this.roundData[this.roundIndex][2]) {
              this.score -= 100;
            }

            this.cellState[this.cellIndex] = 0;
          }

          this.inputPending = false;
          // Zeroing the deadline ends the cell at once, so the check below moves on in this same
          // frame.
          this.deadline = 0L;
        }

        if (System.currentTimeMillis() > this.deadline) {
          this.timerView.setVisible(false);
          this.symbolView.setVisible(false);
          // Phase 11 or 12 means a result text or the intro just ended; any other phase means a
          // cell just ended.
          if (this.phase != 11 && this.phase != 12) {
            if (this.cellsLeft == 0) {
              this.cellsLeft = this.rowSize;
              this.wrapCaption(this.roundIndex);
              this.phase = 11;
            } else {
              // Round r shows the cells r * rowSize to r * rowSize + rowSize - 1, in order.
              this.cellIndex = (short)(this.roundIndex * this.rowSize + this.rowSize - this.cellsLeft);
              --this.cellsLeft;
              // A symbol not in memory is loaded on demand; spriteFrames is replaced first to free
              // earlier images, so only this symbol stays loaded.
              if (this.spriteFrames[this.cellOrder[this.cellIndex]] == null) {
                this.symbolView.image = null;
                this.spriteFrames = new Image[this.cellCount];
                System.gc();
                this.spriteFrames[this.cellOrder[this.cellIndex]] = this.loader.loadImage(32 + this.cellOrder[this.cellIndex]);
              }

              // random(6) picks the reveal animation, matching the cases 0 to 5 below.
              this.phase = (short)GameEngine.random(6);
              this.symbolView.setVisible(true);
            }
          } else {
            // After a round result a failed round ends the game. After the last cell, a fully
            // correct board goes to banner phase 14 for the maximum score or 13 otherwise, and any
            // wrong cell ends the game.
            if (this.phase != 12) {
              if (!this.isRoundPassed(this.roundIndex, this.countHits(this.roundIndex))) {
                this.gameActive = false;
                this.loader.endGame();
                return;
              }

              if (this.cellIndex + 1 == this.cellCount) {
                this.gameActive = false;
                this.stopSounds();
                System.gc();
                int solved = 0;

                for (short cell = 0; cell < this.cellState.length; ++cell) {
                  if (this.cellState[cell] == 1) {
                    ++solved;
                  }
                }

                if (solved != this.cellState.length) {
                  this.loader.endGame();
                  return;
                }

                if (this.score == this.computeMaxScore()) {
                  this.phase = 14;
                } else {
                  this.phase = 13;
                }
              }
            }

            // With rounds left, the next round starts with its text; after the last round the
            // banner phase chosen above runs instead.
            if (this.roundIndex + 1 < this.roundCount) {
              ++this.roundIndex;
              // streak becomes 2 on entering a mode 1 round and 0 on entering a mode 0 round.
              if (this.roundData[this.roundIndex][0] == 1 && this.streak == 0) {
                this.streak += 2;
              } else if (this.roundData[this.roundIndex][0] == 0 && this.streak != 0) {
                this.streak = 0;
              }

              this.showRoundText(this.roundIndex);
              this.phase = 10;
            }
          }

          // Each deadline expiry starts a transition for the phase just chosen.
          this.transitionPending = true;
        }
      }

      // Each phase sets its start values on the frame where phaseStarted is false, then advances
      // stepIndex once per frame; phases 0 to 5 take 6 steps and then call finishPhase.
      if (this.transitionPending) {
        switch (this.phase) {
          case 0:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                // Two copies of the symbol move outward from the centre along the eased positions;
                // drawGame draws one at sceneX and the other mirrored at width - sceneX.
                this.sceneX = this.scrollSteps[this.stepIndex];
                ++this.stepIndex;
                break;
              }

              this.finishPhase();
              break;
            }

            this.stepIndex = 0;
            this.sceneX = 0;
            this.sceneY = this.frameY;
            this.phaseStarted = true;
            break;
          case 1:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                ++this.stepIndex;
                // The grey disc shrinks by ringStep each step, from maxRadius to maxRadius - 6 *
                // ringStep.
                this.ringRadius = (short)(this.maxRadius - this.stepIndex * this.ringStep);
                break;
              }

              this.finishPhase();
              break;
            }

            this.stepIndex = 0;
            this.sceneX = this.getWidth() >> 1;
            this.sceneY = this.frameY + (this.cellHeight >> 1);
            this.ringRadius = (short)(this.maxRadius - this.stepIndex * this.ringStep);
            this.phaseStarted = true;
            break;
          case 2:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                // The eased positions are rescaled from half-screen units to the cell height in
                // 10-bit fixed point, so the symbol rises by up to one cell height.
                this.sceneY = ((this.cellHeight << 10) / (this.getWidth() >> 1) * this.scrollSteps[this.stepIndex] >> 10) + this.frameY;
                ++this.stepIndex;
                break;
              }

              this.finishPhase();
              break;
            }

            this.stepIndex = 0;
            this.sceneX = this.frameX;
            this.sceneY = this.frameY;
            this.phaseStarted = true;
            break;
          case 3:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                this.sceneY = -((this.cellHeight << 10) / (this.getWidth() >> 1) * this.scrollSteps[this.stepIndex] >> 10) + this.cellHeight * 2 + this.frameY;
                ++this.stepIndex;
                break;
              }

              this.finishPhase();
              break;
            }

            this.stepIndex = 0;
            this.sceneX = this.frameX;
            this.sceneY = this.frameY;
            this.phaseStarted = true;
            break;
          case 4:
          case 5:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                ++this.stepIndex;
                break;
              }

              this.finishPhase();
              break;
            }

            this.stepIndex = 0;
            this.sceneX = this.frameX;
            this.sceneY = this.frameY;
            this.phaseStarted = true;
            break;
          case 10:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                // The round text slides across at twice the reveal distances; after 6 steps
                // sceneDone holds the text until a key is pressed.
                this.sceneX = this.scrollSteps[this.stepIndex] << 1;
                ++this.stepIndex;
                break;
              }

              this.phaseStarted = false;
              this.sceneDone = true;
              this.deadline = 0L;
              break;
            }

            this.stepIndex = 0;
            this.sceneX = 0;
            this.sceneY = this.frameY + (this.frameY << 1);
            this.phaseStarted = true;
            break;
          case 11:
            if (this.phaseStarted) {
              if (this.stepIndex < 6) {
                // The result text drops in at half the eased distances and is then held by
                // sceneDone like the round text.
                this.sceneY = this.scrollSteps[this.stepIndex] >> 1;
                ++this.stepIndex;
                break;
              }

              this.phaseStarted = false;
              this.sceneDone = true;
              this.deadline = 0L;
              break;
            }

            this.stepIndex = 0;
            this.sceneX = this.getWidth() >> 1;
            this.sceneY = -this.frameY;
            this.phaseStarted = true;
            break;
          case 12:
            if (this.phaseStarted) {
              if (this.stepIndex < 96) {
                // The intro scrolls over 96 frames; sceneY is kept doubled and drawGame halves it.
                this.sceneY = (this.backgroundImage.getHeight() - this.getHeight() + 140 << 1) - this.scrollOffsets[this.stepIndex];
                ++this.stepIndex;
                break;
              }

              this.phaseStarted = false;
              this.transitionPending = false;
              this.deadline = 0L;
              break;
            }

            if (this.backgroundImage != null) {
              this.stepIndex = 0;
              this.sceneX = 0;
              this.sceneY = this.backgroundImage.getHeight() - this.getHeight() + 140 << 1;
              this.phaseStarted = true;
              break;
            }

            // Without a background image the intro ends at once.
            this.phaseStarted = false;
            this.transitionPending = false;
            this.deadline = 0L;
            break;
          case 13:
          case 14:
            if (this.phaseStarted) {
              if (this.stepIndex < 96) {
                // The banner starts with its bottom edge at the screen bottom and moves down over
                // 96 frames until its top reaches the top of the screen.
                this.sceneY = -(this.scrollImage.getHeight() - this.getHeight()) + (this.stepIndex * ((this.scrollImage.getHeight() - this.getHeight() << 10) / 96) >> 10);
                ++this.stepIndex;
                break;
              }

              this.phase = 15;
              this.phaseStarted = false;
              break;
            }

            this.stepIndex = 0;
            // Other variants free the game images before the banner is loaded.
            if (this.variant != -1) {
              this.releaseImages();
            }

            if (this.phase == 13) {
              if (this.bannerImages[0] != null) {
                this.scrollImage = this.bannerImages[0];
              } else {
                this.scrollImage = this.loader.loadImage(16);
              }
            } else if (this.bannerImages[1] != null) {
              this.scrollImage = this.bannerImages[1];
            } else if (this.variant != -1) {
              this.scrollImage = this.loader.loadImage(16);
            } else {
              this.scrollImage = this.loader.loadImage(17);
            }

            this.sceneX = 0;
            this.sceneY = -(this.scrollImage.getHeight() - this.getHeight());
            this.phaseStarted = true;
            break;
          case 15:
            if (this.phaseStarted) {
              // Phase 15 closes white bars from both sides, 1 px per frame, until they meet in the
              // middle, then ends the game.
              if (this.stepIndex < this.getWidth() >> 1) {
                this.sceneX = this.stepIndex + 1;
                ++this.stepIndex;
                break;
              }

              this.loader.endGame();
              return;
            }

            this.stepIndex = 0;
            this.sceneX = 0;
            this.sceneY = 0;
            this.phaseStarted = true;
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Draws the loading screen unless the engine is in state 2. During play it draws the current
   * phase from the fields updateGame set, or between transitions the current symbol with the timer
   * and help lines.
   */
  public void drawGame(Graphics graphics) {
    if (this.engine.state != 2) {
      this.drawLoading(graphics);
      return;
    }

    System.gc();
    graphics.setFont(this.defaultFont);
    graphics.setClip(0, 0, this.getWidth(), this.getHeight());
    if (this.transitionPending) {
      switch (this.phase) {
        case 0:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          // Each copy is clipped to half a cell width and then to the frame, so both halves show
          // only inside the cell.
          graphics.setClip(this.sceneX - (this.cellWidth >> 1), this.sceneY, this.cellWidth >> 1, this.cellHeight);
          graphics.clipRect(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          if (this.spriteFrames[this.cellOrder[this.cellIndex]] != null) {
            graphics.drawImage(this.spriteFrames[this.cellOrder[this.cellIndex]], this.sceneX, this.sceneY, Graphics.TOP | Graphics.HCENTER);
          }

          graphics.setClip(-this.sceneX + this.getWidth(), this.sceneY, this.cellWidth >> 1, this.cellHeight);
          graphics.clipRect(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          if (this.spriteFrames[this.cellOrder[this.cellIndex]] != null) {
            graphics.drawImage(this.spriteFrames[this.cellOrder[this.cellIndex]], -this.sceneX + this.getWidth(), this.sceneY, Graphics.TOP | Graphics.HCENTER);
          }
          break;
        case 1:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          graphics.setClip(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          graphics.setColor(102, 102, 102);
          // A 360-degree fillArc draws a full disc centred on (sceneX, sceneY).
          graphics.fillArc(this.sceneX - this.ringRadius, this.sceneY - this.ringRadius, this.ringRadius << 1, this.ringRadius << 1, 0, 360);
          break;
        case 2:
        case 3:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          graphics.setClip(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          if (this.spriteFrames[this.cellOrder[this.cellIndex]] != null) {
            graphics.drawImage(this.spriteFrames[this.cellOrder[this.cellIndex]], this.sceneX, this.sceneY, Graphics.BOTTOM | Graphics.LEFT);
          }
          break;
        case 4:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          graphics.setClip(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          if (this.spriteFrames[this.cellOrder[this.cellIndex]] != null) {
            graphics.drawImage(this.spriteFrames[this.cellOrder[this.cellIndex]], this.sceneX, this.sceneY, Graphics.TOP | Graphics.LEFT);
          }

          graphics.setColor(102, 102, 102);

          for (int stripe = 0; stripe < this.cellHeight / 6 + 1; ++stripe) {
            // Stripes every 6 px lose one pixel of height per step, uncovering the symbol until
            // they are 0 high at step 6.
            graphics.fillRect(this.sceneX, this.sceneY + stripe * 6, this.cellWidth, 6 - this.stepIndex);
          }
          break;
        case 5:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          graphics.setClip(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          if (this.spriteFrames[this.cellOrder[this.cellIndex]] != null) {
            graphics.drawImage(this.spriteFrames[this.cellOrder[this.cellIndex]], this.sceneX, this.sceneY, Graphics.TOP | Graphics.LEFT);
          }

          graphics.setColor(102, 102, 102);

          for (int stripe = 0; stripe < this.cellWidth / 6 + 1; ++stripe) {
            graphics.fillRect(this.sceneX + stripe * 6, this.sceneY, 6 - this.stepIndex, this.cellHeight);
          }
          break;
        case 10:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          graphics.setClip(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          graphics.setColor(255, 255, 53);
          graphics.setFont(this.smallFont);
          graphics.drawString(this.roundTextLines[0], -this.sceneX + this.getWidth() + (this.getWidth() >> 1), this.sceneY, Graphics.TOP | Graphics.HCENTER);
          graphics.setColor(255, 255, 255);
          graphics.drawString(this.roundTextLines[1], this.sceneX - (this.getWidth() >> 1), this.sceneY + (this.frameY << 1) + 3, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString(this.roundTextLines[2], -this.sceneX + this.getWidth() + (this.getWidth() >> 1), this.sceneY + this.frameY * 4 + 6, Graphics.TOP | Graphics.HCENTER);
          ++this.blinkTick;
          if (this.blinkTick % 8 < 6) {
            graphics.setColor(255, 80, 80);
            graphics.drawString(this.roundTextLines[3], this.sceneX - (this.cellWidth >> 1), this.sceneY + this.frameY * 6 + 9, Graphics.TOP | Graphics.HCENTER);
          }

          graphics.setClip(0, 0, this.getWidth(), this.getHeight());
          if (this.roundIndex == 0 && this.blinkTick % 12 < 8) {
            graphics.setColor(0, 0, 0);
          }
          break;
        case 11:
          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          graphics.setClip(this.frameX, this.frameY, this.cellWidth, this.cellHeight);
          graphics.setColor(255, 255, 255);

          for (short line = 0; line < this.wrappedLines.size(); ++line) {
            // Result lines sit 2 * frameY + 3 px apart and are anchored at their bottom edges.
            graphics.drawString((String)this.wrappedLines.elementAt(line), this.sceneX, this.sceneY + (this.frameY << 1) * line + line * 3, Graphics.BOTTOM | Graphics.HCENTER);
          }
          break;
        case 12:
          graphics.setColor(255, 255, 255);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          if (this.backgroundImage != null) {
            // sceneY is stored doubled, so halving it here gives the pixel offset.
            graphics.drawImage(this.backgroundImage, this.sceneX, (this.sceneY >> 1) + this.getHeight() - 140, Graphics.BOTTOM | Graphics.LEFT);
          }

          graphics.setColor(0);
          graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
          break;
        case 13:
        case 14:
          graphics.drawImage(this.scrollImage, this.sceneX, this.sceneY, Graphics.TOP | Graphics.LEFT);
          break;
        case 15:
          graphics.setColor(255, 255, 255);
          graphics.fillRect(0, 0, this.sceneX, this.getHeight());
          graphics.fillRect(-this.sceneX + this.getWidth(), 0, this.sceneX, this.getHeight());
          break;
        default:
          break;
      }
    } else if (!this.sceneDone) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      if (this.spriteFrames[this.cellOrder[this.cellIndex]] != null) {
        graphics.drawImage(this.spriteFrames[this.cellOrder[this.cellIndex]], this.frameX, this.frameY, Graphics.TOP | Graphics.LEFT);
      }

      this.timerView.paint(graphics);
      this.drawHelpText(graphics);
    }
  }

  public int getScore() {
    return this.score;
  }

  /**
   * Captions 11 and 12 are drawn centred at the fixed heights of 90 and 110 px.
   */
  private void drawHelpText(Graphics graphics) {
    graphics.setColor(255, 255, 255);
    graphics.drawString(this.captions[11], this.getWidth() / 2, 90, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(this.captions[12], this.getWidth() / 2, 110, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Records an answer for updateGame: key 4 means even and key 6 odd, only while a cell is
   * showing. Any key press also releases a finished text held by sceneDone, ending its transition
   * so that updateGame goes on.
   */
  public void handleKeys(long keyState) {
    this.onLeftKey(keyState);

    if (this.gameActive) {
      // Phases 10 to 12 show a text or the intro, and no cell is up.
      if ((keyState & BIT_4) > 0L && !this.sceneDone && !this.transitionPending && this.phase < 10) {
        this.answeredEven = true;
        this.inputPending = true;
      }

      if ((keyState & BIT_6) > 0L && !this.sceneDone && !this.transitionPending && this.phase < 10) {
        this.answeredEven = false;
        this.inputPending = true;
      }

      if (this.sceneDone) {
        this.transitionPending = false;
      }

      this.sceneDone = false;
    }
  }

  /**
   * The left soft key and subState handling go through onScreenKeys.
   */
  public void handleKeyUp(long keyState) {
    this.onScreenKeys(keyState);

    if (this.gameActive) {
    }
  }
}
