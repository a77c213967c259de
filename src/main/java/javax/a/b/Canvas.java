package javax.a.b;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

/**
 * The canvas: paint draws a frame when serviceRepaints() runs after a repaint request; the window
 * only shows the last frame. Keys come in as MIDP key codes through keyPressed and keyReleased.
 */
public abstract class Canvas {
  public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;
  public static final int GAME_A = 9, GAME_B = 10, GAME_C = 11, GAME_D = 12;

  final BufferedImage frame = new BufferedImage(Display.getWidth(), Display.getHeight(), BufferedImage.TYPE_INT_RGB);
  Component view;
  private boolean repaintPending;

  public abstract void paint(Graphics graphics);

  public void keyPressed(int keyCode) {
  }

  public void keyReleased(int keyCode) {
  }

  public final void repaint() {
    repaintPending = true;
  }

  public final void serviceRepaints() {
    if (!repaintPending) {
      return;
    }
    repaintPending = false;
    Graphics2D g = frame.createGraphics();
    try {
      paint(new Graphics(g));
    } finally {
      g.dispose();
    }
    if (view != null) {
      view.repaint();
    }
  }

  /**
   * The game action of a key code.
   */
  public final int getGameAction(int keyCode) {
    switch (keyCode) {
      case -1: case '2': return UP;
      case -2: case '8': return DOWN;
      case -3: case '4': return LEFT;
      case -4: case '6': return RIGHT;
      case -5: case '5': return FIRE;
      case '1': return GAME_A;
      case '3': return GAME_B;
      case '7': return GAME_C;
      case '9': return GAME_D;
      default: return 0;
    }
  }

  /**
   * The MIDP key code of a key: arrows -1 up, -2 down, -3 left, -4 right; Enter and Space -5; F1
   * -6 (left soft key); F2 and Escape -7 (right soft key); digits their character codes.
   */
  static int keyCode(KeyEvent e) {
    switch (e.getKeyCode()) {
      case KeyEvent.VK_UP: return -1;
      case KeyEvent.VK_DOWN: return -2;
      case KeyEvent.VK_LEFT: return -3;
      case KeyEvent.VK_RIGHT: return -4;
      case KeyEvent.VK_ENTER: case KeyEvent.VK_SPACE: return -5;
      case KeyEvent.VK_F1: return -6;
      case KeyEvent.VK_F2: case KeyEvent.VK_ESCAPE: return -7;
      default:
        char c = e.getKeyChar();
        return c >= '0' && c <= '9' ? c : 0;
    }
  }
}
