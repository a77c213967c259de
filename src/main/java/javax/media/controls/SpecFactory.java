/*
 * Holds a flags and mask pair and builds ControlSpec objects from it. This gives code outside the
 * package a way to obtain a spec.
 */
package javax.media.controls;

public final class SpecFactory
{
    private final int flags;
    private final int mask;

    private SpecFactory(int flags, int mask)
    {
        this.flags = flags;
        this.mask = mask;
    }

    public static SpecFactory of(int flags, int mask)
    {
        return new SpecFactory(flags, mask);
    }

    public ControlSpec build()
    {
        return new ControlSpec(flags, mask);
    }
}
