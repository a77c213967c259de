/*
 * Checked exception whose only public constructor takes no message.
 */
package javax.a.screen;

public final class UnsupportedFeatureException extends Exception {
  public UnsupportedFeatureException() {
  }

  private UnsupportedFeatureException(String s) {
    super(s);
  }
}
