/*
 * Builds a player for a stream from its content type, choosing the player class by a
 * case-insensitive match on the type.
 */
package javax.media.player;

import java.io.InputStream;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public final class PlayerManager
{
    private static String TONE_LOCATION = "device://tone";
    private final static String[] SUPPORTED_TYPES =
    {
        "audio/x-wav",
        "audio/basic",
        "audio/mpeg",
        "audio/midi",
        "audio/x-tone-seq",
    };

    public static Player createPlayer(InputStream stream, String type)
        throws PlayerException
    {
        BasePlayer result = null;

        // A null type matches neither branch and ends in the unsupported-type exception.
        if ("audio/midi".equalsIgnoreCase(type))
        {
            // The player constructors catch their own load failures, so a stream that cannot be
            // read still returns a player, left in STATE_UNREALIZED.
            result = new MidiPlayer(stream);
        }
        else if ("audio/x-wav".equalsIgnoreCase(type))
        {
            result = new WavPlayer(stream);
        }
        if (result == null)
        {
            throw new PlayerException("Type not supported: " + type);
        }
        return result;
    }

    private static Player createUnsupported()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private static void unimplemented()
    {
        throw new NotImplementedException();
    }    
}
