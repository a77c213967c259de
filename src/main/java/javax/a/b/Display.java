package javax.a.b;

import com.ses.j2em.PlatformServices;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The display: the canvas size (240 x 320 unless the properties j2em.width and j2em.height set
 * it) and the platform's window that shows a canvas.
 */
public class Display {
  public static int getWidth() {
    return Integer.getInteger("j2em.width", 240);
  }

  public static int getHeight() {
    return Integer.getInteger("j2em.height", 320);
  }

  /**
   * Opens a window showing the canvas' last frame and passing its keys on. Returns null where
   * there is no screen.
   */
  public static Frame show(final Canvas canvas, String title) {
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    java.awt.Canvas view = new java.awt.Canvas() {
      public void paint(java.awt.Graphics g) {
        g.drawImage(canvas.frame, 0, 0, null);
      }

      public void update(java.awt.Graphics g) {
        paint(g);
      }
    };
    view.setSize(getWidth(), getHeight());
    view.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        int code = Canvas.keyCode(e);
        if (code != 0) {
          canvas.keyPressed(code);
        }
      }

      public void keyReleased(KeyEvent e) {
        int code = Canvas.keyCode(e);
        if (code != 0) {
          canvas.keyReleased(code);
        }
      }
    });
    canvas.view = view;
    Frame frame = new Frame(title);
    frame.add(view);
    frame.setResizable(false);
    frame.pack();
    frame.setVisible(true);
    view.requestFocus();
    PlatformServices.getInstance().setWindow(frame);
    return frame;
  }
}
