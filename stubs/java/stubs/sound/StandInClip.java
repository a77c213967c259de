// Stand-in for a sound card: a clip that keeps real time and position but plays nothing (tests and local runs only).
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
  private int bufferSize, count, loopStart, loopEnd;
  private TimerTask endTask;

  StandInClip(DataLine.Info info) {
    super(info);
  }

  @Override
  public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
    init(format, bufferSize / Math.max(1, format.getFrameSize()), bufferSize);
  }

  @Override
  public void open(AudioInputStream stream) throws IOException {
    AudioFormat f = stream.getFormat();
    byte[] buffer = new byte[Math.max(1, f.getFrameSize()) * 4096];
    long total = 0;
    for (int n; (n = stream.read(buffer)) >= 0; ) {
      total += n;
    }
    long length = f.getFrameSize() > 0 ? total / f.getFrameSize() : stream.getFrameLength();
    init(f, Math.max(0, length), (int) Math.min(total, Integer.MAX_VALUE));
  }

  @Override
  public void open() {
    init(format, 0, 0);
  }

  private void init(AudioFormat format, long frames, int bufferSize) {
    synchronized (this) {
      use(format);
      this.frames = frames;
      this.bufferSize = bufferSize;
      position = loopStart = 0;
      loopEnd = -1;
    }
    fire(LineEvent.Type.OPEN);
  }

  @Override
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

  @Override
  public void start() {
    loop(0);
  }

  @Override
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
      schedule();
    }
  }

  private void schedule() {
    endTask = new TimerTask() {
      @Override
      public void run() {
        checkEnd(this);
      }
    };
    TIMER.schedule(endTask, Math.max(0, (endNanos - System.nanoTime()) / 1_000_000 + 1));
  }

  private void cancel() {
    if (endTask != null) {
      endTask.cancel();
    }
    endTask = null;
  }

  private void checkEnd(TimerTask task) {
    synchronized (this) {
      if (!running || endTask == null || (task != null && task != endTask)) {
        return;
      }
      if (System.nanoTime() < endNanos) {
        if (task != null) {
          schedule();
        }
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

  @Override
  public void setFramePosition(int frames) {
    setPosition(frames);
  }

  @Override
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

  @Override
  public synchronized void setLoopPoints(int start, int end) {
    if (start < 0 || start >= Math.max(1, frames) || end >= frames || (end != -1 && end < start)) {
      throw new IllegalArgumentException("Invalid loop points: " + start + ", " + end);
    }
    loopStart = start;
    loopEnd = end;
  }

  @Override
  public synchronized int getFrameLength() {
    return (int) Math.min(frames, Integer.MAX_VALUE);
  }

  @Override
  public synchronized long getMicrosecondLength() {
    return (long) (frames * 1e6 / rate);
  }

  @Override
  public synchronized long getLongFramePosition() {
    return current();
  }

  @Override
  public boolean isRunning() {
    checkEnd(null);
    return super.isRunning();
  }

  @Override
  public synchronized int getBufferSize() {
    return bufferSize;
  }

  @Override
  public int available() {
    return 0;
  }

  @Override
  public void drain() {
  }

  @Override
  public void flush() {
  }
}
