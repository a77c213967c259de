package javax.media.player;

import java.util.HashSet;
import java.util.Set;

import com.common.player.event.StreamLink;

public abstract class BasePlayer implements Player
{
    /**
     * A HashSet ignores duplicate registrations, so one removeListener call drops a listener that
     * was added twice.
     */
    private final Set listeners = new HashSet();

    @Override
    public final void addListener(StreamLink listener)
    {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(StreamLink listener)
    {
        listeners.remove(listener);
    }

    public final void postEvent(String event, Object eventData)
    {
        // listeners are iterated but not notified
        for (Object l : listeners)
        {
        }
    }
}
