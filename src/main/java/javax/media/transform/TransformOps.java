package javax.media.transform;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;

public final class TransformOps
{
    private static int
        ORIENT_0 = 0,
        ORIENT_1 = 1,
        ORIENT_2 = 2,
        ORIENT_3 = 3,
        ORIENT_4 = 4,
        ORIENT_5 = 5,
        ORIENT_6 = 6,
        ORIENT_7 = 7;

    /**
     * Maps an orientation code from 0 to 7 to a transform. The translations move the result back
     * to non-negative coordinates, into a width by height area, or height by width for codes 4 to
     * 7 where the axes swap.
     */
    private static AffineTransform buildTransform(
        int orientation, int width, int height, boolean doTranslation)
    {
        AffineTransform result = new AffineTransform();
        switch (orientation)
        {
        // Steps apply to a point last to first: (x, y) scales to (-x, y), rotates to (x, -y), then
        // moves to (x, height - y).
        case 1:          // MIRROR_VERTICAL
            if (doTranslation) { result.translate(0.0, height); }
            result.rotate(Math.toRadians(180.0));
            result.scale(-1.0, 1.0);
            break;
        case 2:          // MIRROR_HORIZONTAL
            if (doTranslation) { result.translate(width, 0.0); }
            result.scale(-1.0, 1.0);
            break;
        case 3:          // ROTATE_180
            if (doTranslation) { result.translate(width, height); }
            result.rotate(Math.toRadians(-180.0));
            break;
        case 4:          // mirrored and rotated by 270
            // Here (x, y) becomes (y, x), which is already non-negative, so no translation is
            // applied.
            result.rotate(Math.toRadians(270.0));
            result.scale(-1.0, 1.0);
            break;
        case 5:          // ROTATE_90
            if (doTranslation) { result.translate(height, 0.0); }
            // (x, y) becomes (-y, x), then (height - y, x) after the translation.
            result.rotate(Math.toRadians(90.0));
            break;
        case 6:          // ROTATE_270
            if (doTranslation) { result.translate(0.0, width); }
            result.rotate(Math.toRadians(270.0));
            break;
        case 7:          // mirrored and rotated by 90
            if (doTranslation) { result.translate(height, width); }
            result.rotate(Math.toRadians(90.0));
            result.scale(-1.0, 1.0);
            break;
        case 0:          // no transformation -> identity
        default:         // unsupported -> identity
            break;
        }
        return result;
    }
    
    //--- PUBLIC STATIC INTERFACE
    
    /**
     * Creates a new AffineTransformOp instance according to the given parameters
     * and returns it. The resulting AffineTransform instance may depend on the
     * requested orientation.
     * 
     * @param orientation the orientation to be achieved
     * @param width context width
     * @param height context height
     * @param doTranslation whether the result is moved back to non-negative coordinates
     * @return the new AffineTransformOp
     */
    public static AffineTransformOp createOp(
        int orientation, int width, int height, boolean doTranslation)
    {
        AffineTransform transform = buildTransform(orientation, width, height, doTranslation);
        // Nearest-neighbour sampling copies pixels without blending them, which suits whole-pixel
        // flips and quarter turns.
        return new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    }
}
