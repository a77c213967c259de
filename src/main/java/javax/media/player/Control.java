/*
 * Declares a control that resets, reports muting, and sets and reads a level.
 */
package javax.media.player;

public interface Control
{
    void reset();

    boolean isMuted();

    int setLevel(int level);

    int getLevel();

}
