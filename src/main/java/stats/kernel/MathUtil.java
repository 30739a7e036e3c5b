package stats.kernel;

/**
 * Small numeric helpers.
 */
public final class MathUtil {
    private static final double INV_SQRT_2PI = 1.0 / Math.sqrt(2.0 * Math.PI);
    private static final double CUTOFF = Math.sqrt(1400.0);
    private static final double CUTOFF_VALUE = gaussianKernel(CUTOFF);

    /**
     * Clamps a value into a closed interval.
     */
    public static double clamp(final double value, final double min, final double max) {
        return Math.max(Math.min(value, max), min);
    }

    /**
     * Gaussian kernel using a bit-level exp approximation. Outside the cutoff the
     * value at the cutoff is returned.
     */
    public static double gaussianKernel(final double relativeDistance) {
        if (relativeDistance > CUTOFF || relativeDistance < -CUTOFF) return CUTOFF_VALUE;
        final long scaledExponent = (long) (relativeDistance * relativeDistance
                * (-0.5) * 1.512775E06 + 1.072632447E09);
        return Double.longBitsToDouble(scaledExponent << 32) * INV_SQRT_2PI;
    }

    /**
     * Triangular kernel; NaN and distances beyond 1 give 0.
     */
    public static double triangularKernel(final double normalizedDistance) {
        final double absoluteDistance = Math.abs(normalizedDistance);
        if (!(absoluteDistance <= 1.0)) return 0.0;
        return 1.0 - absoluteDistance;
    }

    /**
     * Signum without branch on equality. NaN is collapsed to 0.
     */
    public static int signum(final double value) {
        if (value > 0.0) return 1;
        if (value < 0.0) return -1;
        return 0;
    }
}
