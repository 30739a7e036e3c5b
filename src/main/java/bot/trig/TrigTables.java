package bot.trig;

/**
 * TrigTables holds lookup tables for fast trigonometry.
 *
 */
public final class TrigTables {

    /**
     * List of sin values.
     */
    private static final double[] sinTable = new double[16384];

    /**
     * List of tan values.
     */
    private static final double[] tanTable = new double[262144];

    /**
     * List of acos values.
     */
    private static final double[] acosTable = new double[262144];

    /**
     * Fills the lookup tables.
     */
    public static void fillTables() {
        for (int i = 0; i < 16384; ++i) {
            sinTable[i] = Math.sin(i / 2607.5945876176133D);
        }
        for (int i = 0; i < 262144; ++i) {
            tanTable[i] = Math.tan(i / 83443.02680376363D);
            acosTable[i] = Math.acos(i / 131071D - 1D);
        }
    }

    /**
     * Table based arcsine.
     *
     * @param value number to asin
     * @return asin( value )
     */
    public static double asin(final double value) {
        return 1.5707963267948966D - acos(value);
    }

    /**
     * Table based arccosine.
     *
     * @param value number to acos, within [-1, 1]
     * @return acos( value )
     */
    public static double acos(final double value) {
        return acosTable[(int) (value * 131071D + 131071.5D)];
    }

    /**
     * Table based arctangent.
     *
     * @param value number to atan
     * @return atan( value )
     */
    public static double atan(final double value) {
        if (value >= 0D) {
            return acos(1 / Math.sqrt(value * value + 1D));
        } else {
            return -acos(1 / Math.sqrt(value * value + 1D));
        }
    }

    /**
     * Table based angle of the vector (x, y), measured from the y axis.
     *
     * @param x number to atan2
     *
     * @param y number to atan2
     *
     * @return atan2( x, y )
     */
    public static double atan2(final double x, final double y) {
        if (x >= 0D) {
            return acos(y / Math.sqrt(x * x + y * y));
        } else {
            return -acos(y / Math.sqrt(x * x + y * y));
        }
    }

}
