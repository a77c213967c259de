/*
 * Lets a player look up one control by type name or list all of its controls.
 */
package javax.media.player;

public interface Controllable
{
    Control getControl(String controlType);
    Control[] getControls();
}
