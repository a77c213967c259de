/*
 * Thrown by RecordStore methods called after closeStore, through its open check.
 */
package javax.a.store;

public final class RecordStoreNotOpenException extends RecordStoreException {
  public RecordStoreNotOpenException() {
  }

  private RecordStoreNotOpenException(String s) {
    super(s);
  }
}
