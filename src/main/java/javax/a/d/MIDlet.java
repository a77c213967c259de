package javax.a.d;

import com.ses.j2em.PlatformServices;

/**
 * The MIDlet base.
 */
public abstract class MIDlet {
  /**
   * Ends the application: the platform's resources are released and the process ends.
   */
  public static void notifyDestroyed() {
    PlatformServices.getInstance().releaseResources();
    System.exit(0);
  }
}
