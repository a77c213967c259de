// Stand-in for a sound card: a clip that keeps time but plays nothing (tests and local runs only).
package stubs.sound;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

public class StandInClip extends StandInDataLine implements Clip {
  private static final Timer TIMER = new Timer("Stand-in clip", true);

  private long frames, position, startFrame, startNanos, endNanos, head, len;
  private int count, loopStart, loopEnd;
  private TimerTask endTask;

  StandInClip(DataLine.Info info) {
    super(info);
  }

  /**
   * Here data and offset are ignored and only bufferSize divided by the frame size (at least 1)
   * sets the length, whereas a Java Sound clip loads those bytes to play them.
   */
  public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
    init(format, bufferSize / Math.max(1, format.getFrameSize()));
  }

  public void open(AudioInputStream stream) throws IOException {
    AudioFormat f = stream.getFormat();
    byte[] buffer = new byte[Math.max(1, f.getFrameSize()) * 4096];
    long total = 0;
    for (int n; (n = stream.read(buffer)) >= 0; ) {
      total += n;
    }
    long length = f.getFrameSize() > 0 ? total / f.getFrameSize() : stream.getFrameLength();
    init(f, Math.max(0, length));
  }

  public void open() {
    init(format, 0);
  }

  private void init(AudioFormat format, long frames) {
    synchronized (this) {
      use(format);
      this.frames = frames;
      position = loopStart = 0;
      loopEnd = -1;
    }
    fire(LineEvent.Type.OPEN);
  }

  public void loop(int count) {
    boolean starting;
    synchronized (this) {
      starting = open && !running;
      if (open) {
        play(current(), count);
        running = true;
      }
    }
    if (starting) {
      fire(LineEvent.Type.START);
    }
  }

  public void start() {
    loop(0);
  }

  public void stop() {
    synchronized (this) {
      if (!running) {
        return;
      }
      position = current();
      running = false;
      cancel();
    }
    fire(LineEvent.Type.STOP);
  }

  private void play(long from, int count) {
    cancel();
    long end = loopEnd < 0 ? frames : loopEnd + 1L;
    startFrame = from;
    startNanos = System.nanoTime();
    this.count = count;
    len = end - loopStart;
    head = count != 0 && from < end && len > 0 ? end - from : -1;
    if (head < 0 || count != LOOP_CONTINUOUSLY) {
      long total = frames - from + (head < 0 ? 0 : count * len);
      endNanos = startNanos + (long) (total * 1e9 / rate);
      endTask = new TimerTask() {
        public void run() {
          checkEnd(this);
        }
      };
      TIMER.schedule(endTask, (endNanos - startNanos) / 1_000_000 + 1);
    }
  }

  private void cancel() {
    if (endTask != null) {
      endTask.cancel();
    }
    endTask = null;
  }

  private void checkEnd(TimerTask task) {
    synchronized (this) {
      if (!running || endTask == null || task != endTask && System.nanoTime() < endNanos) {
        return;
      }
      running = false;
      position = frames;
      cancel();
    }
    fire(LineEvent.Type.STOP);
  }

  private long current() {
    if (!running) {
      return position;
    }
    long e = frames(System.nanoTime() - startNanos);
    if (head < 0 || e < head) {
      return Math.min(startFrame + e, frames);
    }
    e -= head;
    if (count == LOOP_CONTINUOUSLY || e < count * len) {
      return loopStart + e % len;
    }
    return Math.min(startFrame + head + e - count * len, frames);
  }

  public void setFramePosition(int frames) {
    setPosition(frames);
  }

  public void setMicrosecondPosition(long microseconds) {
    setPosition((long) (microseconds * (double) rate / 1e6));
  }

  private synchronized void setPosition(long frame) {
    long p = Math.max(0, Math.min(frame, frames));
    long e = frames(System.nanoTime() - startNanos) - head;
    if (!running) {
      position = p;
    } else if (head < 0 || count == LOOP_CONTINUOUSLY || e < 0) {
      play(p, count);
    } else {
      play(p, (int) Math.max(0, count - e / len - 1));
    }
  }

  public synchronized void setLoopPoints(int start, int end) {
    if (start < 0 || end >= frames || (end >= 0 && end < start)) {
      throw new IllegalArgumentException("Invalid loop points: " + start + ", " + end);
    }
    loopStart = start;
    loopEnd = end;
  }

  public synchronized int getFrameLength() {
    return (int) frames;
  }

  public synchronized long getMicrosecondLength() {
    return (long) (frames * 1e6 / rate);
  }

  public synchronized long getLongFramePosition() {
    return current();
  }

  public boolean isRunning() {
    checkEnd(null);
    return super.isRunning();
  }

  public synchronized int getBufferSize() {
    return (int) (frames * frameSize);
  }

  public int available() {
    return 0;
  }

  /**
   * Returns at once in this stub, whereas DataLine.drain in Java Sound blocks until the queued
   * data has played out.
   */
  public void drain() {
  }

  public void flush() {
  }
}
