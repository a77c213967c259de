/*
 * Handle interface declaring open, read-only and empty queries, byte and id accessors, and flush,
 * sync, reset and compact operations.
 */
package javax.a.store;

public interface RecordStoreHandle {
  boolean isOpen();

  boolean isReadOnly();

  boolean isEmpty();

  void flush();

  int getCount();

  byte[] getBytes();

  int getIndex();

  int getNextId();

  byte[] getAllBytes();

  void resetStore();

  void syncStore();

  void compact();
}
