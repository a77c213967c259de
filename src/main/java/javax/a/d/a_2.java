package javax.a.d;

import com.ses.j2em.PlatformServices;

/**
 * The MIDlet base.
 */
public abstract class a_2 {
  /**
   * Ends the application: the platform's resources are released and the process ends.
   */
  public static void d() {
    PlatformServices.getInstance().releaseResources();
    System.exit(0);
  }
}
