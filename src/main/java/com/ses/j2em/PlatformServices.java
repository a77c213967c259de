package com.ses.j2em;

import java.awt.Window;
import java.io.File;

/**
 * The platform's services: record store files, application properties, the window it opened and
 * tracing.
 */
public final class PlatformServices {
  private static PlatformServices instance;
  private Window window;

  private PlatformServices() {
  }

  public static synchronized PlatformServices getInstance() {
    if (instance == null) {
      instance = new PlatformServices();
    }
    return instance;
  }

  /**
   * Record stores live in the folder named by the property j2em.store.dir, by default .j2em in the
   * user's home.
   */
  public File getRecordStoreFile(String name) {
    String dir = System.getProperty("j2em.store.dir", System.getProperty("user.home") + File.separator + ".j2em");
    return new File(dir, name + ".rms");
  }

  /**
   * Application properties are given to the Java process with -D.
   */
  public String getProperty(String key) {
    return System.getProperty(key);
  }

  public void setWindow(Window window) {
    this.window = window;
  }

  public void releaseResources() {
    if (window != null) {
      window.dispose();
      window = null;
    }
  }

  /**
   * Prints the calling method when the property j2em.trace is true.
   */
  public void trace() {
    if (Boolean.getBoolean("j2em.trace")) {
      System.out.println("trace: " + new Throwable().getStackTrace()[1]);
    }
  }
}
