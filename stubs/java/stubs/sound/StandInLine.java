// Stand-in for a sound card: a line that discards audio at real speed (tests and local runs only).
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.SourceDataLine;

public class StandInLine extends StandInDataLine implements SourceDataLine {
  private int bufferSize;
  private long written;
  private long baseFrames;
  private long baseNanos;

  StandInLine(DataLine.Info info) {
    super(info);
  }

  public void open(AudioFormat format, int bufferSize) {
    synchronized (this) {
      use(format);
      int size = bufferSize > 0 ? bufferSize : (int) (rate / 2) * frameSize;
      this.bufferSize = Math.max(frameSize, size - size % frameSize);
      written = 0;
      baseFrames = 0;
    }
    fire(LineEvent.Type.OPEN);
  }

  public void open(AudioFormat format) {
    open(format, AudioSystem.NOT_SPECIFIED);
  }

  public void open() {
    open(format, AudioSystem.NOT_SPECIFIED);
  }

  public void start() {
    synchronized (this) {
      if (!open || running) {
        return;
      }
      baseNanos = System.nanoTime();
      running = true;
      notifyAll();
    }
    fire(LineEvent.Type.START);
  }

  public void stop() {
    synchronized (this) {
      if (!running) {
        return;
      }
      baseFrames = played();
      running = false;
    }
    fire(LineEvent.Type.STOP);
  }

  /**
   * The position comes from the wall clock instead of a device: nanoseconds since start times the
   * frame rate, capped at the frames written; at 44100 frames per second, 10 ms gives 441 frames,
   * and an underrun holds it at the last written frame.
   */
  private long played() {
    if (!running) {
      return baseFrames;
    }
    long now = System.nanoTime();
    long frame = baseFrames + frames(now - baseNanos);
    if (frame >= written / frameSize) {
      baseFrames = written / frameSize;
      baseNanos = now;
      return baseFrames;
    }
    return frame;
  }

  private long ahead() {
    return written - played() * frameSize;
  }

  public synchronized int write(byte[] b, int off, int len) {
    if (len % frameSize != 0) {
      throw new IllegalArgumentException("Not a whole number of frames: " + len);
    }
    if (!open) {
      return 0;
    }
    played();
    written += len;
    try {
      for (long over; open && (over = ahead() - bufferSize) > 0; ) {
        wait(running ? Math.max(1, (long) (over / frameSize * 1e3 / rate)) : 10);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return len;
  }

  public synchronized void drain() {
    try {
      while (open && running && ahead() > 0) {
        wait(5);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public synchronized void flush() {
    written = played() * frameSize;
    notifyAll();
  }

  public synchronized int available() {
    return (int) Math.max(0, bufferSize - ahead());
  }

  public synchronized long getLongFramePosition() {
    return played();
  }

  public synchronized int getBufferSize() {
    return bufferSize;
  }
}
