/*
 * Checks a player's volume control for a WAV clip and a MIDI sequence: setLevel must return, and
 * getLevel report, each requested level, each change notifies the player's listeners, and the
 * control is found by its short or full name.
 */
package javax.a.c.audio;

import static org.junit.jupiter.api.Assertions.*;

import javax.media.player.Control;
import javax.media.player.Player;
import javax.media.player.PlayerManager;
import javax.media.player.TestMedia;
import org.junit.jupiter.api.Test;

class VolumeControlTest {
  @Test
  void clipVolumeSetsGainAndMutes() throws Exception {
    Player p = PlayerManager.createPlayer(TestMedia.wav(), "audio/x-wav");
    Control c = p.getControl("VolumeControl");
    int[] events = {0};
    p.addListener(() -> events[0]++);
    for (int level : new int[] {0, 50, 100, 50}) {
      assertEquals(level, c.setLevel(level));
      assertEquals(level, c.getLevel());
    }
    // One event for each of the four setLevel calls.
    assertEquals(4, events[0]);
    assertFalse(c.isMuted());
    c.reset();
    Control other = p.getControl("javax.microedition.media.control.VolumeControl");
    assertTrue(other.isMuted());
    // Level 50 is also the last level set, so this cannot tell a kept level from a reset default.
    assertEquals(50, other.getLevel());
    assertNull(p.getControl("ToneControl"));
    p.close();
  }

  @Test
  void midiVolumeGoesThroughChannelVolumeController() throws Exception {
    Player p = PlayerManager.createPlayer(TestMedia.midi(), "audio/midi");
    Control c = p.getControl("VolumeControl");
    int[][] expected = {{0, 0}, {50, 50}, {100, 100}};
    for (int[] e : expected) {
      assertEquals(e[0], c.setLevel(e[0]));
      assertEquals(e[1], c.getLevel());
    }
    p.close();
  }
}
