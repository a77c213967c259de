/*
 * Holds the listener set for subclasses and notifies each listener when a subclass posts an event.
 */
package javax.media.player;

import java.util.HashSet;
import java.util.Set;

public abstract class BasePlayer implements Player
{
    /**
     * A HashSet, so adding a listener twice keeps one entry, and the notification order is not
     * fixed.
     */
    private final Set listeners = new HashSet();

    @Override
    public final void addListener(PlayerListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(PlayerListener listener)
    {
        listeners.remove(listener);
    }

    public final void postEvent(String event, Object eventData)
    {
        for (Object l : listeners)
        {
            ((PlayerListener) l).handleEvent();
        }
    }
}
