/*
 * Checks that TransformOps.createOp and ClipVolumeControl.createOrientationOp, given the same
 * orientation code and a 3 by 2 size, both give ops that move pixels where target says. The first
 * test fills the image with distinct colours and compares bounds and every moved pixel for codes 0
 * to 8 with translation on. The second test turns translation off and checks which codes keep the
 * bounds at non-negative coordinates.
 */
package javax.media.transform;

import static java.awt.image.BufferedImage.TYPE_INT_RGB;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import javax.a.c.audio.ClipVolumeControl;
import org.junit.jupiter.api.Test;

class TransformOpsTest {
  private static final int W = 3, H = 2;

  /**
   * Both factories get identical arguments, so every assertion below holds each of them to one
   * expectation.
   */
  private static AffineTransformOp[] ops(int code, boolean translate) {
    return new AffineTransformOp[] {TransformOps.createOp(code, W, H, translate),
        ClipVolumeControl.createOrientationOp(code, W, H, translate)};
  }

  // where source pixel (x, y) lands
  private static int[] target(int code, int x, int y) {
    // Codes 1 to 3 flip vertically, horizontally or both, and codes 4 to 7 swap x and y so the
    // target lies in an H-wide, W-high image; for example, code 6 sends (0, 0) to (0, 2).
    switch (code) {
      case 1: return new int[] {x, H - 1 - y};
      case 2: return new int[] {W - 1 - x, y};
      case 3: return new int[] {W - 1 - x, H - 1 - y};
      case 4: return new int[] {y, x};
      case 5: return new int[] {H - 1 - y, x};
      case 6: return new int[] {y, W - 1 - x};
      case 7: return new int[] {H - 1 - y, W - 1 - x};
      default: return new int[] {x, y};
    }
  }

  @Test
  void codesTurnTheImageIntoPlace() {
    BufferedImage src = new BufferedImage(W, H, TYPE_INT_RGB);
    for (int x = 0; x < W; x++) {
      for (int y = 0; y < H; y++) {
        // Red grows with x and blue with y, so every pixel differs and a misplaced one fails; for
        // example, (2, 1) gets 0xC00080.
        src.setRGB(x, y, 0x400000 * (x + 1) + 0x40 * (y + 1));
      }
    }
    // Code 8 is expected to act like 0: target's default case leaves pixels in place, and 8 is
    // outside the swapping range 4 to 7.
    for (int code = 0; code <= 8; code++) {
      boolean swap = code >= 4 && code <= 7;
      int w = swap ? H : W, h = swap ? W : H;
      for (AffineTransformOp op : ops(code, true)) {
        // With translation the result must start exactly at the origin, with width and height
        // swapped for codes 4 to 7.
        assertEquals(new Rectangle(0, 0, w, h), op.getBounds2D(src).getBounds(), "code " + code);
        BufferedImage dst = op.filter(src, new BufferedImage(w, h, TYPE_INT_RGB));
        for (int x = 0; x < W; x++) {
          for (int y = 0; y < H; y++) {
            int[] t = target(code, x, y);
            assertEquals(src.getRGB(x, y), dst.getRGB(t[0], t[1]), "code " + code);
          }
        }
      }
    }
  }

  @Test
  void withoutTranslationTheImageLeavesTheOrigin() {
    BufferedImage src = new BufferedImage(W, H, TYPE_INT_RGB);
    for (int code = 0; code <= 7; code++) {
      // Only identity (0) and the plain x-y swap (4) keep every corner at or above zero; every
      // other code mirrors across an axis into negative coordinates.
      boolean stays = code == 0 || code == 4;
      for (AffineTransformOp op : ops(code, false)) {
        Rectangle r = op.getBounds2D(src).getBounds();
        assertEquals(stays, r.x >= 0 && r.y >= 0, "code " + code + ": " + r);
      }
    }
    for (AffineTransformOp op : ops(3, false)) {
      // Untranslated, code 3 is a pure half turn about the origin, so (1, 1) lands on (-1, -1).
      Point2D p = op.getTransform().transform(new Point2D.Double(1, 1), null);
      assertEquals(new Point2D.Double(-1, -1), p);
    }
  }
}
