/*
 * Tests how FlagControl's setFlag and clearFlag change two sets: raisedFlags, read through a
 * subclass, and the private flags field, read by reflection.
 */
package javax.media.transform;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class FlagControlTest {
  static class Flags extends FlagControl {
    int raised() {
      return raisedFlags;
    }

    int local() throws Exception {
      Field f = FlagControl.class.getDeclaredField("flags");
      f.setAccessible(true);
      return f.getInt(this);
    }
  }

  @Test
  void setsAndClearsFlags() throws Exception {
    Flags c = new Flags();
    c.setFlag(4);
    c.setFlag(64);
    assertEquals(68, c.raised());
    assertEquals(68, c.local());
    c.clearFlag(4);
    assertEquals(64, c.raised());
    assertEquals(64, c.local());
  }

  @Test
  void bitIndexZeroIsSkippedAndThirtyTwoWrapsToBitZero() throws Exception {
    Flags c = new Flags();
    // A value of 1 only reaches raisedFlags; 0 only reaches the private field, and clearing 0
    // leaves raisedFlags at 1.
    c.setFlag(1);
    assertEquals(1, c.raised());
    assertEquals(0, c.local());
    c.setFlag(0);
    assertEquals(1, c.raised());
    assertEquals(1, c.local());
    c.clearFlag(0);
    assertEquals(1, c.raised());
    assertEquals(0, c.local());
    c.setFlag(Integer.MIN_VALUE | 6);
    // The high bit and 6 are ORed into raisedFlags beside the earlier 1, while the private field
    // becomes 2.
    assertEquals(Integer.MIN_VALUE | 7, c.raised());
    assertEquals(2, c.local());
  }
}
