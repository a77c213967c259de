// Stand-in for a sound card: what the clip and the source line share (tests and local runs only).
package stubs.sound;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class StandInDataLine implements DataLine {
  private final DataLine.Info info;
  private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
  /**
   * These controls only store the values set on them; since no audio reaches a device, gain and
   * mute change no output, unlike on a real line.
   */
  private final Control[] controls = {
      new FloatControl(FloatControl.Type.MASTER_GAIN, -80.0f, 6.0206f, 0.01f, -1, 0.0f, "dB") {},
      new BooleanControl(BooleanControl.Type.MUTE, false) {}};
  AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
  int frameSize = 4;
  float rate = 44100f;
  boolean open;
  boolean running;

  StandInDataLine(DataLine.Info info) {
    this.info = info;
  }

  void use(AudioFormat format) {
    if (open) {
      throw new IllegalStateException("Line is already open");
    }
    this.format = format;
    frameSize = Math.max(1, format.getFrameSize());
    float r = format.getFrameRate() > 0 ? format.getFrameRate() : format.getSampleRate();
    rate = r > 0 ? r : 44100f;
    open = true;
  }

  long frames(long nanos) {
    return (long) (nanos * (double) rate / 1e9);
  }

  public void close() {
    synchronized (this) {
      if (!open) {
        return;
      }
    }
    stop();
    synchronized (this) {
      open = false;
      notifyAll();
    }
    fire(LineEvent.Type.CLOSE);
  }

  public synchronized boolean isOpen() {
    return open;
  }

  public synchronized boolean isRunning() {
    return running;
  }

  /**
   * Active here just means running, even with nothing left to play, whereas the DataLine contract
   * ties active to actual I/O.
   */
  public boolean isActive() {
    return isRunning();
  }

  public int getFramePosition() {
    return (int) getLongFramePosition();
  }

  public synchronized long getMicrosecondPosition() {
    return (long) (getLongFramePosition() * 1e6 / rate);
  }

  public synchronized AudioFormat getFormat() {
    return format;
  }

  public float getLevel() {
    return AudioSystem.NOT_SPECIFIED;
  }

  public DataLine.Info getLineInfo() {
    return info;
  }

  public Control[] getControls() {
    return controls.clone();
  }

  public boolean isControlSupported(Control.Type type) {
    return Arrays.stream(controls).anyMatch(c -> c.getType().equals(type));
  }

  public Control getControl(Control.Type type) {
    return Arrays.stream(controls).filter(c -> c.getType().equals(type)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Unsupported control type: " + type));
  }

  public void addLineListener(LineListener listener) {
    listeners.add(listener);
  }

  public void removeLineListener(LineListener listener) {
    listeners.remove(listener);
  }

  void fire(LineEvent.Type type) {
    LineEvent event = new LineEvent(this, type, getLongFramePosition());
    for (LineListener listener : listeners) {
      listener.update(event);
    }
  }
}
