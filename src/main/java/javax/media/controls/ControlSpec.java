/*
 * An immutable pair of flags and mask that only this package constructs.
 */
package javax.media.controls;

public final class ControlSpec
{
    public final int flags;
    public final int mask;

    ControlSpec(int flags, int mask)
    {
        this.flags = flags;
        this.mask = mask;
    }
}
