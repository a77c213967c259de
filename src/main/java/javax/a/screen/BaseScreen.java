/*
 * Abstract base for screens that keeps a public ScreenAttributes state and three hooks for
 * subclasses to implement. runFrame calls only onInit, and dispose calls onUpdate and then sets
 * state to null. Static helpers reach PlatformServices for properties and for releasing resources.
 */
package javax.a.screen;

import com.ses.j2em.PlatformServices;

import javax.device.common.ScreenException;
import javax.device.ui.ScreenAttributes;

public abstract class BaseScreen {
  public ScreenAttributes state = new ScreenAttributes();

  private static String lookupString(String key) {
    return PlatformServices.getInstance().getProperty(key);
  }

  public static void releaseResources() {
    PlatformServices.getInstance().releaseResources();
  }

  protected abstract void onInit();

  protected abstract void onDraw();

  protected abstract void onUpdate();

  private static boolean throwNotImplemented() throws ScreenException {
    throw new ScreenException("Not implemented");
  }

  private static int defaultPriority() {
    return 1;
  }

  public final void runFrame() {
    onInit();
  }

  /**
   * The flag is not read.
   */
  public final void dispose(boolean b) {
    onUpdate();
    this.state = null;
  }
}
