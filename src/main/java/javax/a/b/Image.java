/*
 * Wraps a Java 2D BufferedImage so Graphics in the same package can draw it. createImage reads a
 * classpath resource through ImageIO and closes the stream even when reading fails.
 */
package javax.a.b;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image.
 */
public class Image {
  final BufferedImage image;

  Image(BufferedImage image) {
    this.image = image;
  }

  /**
   * Loads an image resource; throws IOException when it is missing.
   */
  public static Image createImage(String resource) throws IOException {
    // Paths starting with a slash, as the game passes them, resolve from the classpath root.
    InputStream in = Image.class.getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("No image " + resource);
    }
    try {
      return new Image(ImageIO.read(in));
    } finally {
      in.close();
    }
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }
}
