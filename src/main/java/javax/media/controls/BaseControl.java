package javax.media.controls;

/**
 * Base of the flag controls: records the flags raised through setFlag and clearFlag.
 */
public abstract class BaseControl
{
    protected int raisedFlags;

    protected abstract void applySpec(ControlSpec spec);

    public void setFlag(int flag)
    {
        raisedFlags |= flag;
    }

    public void clearFlag(int flag)
    {
        raisedFlags &= ~flag;
    }

    /**
     * Index of the flag's lowest set bit, 32 for 0.
     */
    protected int bitIndexOf(int flag)
    {
        return Integer.numberOfTrailingZeros(flag);
    }
}
