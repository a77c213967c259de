package javax.a.store;

import com.ses.j2em.PlatformServices;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A system-wide mechanism to store and retrieve data.
 */

public final class RecordStore {
  private static int MODE_READ = 0;
  private static int MODE_WRITE = 1;

  /**
   * Maps store name to RecordStore. It is a static HashMap without synchronization, so concurrent
   * openStore calls need external locking.
   */
  private static Map openStores = new HashMap();

  private String name;
  private ArrayList records;
  private boolean open;
  private long lastModified;
  private int version;

  private RecordStore(String storeName) {
    this.name = storeName;
    this.records = new ArrayList();
    this.open = true;
    this.lastModified = System.currentTimeMillis();
    this.version = 0;
  }

  /**
   * Checks to see if this record store is open. If not, throws an exception.
   *
   * @throws RecordStoreNotOpenException if the record store is not open
   */
  private void ensureOpen() throws RecordStoreNotOpenException {
    if (!this.open) {
      throw new RecordStoreNotOpenException();
    }
  }

  /**
   * Helper method that writes all records in the local cache to a file.
   */
  private void persistRecords() {
    // Version and timestamp are bumped before writing, so the file holds the new values.
    this.lastModified = System.currentTimeMillis();
    this.version++;

    RecordStore store = this;

    File file = PlatformServices.getInstance().getRecordStoreFile(store.name);
    file.getParentFile().mkdirs();
    try (DataOutputStream out =
              new DataOutputStream(
                      new FileOutputStream(file))) {
      // Write the version number, last modified date, and # of elements
      out.writeInt(store.version);
      // The file layout is int version, long timestamp, int slot count, then per slot an int
      // length and its bytes (-1 for a deleted slot). For example, one 3-byte record gives
      // 4+8+4+4+3 = 23 bytes.
      out.writeLong(store.lastModified);
      int size = store.records.size();
      out.writeInt(size);
      for (int i = 0; i < size; i++) {
        byte[] data = (byte[]) store.records.get(i);
        if (data != null) {
          out.writeInt(data.length);
          out.write(data);
        } else {
          // A deleted slot writes length -1, so an empty record reloads as empty.
          out.writeInt(-1);
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Adds a new record to this record store.
   *
   * @param data   the initial contents for the new record
   * @param offset the index into data of the first byte to store
   * @param size   the number of bytes to be stored in the new record
   * @return the record ID of the newly created record.
   */
  public final int addRecord(byte[] data, int offset, int size) throws RecordStoreNotOpenException {
    // Copy the data
    byte[] newdata = new byte[size];
    // Copying happens before the open check. offset + size beyond data.length throws
    // IndexOutOfBoundsException, and negative size throws NegativeArraySizeException.
    System.arraycopy(data, offset, newdata, 0, size);

    RecordStore store = this;
    ensureOpen();

    // Find the first empty slot
    int i = 0;
    // The first deleted slot is reused, so ids stay stable and do not grow after deletions.
    for (; i < store.records.size(); i++) {
      Object o = store.records.get(i);
      if (o == null) {
        break;
      }
    }
    // Ids are 1-based, so slot index i has id i + 1.
    int recordId = i + 1;

    // Reuse an empty slot, otherwise append
    if (recordId <= this.records.size()) {
      this.records.set(recordId - 1, newdata);
    } else {
      this.records.add(newdata);
    }
    persistRecords();
    return recordId;
  }

  /**
   * Closes the record store. If {@link #openStore(String, boolean) openStore()}
   * is called again, a {@link RecordStore} object representing the
   * same record store may be returned.
   *
   * @throws RecordStoreNotOpenException If the record store is not open.
   */
  public final void closeStore() throws RecordStoreNotOpenException {
    // The store stays in openStores, so openStore later opens and returns this same instance.
    ensureOpen();
    this.open = false;
  }

  /**
   * Deletes a record from this record store.
   * Once the record is deleted, a call to {@link #getRecord(int) getRecord()}
   * with the recordID of the deleted record will result in an
   * {@link RecordStoreException}.
   *
   * @param recordID the ID of the record to delete
   */
  private void deleteRecord(int recordID) throws InvalidRecordIdException, RecordStoreNotOpenException {
    ensureOpen();
    // Valid ids are 1 to slot count. Deletion leaves a null slot so later ids do not shift.
    if (recordID <= 0 || recordID > this.records.size()) {
      throw new InvalidRecordIdException();
    }
    this.records.set(recordID - 1, null);
    persistRecords();
  }

  private static void deleteStore(String name) throws RecordStoreNotFoundException {
    // Only names in openStores count, so a store that exists only as a file reports not found.
    if (RecordStore.openStores.get(name) == null) {
      throw new RecordStoreNotFoundException();
    }
    PlatformServices.getInstance().getRecordStoreFile(name).delete();
    RecordStore.openStores.remove(name);
  }

  private static RecordStoreHandle unsupportedStore() {
    throw new UnsupportedOperationException("Not implemented");
  }

  /**
   * Returns the last time the record store was modified, in the format
   * of <code>System.currentTimeMillis()</code> for the platform. The
   * record store is assumed to have been modified when the
   * {@link #addRecord(byte[],int,int) addRecord},
   * {@link #deleteRecord(int) deleteRecord}
   * or {@link #setRecord(int,byte[],int,int) setRecord} methods are
   * invoked.
   */
  private long getLastModified() throws RecordStoreNotOpenException {
    ensureOpen();
    return lastModified;
  }

  /**
   * Returns the record store name.
   *
   * @return the name of this record store
   */
  private String getName() throws RecordStoreNotOpenException {
    ensureOpen();
    return name;
  }

  /**
   * Returns the recordID of the next record to be added to the record store. This can be useful to
   * find out what recordID is going to be assigned to a record before the addRecord() call is made.
   *
   * @return the ID of the next record to be added
   */
  private int getNextRecordId() throws RecordStoreNotOpenException {
    ensureOpen();
    int i = 0;
    for (; i < records.size(); i++) {
      Object o = records.get(i);
      if (o == null) {
        break;
      }
    }
    // This matches the id addRecord stores at and returns.
    return i + 1;
  }

  /**
   * Returns the number of record slots in the record store, including deleted ones.
   *
   * @return the number of record slots in this record store.
   */
  public final int getNumRecords() throws RecordStoreNotOpenException {
    ensureOpen();
    // Deleted slots are counted too.
    return records.size();
  }

  /**
   * Returns the data stored in the given record.
   *
   * @param recordID the ID of the record to use
   * @return a <code>byte</code> array containing the data for the record.
   * @throws InvalidRecordIdException If an invalid record ID is provided
   */
  public final byte[] getRecord(int recordID) throws RecordStoreException {

    ensureOpen();
    if (recordID <= 0 || recordID > records.size()) {
      throw new InvalidRecordIdException();
    }
    // The cached array itself is returned, so caller changes reach the file on the next write.
    byte[] data = (byte[]) records.get(recordID - 1);
    // A deleted slot gives the base exception, while an out-of-range id gives
    // InvalidRecordIdException.
    if (data == null) {
      throw new RecordStoreException();
    }
    return data;
  }

  /**
   * Returns a copy of the data stored in the given record.
   *
   * @param recordID the ID of the record to use
   * @param buffer   the byte array in which to copy the
   *                 data
   * @param offset   the index into the buffer at which to begin
   *                 copying the data
   * @return an <code>int</code> indicating the number of bytes copied
   * @throws InvalidRecordIdException If an invalid record ID is provided
   */
  private int copyRecord(int recordID, byte[] buffer, int offset)
          throws RecordStoreException {
    byte[] data = getRecord(recordID);
    // buffer must hold offset plus the record length, or ArrayIndexOutOfBoundsException is thrown.
    System.arraycopy(data, 0, buffer, offset, data.length);
    return data.length;
  }

  /**
   * Returns the size of the given record in bytes.
   *
   * @throws InvalidRecordIdException If an invalid record ID is provided
   */
  private int getRecordSize(int recordId) throws RecordStoreException {
    byte[] data = getRecord(recordId);
    return data.length;
  }

  /**
   * Returns the amount of space that the record store occupies.
   */
  private int getStoreSize() throws RecordStoreNotOpenException {
    ensureOpen();
    int size = 0;
    for (int i = 0; i < records.size(); i++) {
      byte[] data = (byte[]) records.get(i);
      if (data != null) {
        // This counts 2 bytes per slot plus data. For example, a 3-byte record and a deleted slot
        // give 7. This is not the file size.
        size += 2 + data.length;
      } else {
        size += 2;
      }
    }
    return size;
  }

  /**
   * Returns the size (number of bytes) available in this record store.
   *
   * @return the amount of additional room (in bytes) available for this record store to grow.
   */
  private int getSizeAvailable() throws RecordStoreNotOpenException {
    ensureOpen();
    return Integer.MAX_VALUE;
  }

  /**
   * Returns the version number of this Record Store. The version number is an <code>int</code> that is incremented
   * after every
   * change to the contents of the store. The last modified time is also
   * updated.
   *
   * @return the version of this Record Store.
   */
  private int getVersion() throws RecordStoreNotOpenException {
    ensureOpen();
    return version;
  }

  /**
   * Opens a record store with the associated name.
   *
   * @param storeName the name of the record store
   * @param createIfNecessary if <code>true</code> the record store will be created if necessary
   * @return A <code>RecordStore</code> object you can use to manipulate the record store.
   */
  public static RecordStore openStore(String storeName, boolean createIfNecessary) {
    RecordStore store = null;
    store = (RecordStore) openStores.get(storeName);
    if (store == null) {
      // A store read from file is cached too, so every open of a name shares one instance.
      store = loadStore(storeName);
      if (store != null) {
        openStores.put(storeName, store);
      }
    }
    // Returns null when the store is neither cached nor on file and creation is not requested. A
    // new store is not written until its first change.
    if (store == null && createIfNecessary) {
      store = new RecordStore(storeName);
      openStores.put(storeName, store);
    }
    if (store != null) {
      store.open = true;
    }
    return store;
  }

  /**
   * Sets the data of the given record.
   *
   * @param recordID the ID of the record to use
   * @param newData  the new data to store in the record
   * @param offset   the index into newData of the first byte to store
   * @param numBytes the number of bytes to use in the record
   * @throws InvalidRecordIdException If an invalid record ID is provided
   */
  public final void setRecord(int recordID, byte[] newData, int offset, int numBytes) throws InvalidRecordIdException, RecordStoreNotOpenException {
    ensureOpen();
    // The same id range as getRecord; a deleted slot is written again.
    if (recordID <= 0 || recordID > records.size()) {
      throw new InvalidRecordIdException();
    }
    byte[] data = new byte[numBytes];
    System.arraycopy(newData, offset, data, 0, numBytes);
    records.set(recordID - 1, data);
    persistRecords();
  }

  /**
   * Helper method to force a record store to be written to file.
   */
  private void saveToFile() {
    File file = PlatformServices.getInstance().getRecordStoreFile(name);
    file.getParentFile().mkdirs();
    try (DataOutputStream out =
              new DataOutputStream(
                      new FileOutputStream(file))) {
      // Same layout as persistRecords, but version and timestamp are not bumped.
      out.writeInt(version);
      out.writeLong(lastModified);
      int size = records.size();
      out.writeInt(size);
      for (int i = 0; i < size; i++) {
        byte[] data = (byte[]) records.get(i);
        if (data != null) {
          out.writeInt(data.length);
          out.write(data);
        } else {
          out.writeInt(-1);
        }
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Helper method to load a record store from a file.
   *
   * @param storeName name of the record store to load
   * @return the record store
   */
  private static RecordStore loadStore(String storeName) {
    RecordStore rs = null;
    File f = PlatformServices.getInstance().getRecordStoreFile(storeName);
    if (!f.exists()) {
      return null;
    }
    try (DataInputStream dis = new DataInputStream(new FileInputStream(f))) {
      // The store is created before reading, so a truncated file returns the records read so far.
      rs = new RecordStore(storeName);
      rs.version = dis.readInt();
      rs.lastModified = dis.readLong();
      int size = dis.readInt();
      rs.records.ensureCapacity(size);
      for (int i = 0; i < size; i++) {
        byte[] data = null;
        int r = dis.readInt();
        // Length -1 becomes a null, deleted slot.
        if (r >= 0) {
          data = new byte[r];
          dis.readFully(data);
        }
        rs.records.add(data);
      }
    } catch (FileNotFoundException e) {
      // Not a problem, it's just not there
    } catch (IOException e) {
      e.printStackTrace();
    }
    return rs;
  }
}
