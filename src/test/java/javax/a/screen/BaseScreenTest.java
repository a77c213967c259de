/*
 * Checks the order in which a screen's hooks run: a first runFrame on a new screen calls only
 * onInit, and dispose(true) then calls onUpdate while state is still set before leaving state
 * null.
 */
package javax.a.screen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class BaseScreenTest {
  static class Screen extends BaseScreen {
    final List<String> calls = new ArrayList<>();

    @Override
    protected void onInit() {
      calls.add("init");
    }

    @Override
    protected void onDraw() {
      calls.add("draw");
    }

    @Override
    protected void onUpdate() {
      calls.add(state == null ? "update without state" : "update");
    }
  }

  @Test
  void runsFrameDisposesAndReleases() {
    Screen s = new Screen();
    s.runFrame();
    assertEquals(List.of("init"), s.calls);
    s.dispose(true);
    assertEquals(List.of("init", "update"), s.calls);
    assertNull(s.state);
    // Releasing shared resources must not throw after a dispose.
    assertDoesNotThrow(BaseScreen::releaseResources);
  }
}
