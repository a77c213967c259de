package javax.a.b;

import com.ses.j2em.PlatformServices;

import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * The display: the canvas size (240 x 320 unless the properties j2em.width and j2em.height set
 * it) and the platform's window that shows a canvas.
 */
public class f {
  public static int k() {
    return Integer.getInteger("j2em.width", 240);
  }

  public static int j() {
    return Integer.getInteger("j2em.height", 320);
  }

  /**
   * Opens a window showing the canvas' last frame and passing its keys on. Returns null where
   * there is no screen.
   */
  public static Frame show(final a_2 canvas, String title) {
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    Canvas view = new Canvas() {
      public void paint(Graphics g) {
        g.drawImage(canvas.frame, 0, 0, null);
      }

      public void update(Graphics g) {
        paint(g);
      }
    };
    view.setSize(k(), j());
    view.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        int code = a_2.keyCode(e);
        if (code != 0) {
          canvas.c(code);
        }
      }

      public void keyReleased(KeyEvent e) {
        int code = a_2.keyCode(e);
        if (code != 0) {
          canvas.d(code);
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
