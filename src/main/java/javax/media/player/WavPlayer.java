/*
 * Plays audio decoded by AudioSystem from a stream through a Clip that is loaded when the player
 * is built. It follows MidiPlayer's state machine, but holds the loop count until start passes it
 * to Clip.loop. A line listener turns the clip's natural end into a PREFETCHED state and an
 * endOfMedia event.
 */
package javax.media.player;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.a.c.audio.ClipVolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

public final class WavPlayer extends BasePlayer
{
    private AudioInputStream audioStream;
    private Clip clip;
    private int state;
    /**
     * 0 plays once; LOOP_CONTINUOUSLY repeats until stopped.
     */
    private int loopCount;

    public WavPlayer(InputStream stream)
    {
        // On failure the trace is printed and state stays STATE_UNREALIZED, so the lifecycle and
        // time methods throw IllegalStateException.
        try
        {
            // AudioSystem probes the format by marking and resetting the stream, which a
            // BufferedInputStream supports; a stream that is already buffered is used as it is.
            audioStream = AudioSystem.getAudioInputStream(
                 stream instanceof BufferedInputStream ? (BufferedInputStream)stream : new BufferedInputStream(stream));
            audioStream.getFormat();
            clip = AudioSystem.getClip();
            // Opening reads the audio data into the clip, so the stream is consumed here.
            clip.open(audioStream);
            // An end of -1 means the last frame, so loops cover the whole clip.
            clip.setLoopPoints(0, -1);
            // At the end of the clip the player falls back to PREFETCHED, so start plays it again
            // from the beginning.
            clip.addLineListener(e -> {
                // The frame test tells the natural end apart from a stop part way through.
                if (e.getType() == LineEvent.Type.STOP && state == STATE_STARTED
                        && clip.getFramePosition() >= clip.getFrameLength())
                {
                    state = STATE_PREFETCHED;
                    postEvent(PlayerListener.EVENT_END_OF_MEDIA, null);
                }
            });
            loopCount = 0;
            state = STATE_STOPPED;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void close()
    {
        if (state == STATE_UNREALIZED)
        {
            return;
        }
        if (clip.isRunning())
        {
            clip.stop();
        }
        if (clip.isOpen())
        {
            clip.close();
        }
        state = STATE_UNREALIZED;
    }

    @Override
    public void realize()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        if (state == STATE_REALIZED || state == STATE_PREFETCHED)
        {
            return; //Already at or beyond the required state.
        }
        // Reached from STOPPED or STARTED; playback halts and the state drops to REALIZED, so the
        // next start rewinds to frame 0.
        if (clip.isRunning())
        {
            clip.stop();
        }

        state = STATE_REALIZED;
    }

    @Override
    public String getContentType()
    {
        return "audio/x-wav";
    }


    @Override
    public long getDuration()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        return clip.getMicrosecondLength();
    }

    @Override
    public long getMediaTime()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        return clip.getMicrosecondPosition();
    }


    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public void rewind() throws PlayerException
    {
        if (state == STATE_STARTED)
        {
            return;
        }
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        try
        {
            if (clip.isRunning())
            {
                clip.stop();
            }
            clip.setFramePosition(0);
            state = STATE_STOPPED;
        }
        catch (Exception e)
        {
            throw new PlayerException(e.getMessage());
        }
    }

    @Override
    public void prefetch()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        // Only REALIZED moves up; STOPPED and STARTED already rank above PREFETCHED.
        if (state >= STATE_PREFETCHED)
        {
            return;
        }
        state = STATE_PREFETCHED;
    }

    @Override
    public void setLoopCount(int count)
    {
        // -1 loops until stopped; n plays n times, which is n - 1 repeats of the clip.
        this.loopCount = count == -1 ? Clip.LOOP_CONTINUOUSLY : count - 1;
    }

    @Override
    public long setMediaTime(long now)
    {
        if (state == STATE_REALIZED || state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        clip.setMicrosecondPosition(now);
        // Returns the position the clip reports after the seek, in microseconds, since the clip
        // does not promise exact precision.
        return clip.getMicrosecondPosition();
    }

    @Override
    public void start() throws PlayerException
    {
        // REALIZED and PREFETCHED, including a clip that reached its end, rewind to frame 0 first;
        // STOPPED matches no case and resumes from the current frame.
        switch(state)
        {
            case STATE_UNREALIZED:
                throw new IllegalStateException();

            case STATE_REALIZED:
            case STATE_PREFETCHED:
                rewind();
                break;

            case STATE_STARTED:
                return;   //state requested has been achieved - nothing to do.
        }

        // loopCount is read here, so a setLoopCount call made during playback takes effect on the
        // next start.
        clip.loop(loopCount);

        state = STATE_STARTED;
    }

    @Override
    public void stop()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        // The frame position is kept for the next start; a REALIZED player is also moved up to
        // STOPPED.
        clip.stop();
        state = STATE_STOPPED;
    }

    @Override
    public Control getControl(String type)
    {
        Control c = null;
        try
        {
            // A null type is caught as an exception and yields null, as does any name but the two
            // matched exactly.
            if (type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl"))
                c = new ClipVolumeControl(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return c;
    }

    @Override
    public Control[] getControls() {
        return new Control[] { new ClipVolumeControl(this) };
    }

    

    //*****************************************************************
    // Internals
    //*****************************************************************
    
    public Clip getClip()
    {
        // Returns the live clip itself, or null if the constructor failed before obtaining one.
        return clip;
    }
}
