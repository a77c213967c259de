package javax.a.b;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * An image.
 */
public class i {
  final BufferedImage image;

  i(BufferedImage image) {
    this.image = image;
  }

  /**
   * Loads an image resource; throws IOException when it is missing.
   */
  public static i a(String resource) throws IOException {
    InputStream in = i.class.getResourceAsStream(resource);
    if (in == null) {
      throw new IOException("No image " + resource);
    }
    try {
      return new i(ImageIO.read(in));
    } finally {
      in.close();
    }
  }

  public int c() {
    return image.getWidth();
  }

  public int b() {
    return image.getHeight();
  }
}
