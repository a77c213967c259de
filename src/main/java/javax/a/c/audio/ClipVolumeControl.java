package javax.a.c.audio;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;

import javax.media.player.Control;
import javax.media.player.WavPlayer;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

/**
 * Implementation of the {@link Control} interface for Clip media.
 * <p/>
 * This class is stateful.
 *
 * @see Control
 */
public class ClipVolumeControl implements Control {
  private WavPlayer audioSource;
  private Clip clip;
  private FloatControl gainControl;
  private BooleanControl muteControl;

  /**
   * Creates a volume control for the clip of the given player.
   */
  public ClipVolumeControl(WavPlayer audioSource) {
    this.audioSource = audioSource;
    this.clip = audioSource.getClip();
    // MASTER_GAIN is in decibels. getControl throws IllegalArgumentException when the clip lacks
    // the control type.
    this.gainControl = (FloatControl) this.clip.getControl(FloatControl.Type.MASTER_GAIN);
    this.muteControl = (BooleanControl) this.clip.getControl(BooleanControl.Type.MUTE);
  }

  /**
   * Mutes the clip.
   */
  @Override
  public final void reset() {
    // Reset only switches mute on and leaves the gain value as it was.
    muteControl.setValue(true);
  }

  /**
   * Returns whether the volume is currently muted.
   *
   * @return Mute state, <code>true</code> if muted, <code>false</code> if not.
   */
  @Override
  public final boolean isMuted() {
    return muteControl.getValue();
  }

  /**
   * Sets the volume to a specific level (as a percentage)
   *
   * @param percent Volume level, a value between 0 and 100.
   * @return the requested level.
   */
  @Override
  public final int setLevel(int percent) {
    // (dB) gain = 20 * log10(percent / 100)
    double ratio = percent / 100.0;
    // For example, 50 percent gives about -6.02 dB and 100 gives 0 dB. setValue accepts only
    // values between the control's minimum and maximum, so 0 (negative infinity) is the minimum.
    float dB = (float) (Math.log(ratio) / Math.log(10.0) * 20.0);
    gainControl.setValue(Math.max(gainControl.getMinimum(), dB));
    // The event is posted after the gain is set, so listeners calling getLevel see the new value.
    audioSource.postEvent("volumeChanged", null);
    return percent;
  }

  /**
   * Gets the current volume level (as a percentage)
   *
   * @return Volume level, a value between 0 and 100.
   */
  @Override
  public final int getLevel() {
    float dB = gainControl.getValue();
    // percent = 100 * 10^(dB / 20), the inverse of setLevel
    return (int) Math.round(Math.pow(10.0, dB / 20.0) * 100);
  }

  /**
   * This leaves every field null, so volume methods on such an instance throw
   * NullPointerException.
   */
  public ClipVolumeControl() {
  }

  /**
   * Orientation Operation Code (no operation, no orientation)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_NONE = 0;
  /**
   * Orientation Operation Code (flip vertically)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_ONE = 1;
  /**
   * Orientation Operation Code (flip horizontally)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_TWO = 2;
  /**
   * Orientation Operation Code (180 degree counterclockwise rotation)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_THREE = 3;
  /**
   * Orientation Operation Code (90 degree clockwise rotation, vertical flip)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_FOUR = 4;
  /**
   * Orientation Operation Code (90 degree clockwise rotation)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_FIVE = 5;
  /**
   * Orientation Operation Code (90 degree counterclockwise rotation)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_SIX = 6;
  /**
   * Orientation Operation Code (90 degree counterclockwise rotation, vertical flip)
   *
   * @see #createOrientationOp(int, int, int, boolean)
   */
  private static int ORIENTATION_SEVEN = 7;

  /**
   * Builds an AffineTransform describing the transformation of
   * an image.
   *
   * @param operation  operation code as used by {@link #createOrientationOp(int,int,int,boolean)}
   * @param width      width of the image associated with the orientation transformation operation
   * @param height     height of the image associated with the orientation transformation operation
   * @param translated boolean describing whether translation is performed
   * @return AffineTransform describing the transformation of the image
   */
  private static AffineTransform buildOrientationTransform(int operation, int width, int height, boolean translated) {
    AffineTransform txform = new AffineTransform();
    // Codes outside 1 to 7, including 0, return the identity. Cases match literal codes, not the
    // constants.
    switch (operation) {
      default:
        break;
      case 2:
        if (translated) {
          // Translate is concatenated before scale, so the flip applies first and x maps to width
          // - x. For example, 10 maps to 90 when width is 100.
          txform.translate(width, 0);
        }
        txform.scale(-1.0, 1.0);
        break;
      case 1:
        if (translated) {
          txform.translate(0, height);
        }
        // With the scale and translate, (x, y) maps to (x, height - y).
        txform.rotate(Math.toRadians(180));
        txform.scale(-1.0, 1.0);
        break;
      case 4:
        // (x, y) maps to (y, x), which is already non-negative, so no translation is needed.
        txform.rotate(Math.toRadians(270));
        txform.scale(-1.0, 1.0);
        break;
      case 7:
        if (translated) {
          // The output is height wide and width tall, hence the swapped arguments. (x, y) maps to
          // (height - y, width - x).
          txform.translate(height, width);
        }
        txform.rotate(Math.toRadians(90));
        txform.scale(-1.0, 1.0);
        break;
      case 3:
        if (translated) {
          // (x, y) maps to (width - x, height - y).
          txform.translate(width, height);
        }
        txform.rotate(Math.toRadians(-180));
        break;
      case 5:
        if (translated) {
          // (x, y) maps to (height - y, x).
          txform.translate(height, 0);
        }
        txform.rotate(Math.toRadians(90));
        break;
      case 6:
        if (translated) {
          // (x, y) maps to (y, width - x).
          txform.translate(0, width);
        }
        txform.rotate(Math.toRadians(270));
        break;
    }
    return txform;
  }

  /**
   * Builds an {@link AffineTransformOp} describing the transformation
   * needed to correctly rotate or flip an image, in order to display
   * it in a particular orientation.
   *
   * @param operation operation code
   * @param width     width of the image associated with the
   *                  orientation operation
   * @param height    height of the image associated with the
   *                  orientation operation
   * @param translate whether the result is moved back to non-negative coordinates
   * @return an {@link AffineTransformOp}
   */
  public static AffineTransformOp createOrientationOp(int operation, int width, int height, boolean translate) {
    // Nearest neighbour copies pixels without blending.
    AffineTransform atx = buildOrientationTransform(operation, width, height, translate);
    return new AffineTransformOp(atx, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
  }
}
