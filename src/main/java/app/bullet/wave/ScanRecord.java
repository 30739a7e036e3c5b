/*
 * Holds one observation of a named enemy: where and when it was seen, plus its energy, heading,
 * velocity, bearing and distance at that moment. Every field is final and set once in the
 * constructor, and each getter returns its field unchanged. Bearing and distance are readable only
 * from this package.
 */
package app.bullet.wave;

import java.io.Serializable;

public final class ScanRecord implements Serializable {

    private final String enemyName;
    private final Location position;
    private final RoundTime time;
    private final double energy;
    private final double heading;
    private final double velocity;
    private final double bearing;
    private final double distance;

    /**
     * Stores every argument as given, without checks. The position and time objects are kept by
     * reference.
     */
    public ScanRecord(final String enemyName, final Location position,
            final RoundTime time, final double energy, final double heading,
            final double velocity, final double bearing, final double distance) {
        this.enemyName = enemyName;
        this.position = position;
        this.time = time;
        this.energy = energy;
        this.heading = heading;
        this.velocity = velocity;
        this.bearing = bearing;
        this.distance = distance;
    }

    public final String getName() {
        return enemyName;
    }

    public final RoundTime getTime() {
        return time;
    }

    public final Location getPosition() {
        return position;
    }

    public final double getEnergy() {
        return energy;
    }

    public final double getHeading() {
        return heading;
    }

    public final double getVelocity() {
        return velocity;
    }

    /**
     * Package-private, like getDistance, so only code in this package can read the bearing.
     */
    final double getBearing() {
        return bearing;
    }

    final double getDistance() {
        return distance;
    }

    /**
     * The enemy name is left out, so scans of two enemies with matching values print the same.
     */
    public final String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append("Scan[");
        buffer.append("position=" + position);
        buffer.append(", time=" + time);
        buffer.append(", energy=" + energy);
        buffer.append(", heading=" + heading);
        buffer.append(", velocity=" + velocity);
        buffer.append(", bearing=" + bearing);
        buffer.append(", distance=" + distance);
        buffer.append("]");
        return buffer.toString();
    }
}
