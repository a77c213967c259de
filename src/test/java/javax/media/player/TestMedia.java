/*
 * Builds the short WAV and MIDI streams that the player tests play, both lasting 0.3 s, written to
 * memory with the Java Sound file writers and handed back as fresh input streams.
 */
package javax.media.player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.midi.MidiEvent;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class TestMedia {
  /** 0.3 s of 8 kHz 16-bit mono silence. */
  public static InputStream wav() throws Exception {
    AudioFormat f = new AudioFormat(8000f, 16, 1, true, false);
    // 2400 frames of 2 bytes each are the 4800 zero bytes; 2400 frames at 8000 per second is 0.3
    // s.
    AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[4800]), f, 2400);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
    return new ByteArrayInputStream(out.toByteArray());
  }

  /** One note of 0.3 s: 10 ticks per quarter at 120 bpm is 50 ms a tick. */
  public static InputStream midi() throws Exception {
    Sequence s = new Sequence(Sequence.PPQ, 10);
    Track t = s.createTrack();
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
    // The note ends at tick 6, and 6 ticks of 50 ms are 0.3 s.
    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 6));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // File type 0, the single-track MIDI format.
    MidiSystem.write(s, 0, out);
    return new ByteArrayInputStream(out.toByteArray());
  }
}
