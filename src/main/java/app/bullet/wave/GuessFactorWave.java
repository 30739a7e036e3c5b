/*
 * Wave that turns an observed direction into a guess factor: the angle from its reference bearing,
 * signed by the direction and divided by the profile value for that angle. The offset is set
 * either from a position the wave has reached or from a bullet's heading. getFactor maps a
 * sample's offset back to an absolute angle for this wave. draw renders the escape edges, the
 * reference bearing line and two arcs, coloured by whether the wave is a BulletWave and whether it
 * is virtual.
 */
package app.bullet.wave;

import java.awt.Color;
import java.awt.Graphics2D;

import mn.targeting.BulletWave;
import app.movement.EnemyWave;
import bot.core.Geometry;
import bot.core.RobotState;
import robocode.Bullet;
import stats.kernel.MaxEscapeAngle;

/**
 * Abstract base for guess-factor-tracking waves.
 *
 * <p>Tracks a target's angular offset relative to the wave, normalized
 * by the escape angle.</p>
 *
 * <p>This class is MUTABLE and NOT THREAD-SAFE.</p>
 */
public abstract class GuessFactorWave extends Wave {

    /** Color used for rendering bullet waves. */
    protected static final Color safeColor = new Color(0f, 1f, 0f, 0.25f);

    /**
     * Translucent red used for waves that are not BulletWave instances.
     */
    private static Color dangerColor = new Color(1f, 0f, 0f, 0.25f);

    private String name;

    /** Reference bearing of the wave at fire time. */
    private final double bearing;

    /** Direction sign applied to the guess factor. */
    private final int direction;

    /** GuessFactor offset, normalized by the escape angle. */
    private double offset;

    /**
     * Both match values are only stored and returned through the accessors below.
     */
    private double matchDistanceSquared;
    private double matchDistance;

    public GuessFactorWave(String name, Location origin, RoundTime fireTime,
                           double bulletPower, double bearing,
                           int direction, MaxEscapeAngle range) {
        super(origin, fireTime, bulletPower, range);
        this.name = name;
        this.bearing = bearing;
        this.direction = direction;
    }

    /**
     * For example, an angle of 0.3 rad from the bearing, direction -1 and a profile value of 0.6
     * give an offset of -0.5. A non-positive profile value leaves the offset at 0.
     */
    public final void updateFromPosition(double x, double y) {
        double abs = Geometry.absoluteBearing(
                this.getOrigin().getX(), this.getOrigin().getY(), x, y);
        double angle = Geometry.normalizeRelativeAngle(abs - this.bearing);
        double mea = this.getProfileValue(angle);
        this.offset = mea > 0d ? angle * this.direction / mea : 0d;
    }

    protected final void resetOffset(double v) {
        this.offset = 0d;
    }

    /**
     * Same calculation as updateFromPosition, except the angle comes from the bullet's heading
     * rather than a position.
     */
    public final void updateFromBullet(Bullet bullet) {
        double angle = Geometry.normalizeRelativeAngle(bullet.getHeadingRadians() - this.bearing);
        double mea = this.getProfileValue(angle);
        this.offset = mea > 0d ? angle * this.direction / mea : 0d;
    }

    public final double getBearing() {
        return this.bearing;
    }

    protected final int getDirection() {
        return this.direction;
    }

    public final double getOffset() {
        return this.offset;
    }

    /**
     * Applies the sample's stored offset with this wave's direction and profile, giving an
     * absolute angle around this wave's bearing. The argument must actually be a GuessFactorWave,
     * or the cast throws.
     */
    public final double getFactor(EnemyWave sample) {
        double gf = ((GuessFactorWave) sample).offset;
        return this.bearing + gf * this.direction
                * this.getProfileValue(gf * this.direction);
    }

    public abstract boolean isVirtual();

    public void draw(Graphics2D g, RobotState self, WaveManager waveManager) {
        long time = self.getTime();

        if (this instanceof BulletWave) {
            g.setColor(safeColor);
        } else {
            g.setColor(dangerColor);
        }

        // Edge line at bearing minus the profile value for -1, with length equal to the distance
        // travelled so far.
        g.drawLine(
                (int) Math.round(this.getOrigin().getX()),
                (int) Math.round(this.getOrigin().getY()),
                (int) Math.round(this.getOrigin().getX() + Math.sin(this.bearing - this.getProfileValue(-1d)) * this.getDistanceTraveled(time)),
                (int) Math.round(this.getOrigin().getY() + Math.cos(this.bearing - this.getProfileValue(-1d)) * this.getDistanceTraveled(time))
        );

        // Opposite edge line, at bearing plus the profile value for +1.
        g.drawLine(
                (int) Math.round(this.getOrigin().getX()),
                (int) Math.round(this.getOrigin().getY()),
                (int) Math.round(this.getOrigin().getX() + Math.sin(this.bearing + this.getProfileValue(1d)) * this.getDistanceTraveled(time)),
                (int) Math.round(this.getOrigin().getY() + Math.cos(this.bearing + this.getProfileValue(1d)) * this.getDistanceTraveled(time))
        );

        g.drawLine(
                (int) Math.round(this.getOrigin().getX()),
                (int) Math.round(this.getOrigin().getY()),
                (int) Math.round(this.getOrigin().getX() + Math.sin(this.bearing) * this.getDistanceTraveled(time)),
                (int) Math.round(this.getOrigin().getY() + Math.cos(this.bearing) * this.getDistanceTraveled(time))
        );

        // Bounding square of the wave circle: top-left corner at origin minus radius, side of
        // twice the radius.
        int x = (int) Math.round(this.getOrigin().getX() - this.getDistanceTraveled(time));
        int y = (int) Math.round(this.getOrigin().getY() - this.getDistanceTraveled(time));
        int s = (int) Math.round(this.getDistanceTraveled(time) * 2d);
        // The constant scales radians to degrees. from is the start of the escape span, and to is
        // its width, the sum of both edge values.
        int from = (int) Math.round(57.29577951308232
                * (this.bearing - this.getProfileValue(-1d)));
        int to = (int) Math.round(57.29577951308232
                * (this.getProfileValue(-1d) + this.getProfileValue(1d)));
        int fromEnd = from + to;
        int toStart = 360 - to;

        if (this instanceof BulletWave) {
            g.setColor(safeColor);
        } else {
            g.setColor(dangerColor);
        }

        // Draws the remaining 360 - to degrees of the circle, starting where the escape arc ends,
        // in the translucent colour.
        g.drawArc(x, y, s, s, fromEnd, toStart);

        if (this instanceof BulletWave) {
            if (this.isVirtual()) {
                g.setColor(safeColor);
            } else {
                g.setColor(Color.GREEN);
            }
        } else {
            g.setColor(Color.RED);
        }

        // Draws the escape span itself: solid green for a real BulletWave, translucent green for a
        // virtual one, and red for any other wave.
        g.drawArc(x, y, s, s, from, to);
    }

    public final void setMatchDistanceSquared(double distanceSquared) {
        this.matchDistanceSquared = distanceSquared;
    }

    public final double getMatchDistanceSquared() {
        return this.matchDistanceSquared;
    }

    public final void setMatchDistance(double distance) {
        this.matchDistance = distance;
    }

    public final double getMatchDistance() {
        return this.matchDistance;
    }

    public final String getName() {
        return this.name;
    }
}
