/*
 * Thrown by RecordStore for ids below 1 or past the slot count.
 */
package javax.a.store;

public final class InvalidRecordIdException extends RecordStoreException {
  public InvalidRecordIdException() {
  }

  private InvalidRecordIdException(String s) {
    super(s);
  }
}
