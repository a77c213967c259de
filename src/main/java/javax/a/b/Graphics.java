package javax.a.b;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Graphics over a Java 2D surface. Anchors as MIDP: 0 is top-left; HCENTER 1, VCENTER 2, LEFT 4,
 * RIGHT 8, TOP 16, BOTTOM 32.
 */
public class Graphics {
  private final Graphics2D g;

  Graphics(Graphics2D g) {
    this.g = g;
  }

  public void setColor(int rgb) {
    g.setColor(new Color(rgb));
  }

  public void fillRect(int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  public void drawRect(int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  public void setClip(int x, int y, int w, int h) {
    g.setClip(x, y, w, h);
  }

  public void drawImage(Image img, int x, int y, int anchor) {
    g.drawImage(img.image, x - anchorX(img.getWidth(), anchor), y - anchorY(img.getHeight(), anchor), null);
  }

  /**
   * Draws the source area (sx, sy, sw, sh) of the image into the area (dx, dy, dw, dh).
   */
  public void drawScaled(Image img, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh) {
    g.drawImage(img.image, dx, dy, dx + dw, dy + dh, sx, sy, sx + sw, sy + sh, null);
  }

  /**
   * Draws text with its top at y.
   */
  public void drawString(String s, Font font, int x, int y, int anchor) {
    g.setFont(font);
    int width = g.getFontMetrics().stringWidth(s);
    g.drawString(s, x - anchorX(width, anchor), y + g.getFontMetrics().getAscent());
  }

  private static int anchorX(int width, int anchor) {
    return (anchor & 1) != 0 ? width / 2 : (anchor & 8) != 0 ? width : 0;
  }

  private static int anchorY(int height, int anchor) {
    return (anchor & 2) != 0 ? height / 2 : (anchor & 32) != 0 ? height : 0;
  }
}
