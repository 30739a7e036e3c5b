/*
 * Abstract base for an expanding circle fired from an origin at a given tick and power. Its radius
 * grows each tick by the bullet speed for that power, and the methods test points against that
 * radius.
 */
package app.bullet.wave;

import java.io.Serializable;

import bot.core.Geometry;
import bot.core.RobotState;
import stats.kernel.MaxEscapeAngle;
import robocode.Rules;

public abstract class Wave implements Serializable {

    private final Location origin;
    private final RoundTime fireTime;
    private final double power;
    /**
     * Transient, so default serialization skips it and a deserialized wave has no profile.
     */
    private final transient MaxEscapeAngle profile;

    public Wave(final Location origin, final RoundTime fireTime,
            final double power, final MaxEscapeAngle profile) {
        this.origin = origin;
        this.fireTime = fireTime;
        this.power = power;
        this.profile = profile;
    }

    public final double getPower() {
        return power;
    }

    public final double getProfileValue(final double angle) {
        return profile.angleFor(angle);
    }

    public final MaxEscapeAngle getProfile() {
        return profile;
    }

    public final double getDistanceTraveled(final long time) {
        // Radius after the fire tick; at power 2 the bullet speed is 14, so ten ticks later the
        // wave has covered 140.
        return Rules.getBulletSpeed(power) * (time - fireTime.getTime());
    }

    private double distanceFrom(final double x, final double y) {
        return Geometry.distance(origin.getX(), origin.getY(), x, y);
    }

    public final double getArrivalTime(final double x, final double y,
            final long time) {
        // Remaining gap divided by bullet speed, added to the given tick: 70 units left at speed
        // 14 arrives 5 ticks later.
        return (distanceFrom(x, y) - getDistanceTraveled(time))
                / Rules.getBulletSpeed(power) + time;
    }

    public final boolean isInRange(final double x, final double y,
            final long time) {
        final double distance = getDistanceTraveled(time);
        // True while any corner of the 36-by-36 box centred on the point lies beyond the radius,
        // so it turns false only once the wave has passed the whole box.
        if (distanceFrom(x - 18, y - 18) > distance) return true;
        else if (distanceFrom(x + 18, y - 18) > distance) return true;
        else if (distanceFrom(x - 18, y + 18) > distance) return true;
        else if (distanceFrom(x + 18, y + 18) > distance) return true;
        return false;
    }

    public final boolean hasReached(final double x, final double y,
            final long time) {
        if (distanceFrom(x, y) < getDistanceTraveled(time)) return true;
        return false;
    }

    public final Location getOrigin() {
        return origin;
    }

    public final double getDistanceAtAngle(final double absoluteBearing,
            final RobotState robot) {
        final long time = robot.getTime();
        final double waveTravelDistance = getDistanceTraveled(time);
        // Point on the wavefront along the given bearing, with the same sine-for-x, cosine-for-y
        // convention; the result is that point's distance from the robot.
        final double x = origin.getX()
                + Math.sin(absoluteBearing) * waveTravelDistance;
        final double y = origin.getY()
                + Math.cos(absoluteBearing) * waveTravelDistance;
        return Geometry.distance(x, y, robot.getX(), robot.getY());
    }

    public final RoundTime getFireTime() {
        return fireTime;
    }

}
