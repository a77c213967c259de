/*
 * A checked exception for player failures, carrying only a message.
 */
package javax.media.player;

public class PlayerException extends Exception
{
    public PlayerException(String message)
    {
        super(message);
    }
}
