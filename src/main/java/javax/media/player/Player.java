/*
 * Defines the player contract: listeners, an int-state lifecycle, media time, loop count and
 * controls.
 */
package javax.media.player;

public interface Player extends Controllable
{
    public static final long TIME_UNKNOWN = -1;
    /**
     * Values rise from UNREALIZED through STARTED, so checks like state >= STATE_PREFETCHED can
     * rank states.
     */
    public static final int STATE_REALIZED = 100;
    public static final int STATE_PREFETCHED = 200;
    public static final int STATE_STOPPED = 300;
    public static final int STATE_STARTED = 400;
    /**
     * Zero, so an int state field that was never assigned reads as unrealized.
     */
    public static final int STATE_UNREALIZED = 0;

    void addListener(PlayerListener listener);

    void close();

    void realize();

    long getDuration();

    long getMediaTime();

    int getState();

    String getContentType();

    void rewind() throws PlayerException;

    void prefetch();

    void removeListener(PlayerListener listener);

    void setLoopCount(int i);

    long setMediaTime(long now);

    void start() throws PlayerException;

    void stop();
}
