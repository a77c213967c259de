/*
 * RecordStoreException subtype with only a public no-message constructor.
 */
package javax.a.store;

public final class RecordStoreFullException extends RecordStoreException {
  public RecordStoreFullException() {
  }

  private RecordStoreFullException(String s) {
    super(s);
  }
}
