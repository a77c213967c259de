package javax.a.store;

/**
 * The base class for all record store related exceptions.
 */

public class RecordStoreException extends Exception {

  /**
   * Constructs an RecordStoreException with an explanation string.
   *
   * @param message the detailed message
   */
  public RecordStoreException(String message) {
    // Subclasses for invalid id, full, not found and not open all extend this.
    super(message);
  }

  /**
   * Constructs a RecordStoreException.
   */
  public RecordStoreException() {
  }
}
