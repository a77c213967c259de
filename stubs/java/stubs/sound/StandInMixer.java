// Stand-in for a sound card: a mixer of silent clips and lines (tests and local runs only).
package stubs.sound;

import java.util.Arrays;
import java.util.stream.Stream;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class StandInMixer implements Mixer {
  static final Mixer.Info INFO =
      new Mixer.Info("Stand-in mixer", "stubs", "Stand-in for a sound card", "1.0") {};
  private static final int ANY = AudioSystem.NOT_SPECIFIED;
  private static final AudioFormat[] FORMATS = Stream.of(AudioFormat.Encoding.PCM_SIGNED,
      AudioFormat.Encoding.PCM_UNSIGNED, AudioFormat.Encoding.PCM_FLOAT)
      .flatMap(e -> Stream.of(false, true).map(b -> new AudioFormat(e, ANY, ANY, ANY, ANY, ANY, b)))
      .toArray(AudioFormat[]::new);
  private static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, FORMATS, ANY, ANY);
  private static final DataLine.Info LINE_INFO =
      new DataLine.Info(SourceDataLine.class, FORMATS, ANY, ANY);

  public Mixer.Info getMixerInfo() {
    return INFO;
  }

  public Line.Info[] getSourceLineInfo() {
    return new Line.Info[] {CLIP_INFO, LINE_INFO};
  }

  public Line.Info[] getTargetLineInfo() {
    return new Line.Info[0];
  }

  public Line.Info[] getSourceLineInfo(Line.Info info) {
    return Arrays.stream(getSourceLineInfo()).filter(info::matches).toArray(Line.Info[]::new);
  }

  public Line.Info[] getTargetLineInfo(Line.Info info) {
    return new Line.Info[0];
  }

  public boolean isLineSupported(Line.Info info) {
    return getSourceLineInfo(info).length > 0;
  }

  public Line getLine(Line.Info info) throws LineUnavailableException {
    if (info.matches(CLIP_INFO)) {
      return new StandInClip(CLIP_INFO);
    }
    if (info.matches(LINE_INFO)) {
      return new StandInLine(LINE_INFO);
    }
    throw new IllegalArgumentException("Line not supported: " + info);
  }

  public int getMaxLines(Line.Info info) {
    return ANY;
  }

  /**
   * This always gives an empty array, even while lines from getLine are open, unlike a real mixer,
   * which lists its open lines.
   */
  public Line[] getSourceLines() {
    return new Line[0];
  }

  public Line[] getTargetLines() {
    return new Line[0];
  }

  public void synchronize(Line[] lines, boolean maintainSync) {
    throw new IllegalArgumentException("Synchronization not supported");
  }

  public void unsynchronize(Line[] lines) {
    throw new IllegalArgumentException("Synchronization not supported");
  }

  public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
    return false;
  }

  public Line.Info getLineInfo() {
    return new Line.Info(Mixer.class);
  }

  /**
   * Opening and closing do nothing and isOpen stays true, whereas a real mixer tracks its open
   * state.
   */
  public void open() {
  }

  public void close() {
  }

  public boolean isOpen() {
    return true;
  }

  public Control[] getControls() {
    return new Control[0];
  }

  public boolean isControlSupported(Control.Type type) {
    return false;
  }

  public Control getControl(Control.Type type) {
    throw new IllegalArgumentException("Unsupported control type: " + type);
  }

  /**
   * Listeners are dropped, so they never get mixer events.
   */
  public void addLineListener(LineListener listener) {
  }

  public void removeLineListener(LineListener listener) {
  }
}
