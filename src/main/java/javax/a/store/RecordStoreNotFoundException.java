/*
 * Thrown by RecordStore's deleteStore when no cached store has the name.
 */
package javax.a.store;

public final class RecordStoreNotFoundException extends RecordStoreException {
  public RecordStoreNotFoundException() {
  }

  private RecordStoreNotFoundException(String s) {
    super(s);
  }
}
