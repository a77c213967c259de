/*
 * Names the events a player can post and the callback that receives them. handleEvent takes no
 * arguments, so a listener is told only that some event occurred.
 */
package javax.media.player;

public interface PlayerListener
{
    public static final String EVENT_STARTED = "started";
    public static final String EVENT_STOPPED = "stopped";
    public static final String EVENT_STOPPED_AT_TIME = "stoppedAtTime";
    public static final String EVENT_END_OF_MEDIA = "endOfMedia";
    public static final String EVENT_DURATION_UPDATED = "durationUpdated";
    public static final String EVENT_DEVICE_UNAVAILABLE = "deviceUnavailable";
    public static final String EVENT_DEVICE_AVAILABLE = "deviceAvailable";
    public static final String EVENT_VOLUME_CHANGED = "volumeChanged";
    public static final String EVENT_SIZE_CHANGED = "sizeChanged";
    public static final String EVENT_ERROR = "error";
    public static final String EVENT_CLOSED = "closed";
    public static final String EVENT_RECORD_STARTED = "recordStarted";
    public static final String EVENT_RECORD_STOPPED = "recordStopped";
    public static final String EVENT_RECORD_ERROR = "recordError";
    public static final String EVENT_BUFFERING_STARTED   = "bufferingStarted";
    public static final String EVENT_BUFFERING_STOPPED   = "bufferingStopped";
    
    /**
     * MidiPlayer posts started and stopped, and WavPlayer posts endOfMedia, each through
     * BasePlayer.postEvent, which calls this on every registered listener.
     */
    void handleEvent();
}
