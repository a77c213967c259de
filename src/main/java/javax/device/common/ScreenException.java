/*
 * A checked exception carrying only a message about a screen failure.
 */
package javax.device.common;

public class ScreenException extends Exception {
  public ScreenException(String message) {
    super(message);
  }
}
