package javax.media.transform;

import com.ses.j2em.Defaults;
import com.ses.j2em.PlatformServices;

import javax.media.controls.BaseControl;
import javax.media.controls.ControlSpec;
import javax.media.controls.SpecFactory;

/**
 * Keeps its own bit set of the flags passed through setFlag and clearFlag, alongside whatever the
 * base class records.
 */
public abstract class FlagControl extends BaseControl
{
    private static int
        VALUE_2       = 2,
        VALUE_64      = 64,
        VALUE_4       = 4,
        VALUE_32      = 32,
        VALUE_256     = 256,
        VALUE_512     = 512,
        VALUE_1024    = 1024,
        VALUE_2048    = 2048,
        VALUE_4096    = 4096;

    private int flags;
    private SpecFactory spec = SpecFactory.of(Defaults.DEFAULT_FLAGS, Defaults.DEFAULT_MASK);

    protected FlagControl()
    {
    }

    //--- ABSTRACT CLASS IMPLEMENTATION

    @Override
    protected final void applySpec(ControlSpec spec)
    {
    }

    //--- PRIVATE METHODS

    private void reset()
    {
        int flagsDefault = Defaults.DEFAULT_FLAGS;
        int maskDefault = Defaults.DEFAULT_MASK;

        int initialFlags = flagsDefault;
        int offsetX      = 0;
        int offsetY      = 0;

        PlatformServices.getInstance().trace();
    }

    private static void applyFlags(int currentFlags, int newFlags, int newMask, int affectedFlags)
    {
        PlatformServices.getInstance().trace();
    }

    //--- INTERNAL METHODS

    private ControlSpec getSpec()
    {
        return spec.build();
    }

    private int getFlags()
    {
        return flags;
    }

    //--- OVERRIDES OF 'BaseControl'

    /**
     * Sets the bit belonging to the given flag in the local flag set
     * (index 0 is ignored) and passes the flag on to the base class.
     * 
     * @param flag the flag to be set
     */
    @Override
    public final void setFlag(int flag)
    {
        int bit;
        // A bit index of 0 leaves the local set unchanged, but the base class still receives the
        // flag below.
        if ((bit = bitIndexOf(flag)) != 0)
        {
            // Java masks int shift counts to five bits, so index 32 sets bit 0 and index 31 sets
            // the sign bit.
            flags |= 1 << bit;
        }
        super.setFlag(flag);
    }

    /**
     * Clears the bit belonging to the given flag in the local flag set
     * (index 0 is ignored) and passes the flag on to the base class.
     * 
     * @param flag the flag to be cleared
     */
    @Override
    public final void clearFlag(int flag)
    {
        int bit;
        if ((bit = bitIndexOf(flag)) != 0)
        {
            flags &= ~(1 << bit);
        }
        super.clearFlag(flag);
    }
}
