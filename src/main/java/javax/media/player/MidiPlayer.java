/*
 * Plays a MIDI sequence read from a stream on the default system sequencer, keeping its own int
 * state beside the sequencer's. The constructor loads and opens everything and leaves the player
 * STOPPED. Realize, prefetch, start, stop and rewind move between states, and close releases the
 * sequencer for good, since no method leaves STATE_UNREALIZED. Start and stop post events to the
 * listeners held by BasePlayer.
 */
package javax.media.player;

import java.io.InputStream;

import javax.a.c.audio.MidiVolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public final class MidiPlayer extends BasePlayer
{
    private Sequence sequence;
    private Sequencer sequencer;
    /**
     * Package-private, unlike the other fields, so code in this package can read or change it; it
     * starts at 0, which is STATE_UNREALIZED.
     */
    int state;

    public MidiPlayer(InputStream in)
    {
        // On any failure the trace is printed and state stays STATE_UNREALIZED, so the lifecycle
        // and time methods throw IllegalStateException and close does nothing.
        try
        {
            sequence = MidiSystem.getSequence(in);
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence(sequence);
            sequencer.addMetaEventListener(new MetaListener(this));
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
        // Returning early lets close be called more than once.
        if (state == STATE_UNREALIZED)
        {
            return;
        }
        if (sequencer.isRunning())
        {
            sequencer.stop();
        }
        if (sequencer.isOpen())
        {
            sequencer.close();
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
        // Reached from STOPPED or STARTED, which rank above PREFETCHED; playback halts and the
        // state drops to REALIZED, so the next start rewinds to 0.
        if (sequencer.isRunning())
        {
            sequencer.stop();
        }

        state = STATE_REALIZED;
    }

    @Override
    public String getContentType()
    {
        return "audio/midi";
    }


    @Override
    public long getDuration()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }

        return sequencer.getMicrosecondLength();
    }

    @Override
    public long getMediaTime()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }

        return sequencer.getMicrosecondPosition();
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
            if (sequencer.isRunning())
            {
                sequencer.stop();
            }
            sequencer.setMicrosecondPosition(0);
            state = STATE_STOPPED;
        }
        catch (Exception e)
        {
            // Sequencer failures are rethrown as PlayerException carrying only the message.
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
        // STOPPED and STARTED rank above PREFETCHED, so only REALIZED moves up.
        if (state >= STATE_PREFETCHED)
        {
            return;
        }
        state = STATE_PREFETCHED;
    }

    @Override
    public void setLoopCount(int count)
    {
        // -1 loops until stopped; n plays n times, which is n - 1 repeats of the sequence.
        this.sequencer.setLoopCount(count == -1 ? Sequencer.LOOP_CONTINUOUSLY : count - 1);
    }

    @Override
    public long setMediaTime(long now)
    {
        if (state == STATE_REALIZED || state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        sequencer.setMicrosecondPosition(now);
        // Returns the position the sequencer reports after the seek, in microseconds, rather than
        // the argument.
        return sequencer.getMicrosecondPosition();
    }

    @Override
    public void start() throws PlayerException
    {
        // REALIZED and PREFETCHED rewind to 0 first; STOPPED matches no case and resumes where
        // stop left off.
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

        sequencer.start();

        state = STATE_STARTED;
        postEvent(PlayerListener.EVENT_STARTED, null);
    }

    @Override
    public void stop()
    {
        if (state == STATE_UNREALIZED)
        {
            throw new IllegalStateException();
        }
        // Also accepted from REALIZED, which this moves up to STOPPED; the position is kept for
        // the next start.
        sequencer.stop();
        state = STATE_STOPPED;
        postEvent(PlayerListener.EVENT_STOPPED, null);
    }

    @Override
    public Control getControl(String type)
    {
        Control c = null;
        // A null type throws inside the try and is caught, so null is returned, as it is for any
        // name but the two matched exactly.
        try
        {
            if (type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl"))
                c = new MidiVolumeControl(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return c;
    }

    @Override
    public Control[] getControls()
    {
        // Builds a fresh volume control on each call.
        return new Control[]{new MidiVolumeControl(this)};
    }
    

    //*****************************************************************
    // Internals
    //*****************************************************************
    
    public Sequencer getSequencer()
    {
        // Returns the live sequencer itself, or null if the constructor failed before obtaining
        // one.
        return sequencer;
    }
}
