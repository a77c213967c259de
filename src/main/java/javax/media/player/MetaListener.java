package javax.media.player;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

/**
 * The sequencer's meta listener: at the end of the track the player falls back to PREFETCHED, so
 * start plays the sequence again from the beginning, and posts EVENT_END_OF_MEDIA.
 */
final class MetaListener implements MetaEventListener
{
    private static final int END_OF_TRACK = 47;
    private final MidiPlayer player;

    MetaListener(MidiPlayer player)
    {
        this.player = player;
    }

    @Override
    public void meta(MetaMessage message)
    {
        if (message.getType() == END_OF_TRACK && player.state == Player.STATE_STARTED)
        {
            player.state = Player.STATE_PREFETCHED;
            player.postEvent(PlayerListener.EVENT_END_OF_MEDIA, null);
        }
    }
}
