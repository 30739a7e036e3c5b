/*
 * Bundles the largest escape angle and its destination point for each of two turning directions,
 * all fixed at construction, and picks one of each by the sign of a side value. The getters hand
 * out the stored Point2D.Double instances themselves, so changing a returned point changes this
 * object's point.
 */
package stats.kernel;

import java.awt.geom.Point2D;

/**
 * Maximum escape angles and the matching destination points for each direction.
 */
public final class MaxEscapeAngle {
    private final double clockwiseAngle;
    private final double counterClockwiseAngle;
    private final Point2D.Double clockwiseDestination;
    private final Point2D.Double counterClockwiseDestination;

    public MaxEscapeAngle(final double clockwiseAngle, final double counterClockwiseAngle,
                          final Point2D.Double clockwiseDestination,
                          final Point2D.Double counterClockwiseDestination) {
        this.clockwiseAngle = clockwiseAngle;
        this.counterClockwiseAngle = counterClockwiseAngle;
        this.clockwiseDestination = clockwiseDestination;
        this.counterClockwiseDestination = counterClockwiseDestination;
    }

    /**
     * A non-negative side, including 0.0, selects the clockwise angle; a negative side or NaN,
     * which fails the >= test, selects the counter-clockwise one.
     */
    public final double angleFor(final double side) {
        return (side >= 0.0d) ? this.clockwiseAngle : this.counterClockwiseAngle;
    }

    /**
     * Same sign rule as angleFor but on an int, so side 0 also maps to the clockwise destination.
     */
    public final Point2D.Double destinationFor(final int side) {
        return (side >= 0) ? this.clockwiseDestination : this.counterClockwiseDestination;
    }

    public final Point2D.Double getClockwiseDestination() {
        return this.clockwiseDestination;
    }

    public final Point2D.Double getCounterClockwiseDestination() {
        return this.counterClockwiseDestination;
    }

    @Override
    public final String toString() {
        return "MaxEscapeAngle[clockwise=" + this.clockwiseAngle
                + ", counterClockwise=" + this.counterClockwiseAngle
                + ", clockwiseDestination=" + this.clockwiseDestination
                + ", counterClockwiseDestination=" + this.counterClockwiseDestination + "]";
    }
}
