import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames side by side, drawn one frame at a time where it stands.
 */
public class Sprite {

  public Image image;
  int frameWidth;
  int frameHeight;
  int x;
  int y;
  int frame;
  boolean visible = true;

  public Sprite(Image sheet, int frameWidth, int frameHeight) {
    this.image = sheet;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getHeight() {
    return this.frameHeight;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /**
   * Chooses the frame shown: value n shows frame n. A value past the sheet shows nothing.
   */
  public void setValue(int value) {
    this.frame = value;
  }

  /**
   * Draws the frame clipped to its own size, then puts the clip back as it was.
   */
  public void paint(Graphics graphics) {
    if (this.visible) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // clipRect intersects the current clip, so a frame never draws outside the clip it was
      // given.
      graphics.clipRect(this.x, this.y, this.frameWidth, this.frameHeight);
      // The sheet is shifted left by whole frames: frame 2 of 16-pixel frames draws the sheet at x
      // - 32, so only that frame lies under the clip.
      graphics.drawImage(this.image, this.x - this.frame * this.frameWidth, this.y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

  }
}
