/*
 * Tests the player state machine on the 0.3 s WAV and MIDI test streams: realize, prefetch, start
 * and stop move through the states, loop counts repeat playback, listeners get start and end
 * events, and bad types or data fail.
 */
package javax.media.player;

import static java.util.concurrent.TimeUnit.SECONDS;
import static javax.media.player.Player.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class PlayerTest {
  /**
   * Durations and times are in microseconds, so 300_000 is the 0.3 s of the test media, with 1 ms
   * of tolerance.
   */
  private static void playSeekAndClose(Player p) throws Exception {
    assertEquals(300_000, p.getDuration(), 1000);
    p.realize();
    assertEquals(STATE_REALIZED, p.getState());
    assertThrows(IllegalStateException.class, () -> p.setMediaTime(0));
    p.prefetch();
    assertEquals(STATE_PREFETCHED, p.getState());
    p.start();
    assertEquals(STATE_STARTED, p.getState());
    Thread.sleep(150);
    p.stop();
    assertEquals(STATE_STOPPED, p.getState());
    long t = p.getMediaTime();
    assertTrue(t > 0 && t < 300_000, "media time " + t);
    Thread.sleep(50);
    assertEquals(t, p.getMediaTime());
    // setMediaTime returns the time actually set, within 1 ms.
    assertEquals(250_000, p.setMediaTime(250_000), 1000);
    p.start();
    assertTrue(p.getMediaTime() >= 250_000, "start resumes where it was stopped");
    p.stop();
    p.rewind();
    assertEquals(0, p.getMediaTime());
    p.close();
    assertEquals(STATE_UNREALIZED, p.getState());
    // After close the player is back to UNREALIZED and refuses calls that need media; a second
    // close must not throw.
    assertThrows(IllegalStateException.class, p::getDuration);
    assertThrows(IllegalStateException.class, p::start);
    p.close();
  }

  @Test
  void wavPlaysFromStream() throws Exception {
    playSeekAndClose(PlayerManager.createPlayer(TestMedia.wav(), "audio/x-wav"));
  }

  @Test
  void midiPlaysFromStream() throws Exception {
    // Upper-case type, so the content type must match regardless of case.
    playSeekAndClose(PlayerManager.createPlayer(TestMedia.midi(), "AUDIO/MIDI"));
  }

  @Test
  void wavLoopCount() throws Exception {
    WavPlayer p = (WavPlayer) PlayerManager.createPlayer(TestMedia.wav(), "audio/x-wav");
    p.setLoopCount(3);
    long t0 = System.nanoTime();
    p.start();
    while (p.getClip().isRunning()) {
      Thread.sleep(5);
    }
    // Three loops of 0.3 s take about 0.9 s, within 0.2 s.
    assertEquals(0.9, (System.nanoTime() - t0) / 1e9, 0.2);
    Thread.sleep(50);
    // The short sleep lets the end of media land, after which the player falls back to PREFETCHED.
    assertEquals(STATE_PREFETCHED, p.getState());
    p.start();
    assertTrue(p.getClip().isRunning(), "start after the end plays again");
    p.stop();
    p.setLoopCount(-1);
    p.rewind();
    p.start();
    Thread.sleep(1000);
    // A loop count of -1 keeps playing past the 0.3 s length, while media time stays inside one
    // pass.
    assertTrue(p.getClip().isRunning());
    assertTrue(p.getMediaTime() < 300_000);
    p.close();
  }

  @Test
  void midiEndOfMediaStopsPlayerAndTellsListeners() throws Exception {
    MidiPlayer p = (MidiPlayer) PlayerManager.createPlayer(TestMedia.midi(), "audio/midi");
    List<Integer> states = new CopyOnWriteArrayList<>();
    CountDownLatch ends = new CountDownLatch(2);
    p.addListener(() -> {
      states.add(p.getState());
      ends.countDown();
    });
    p.setLoopCount(2);
    long t0 = System.nanoTime();
    p.start();
    assertTrue(ends.await(5, SECONDS));
    assertEquals(0.6, (System.nanoTime() - t0) / 1e9, 0.2);
    // Each listener call records the state at that moment: STARTED at the start, PREFETCHED once
    // the two 0.3 s loops end.
    assertEquals(List.of(STATE_STARTED, STATE_PREFETCHED), states);
    assertEquals(STATE_PREFETCHED, p.getState());
    p.setLoopCount(-1);
    p.start();
    Thread.sleep(1000);
    assertEquals(STATE_STARTED, p.getState());
    assertTrue(p.getSequencer().isRunning());
    p.close();
  }

  @Test
  void postEventCallsRegisteredListenersOnly() throws Exception {
    BasePlayer p = (BasePlayer) PlayerManager.createPlayer(TestMedia.wav(), "audio/x-wav");
    int[] calls = new int[2];
    PlayerListener a = () -> calls[0]++;
    PlayerListener b = () -> calls[1]++;
    p.addListener(a);
    p.addListener(a);
    p.addListener(b);
    p.postEvent(PlayerListener.EVENT_STARTED, null);
    p.removeListener(b);
    p.postEvent(PlayerListener.EVENT_STOPPED, null);
    // Adding a twice registers it once, so it runs once per event; b runs only for the event
    // before its removal.
    assertArrayEquals(new int[] {2, 1}, calls);
    p.close();
  }

  @Test
  void unsupportedTypeOrBadDataFails() throws Exception {
    assertThrows(PlayerException.class, () -> PlayerManager.createPlayer(TestMedia.wav(), "audio/mpeg"));
    assertThrows(PlayerException.class, () -> PlayerManager.createPlayer(TestMedia.wav(), null));
    Player p = PlayerManager.createPlayer(new ByteArrayInputStream(new byte[64]), "audio/x-wav");
    // 64 zero bytes still give a player, in UNREALIZED, and the bad data only fails at realize.
    assertEquals(STATE_UNREALIZED, p.getState());
    assertThrows(IllegalStateException.class, p::realize);
  }
}
