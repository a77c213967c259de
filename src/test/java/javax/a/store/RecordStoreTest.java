/*
 * Tests a record store kept in files under the directory named by the j2em.store.dir property:
 * records added or replaced from a slice of an array must read back exactly, survive a simulated
 * restart, and reject bad ids or any call on a closed store.
 */
package javax.a.store;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecordStoreTest {
  @TempDir Path dir;

  @BeforeEach
  void setUp() throws Exception {
    System.setProperty("j2em.store.dir", dir.toString());
    newProcess();
  }

  /**
   * Empties the static openStores cache by reflection, so the next openStore cannot return a
   * cached instance and must load from the files, as a new process would.
   */
  private static void newProcess() throws Exception {
    Field f = RecordStore.class.getDeclaredField("openStores");
    f.setAccessible(true);
    ((Map<?, ?>) f.get(null)).clear();
  }

  @Test
  void storesRecordsAndReadsThemBackAfterReopen() throws Exception {
    assertNull(RecordStore.openStore("scores", false));
    RecordStore rs = RecordStore.openStore("scores", true);
    int a = rs.addRecord("abc".getBytes(), 0, 3);
    // Offset 1 and length 2 of "xyzw" store "yz".
    int b = rs.addRecord("xyzw".getBytes(), 1, 2);
    assertEquals("abc", new String(rs.getRecord(a)));
    assertEquals("yz", new String(rs.getRecord(b)));
    // Offset 2, length 4 of "--hello" gives "hell"; replacing b must leave a untouched.
    rs.setRecord(b, "--hello".getBytes(), 2, 4);
    assertEquals("hell", new String(rs.getRecord(b)));
    assertEquals("abc", new String(rs.getRecord(a)));
    assertEquals(2, rs.getNumRecords());
    rs.closeStore();
    // Within one process a closed store reopens as the same cached object.
    assertSame(rs, RecordStore.openStore("scores", false));
    assertEquals("hell", new String(rs.getRecord(b)));
    rs.closeStore();

    newProcess();
    RecordStore loaded = RecordStore.openStore("scores", false);
    // After the cache is cleared the store is a new object, and ids a and b still find their data.
    assertNotSame(rs, loaded);
    assertSame(loaded, RecordStore.openStore("scores", false));
    assertEquals(2, loaded.getNumRecords());
    assertEquals("abc", new String(loaded.getRecord(a)));
    assertEquals("hell", new String(loaded.getRecord(b)));
  }

  @Test
  void errorPaths() throws Exception {
    RecordStore rs = RecordStore.openStore("errors", true);
    int id = rs.addRecord("a".getBytes(), 0, 1);
    assertThrows(InvalidRecordIdException.class, () -> rs.getRecord(0));
    assertThrows(InvalidRecordIdException.class, () -> rs.getRecord(id + 1));
    assertThrows(InvalidRecordIdException.class, () -> rs.setRecord(id + 1, new byte[1], 0, 1));
    rs.closeStore();
    assertThrows(RecordStoreNotOpenException.class, () -> rs.getRecord(id));
    assertThrows(RecordStoreNotOpenException.class, () -> rs.addRecord(new byte[1], 0, 1));
    assertThrows(RecordStoreNotOpenException.class, () -> rs.setRecord(id, new byte[1], 0, 1));
    assertThrows(RecordStoreNotOpenException.class, rs::getNumRecords);
    // Closing an already closed store also throws.
    assertThrows(RecordStoreNotOpenException.class, rs::closeStore);
  }

  @Test
  void emptyRecordReloadsEmpty() throws Exception {
    RecordStore rs = RecordStore.openStore("empty", true);
    int empty = rs.addRecord(new byte[0], 0, 0);
    int full = rs.addRecord("b".getBytes(), 0, 1);
    assertEquals(0, rs.getRecord(empty).length);

    // The store is not closed first, so the reload expects both records already written by
    // addRecord.
    newProcess();
    RecordStore loaded = RecordStore.openStore("empty", false);
    assertEquals(2, loaded.getNumRecords());
    assertEquals(0, loaded.getRecord(empty).length);
    assertEquals("b", new String(loaded.getRecord(full)));
  }
}
