package bot.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.movement.EnemyWave;
import app.movement.Projection;
import stats.kernel.MathUtil;
import stats.kernel.MaxEscapeAngle;
import stats.kernel.Vector11;
import stats.kernel.Vector12;
import mn.targeting.BulletWave;
import bot.trig.TrigTables;
import app.bullet.wave.GuessFactorWave;
import app.bullet.wave.Location;
import app.bullet.wave.WaveManager;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Geometry holds geometry utilities, escape angle computations and wave
 * ranking helpers.
 */
public class Geometry {

    /**
     * Paints the waves and the projected path.
     *
     * @param g graphics to paint on
     *
     * @param waveManager tracker of the enemies and their waves
     *
     * @param projection projection of the paths
     *
     * @param robot robot state
     */
    public static void paint(final Graphics2D g, final WaveManager waveManager,
            final Projection projection, final RobotState robot) {
        // Waves are painted first so the projected points and path below draw over them.
        waveManager.paintWaves(g, robot);

        // The path line below reads the robot position through projection.robot, so it is assigned
        // before drawing.
        projection.robot = robot;
        g.setColor(Color.WHITE);
        // The cast is unchecked, so points must hold only Point2D elements or the loop throws
        // ClassCastException.
        for (Point2D p : (Collection<Point2D>) projection.points) {
            // A line whose two ends are the same point paints one pixel for each projected point.
            g.drawLine((int) (Math.round(p.getX())),
                    (int) (Math.round(p.getY())),
                    (int) (Math.round(p.getX())), (int) (Math.round(p.getY())));
        }

        g.drawLine((int) (Math.round(projection.robot.getX())),
                (int) (Math.round(projection.robot.getY())),
                (int) (Math.round(projection.x)),
                (int) (Math.round(projection.y)));

        g.drawLine((int) (Math.round(0.0)), (int) (Math.round(0.0)),
                (int) (Math.round(0.0 + Math.sin(0.0) * 0.0)),
                (int) (Math.round(0.0 + Math.cos(0.0) * 0.0)));

    }

    /**
     * The absoluteBearing method returns the bearing between the declared
     * points.
     *
     * @param x1 Starting point x.
     *
     * @param y1 Starting point y.
     *
     * @param x2 Ending point x.
     *
     * @param y2 Ending point y.
     *
     * @return the bearing between the points in radians.
     */
    public static double absoluteBearing(final double x1, final double y1,
            final double x2, final double y2) {
        // The arguments are (dx, dy), so the bearing is measured from the +y axis and grows
        // towards +x. This matches the sin-for-x, cos-for-y projections used throughout this
        // class. For example, from (0,0) to (10,0) the bearing is π/2.
        return TrigTables.atan2(x2 - x1, y2 - y1);
    }

    /**
     * computeAngleRange(base, source, bulletPower, ...)
     *
     * @param base base position
     *
     * @param source target location
     *
     * @param bulletPower strength of bullet to estimate
     *
     * @param info battlefield measurements
     *
     * @return range of escape angles
     */
    public static MaxEscapeAngle computeAngleRange(final Point2D.Double base,
                final Point2D.Double source, final double bulletPower,
                final RobotState info) {

        // Bullet speed follows the rules as 20 - 3 × power, so power 2 gives 14. The result holds
        // the clockwise (max) and counter-clockwise (min) escape angles as non-negative
        // magnitudes, counting only points a robot can occupy.
        double bulletSpeed = Rules.getBulletSpeed(bulletPower);

        // distance from base to source
        double distance = distance(base.x, base.y, source.x, source.y);

        // Collection of intercept points
        Collection collection = new ArrayList();

        // first, calculate direct paths on both sides
        double myDirectAngle = absoluteBearing(base.x, base.y, source.x, source.y);
        // The target runs perpendicular at MAX_VELOCITY (8), and the sine of the escape angle is
        // the ratio of the two speeds. For powers 0.1 to 3 the speed is 11 to 19.7, so 8 / speed
        // stays below 1 and asin is defined. Power 2 gives asin(8/14) ≈ 0.608 rad.
        double escapeAngle = TrigTables.asin(Rules.MAX_VELOCITY / bulletSpeed);
        // This is the hypotenuse: the bullet flies d / cos(e) while the target moves d · tan(e).
        // With d = 400 and e ≈ 0.608 those are about 487 and 279 pixels.
        double preciseDistance = distance / Math.cos(escapeAngle);

        double x = base.x + Math.sin(myDirectAngle + escapeAngle) * preciseDistance;
        double y = base.y + Math.cos(myDirectAngle + escapeAngle) * preciseDistance;
        collection.add(new Point2D.Double(x, y));
        // other side
        x = base.x + Math.sin(myDirectAngle - escapeAngle) * preciseDistance;
        y = base.y + Math.cos(myDirectAngle - escapeAngle) * preciseDistance;
        collection.add(new Point2D.Double(x, y));

        // then add circular paths, intersecting with walls
        double wallDistance = 18.0;
        // check wall at y = 18
        addXIntersections(wallDistance, bulletSpeed, base, source, collection);
        // check wall at the far y
        double maxY = info.getBattlefieldHeight() - 18.0;
        addXIntersections(maxY, bulletSpeed,
                base, source, collection);
        // check wall at x = 18
        addYIntersections(wallDistance, bulletSpeed, base, source, collection);
        // check wall at the far x
        double maxX = info.getBattlefieldWidth() - 18.0;
        addYIntersections(maxX, bulletSpeed, base,
                source, collection);

        // find the extreme angles among points inside the field

        double maxEscapeAngle = 0.0;
        // Both extremes start at 0 with their points at source, so a side with no in-field point
        // reports angle 0 and the source itself.
        double minEscapeAngle = 0.0;
        Point2D.Double maxPoint = source;
        Point2D.Double minPoint = source;
        for (Point2D.Double point : (Iterable<Point2D.Double>) collection) {
            // Only points a robot's center can reach count, at least 18 px (half its 36 px width)
            // from every wall, with inclusive bounds. Roots outside this box, including the
            // direct-path points, are dropped here.
            if (point.x >= wallDistance && point.y >= wallDistance
                    && point.x <= info.getBattlefieldWidth() - 18.0
                    && point.y <= info.getBattlefieldHeight() - 18.0) {
                // Positive relative angles are clockwise of the direct bearing, negative ones
                // counter-clockwise.
                double angle = normalizeRelativeAngle(absoluteBearing(base.x, base.y,
                        point.x, point.y) - myDirectAngle);
                if (angle > maxEscapeAngle) {
                    maxEscapeAngle = angle;
                    maxPoint = point;
                }
                if (angle < minEscapeAngle) {
                    minEscapeAngle = angle;
                    minPoint = point;
                }
            }
        }

        // The min angle is negated so both values are returned as non-negative magnitudes.
        return new MaxEscapeAngle(maxEscapeAngle, -minEscapeAngle, maxPoint, minPoint);
    }

    /**
     * addXIntersections adds the intercept points on a horizontal wall.
     *
     * @param wallY y coordinate of the wall
     *
     * @param bulletSpeed bullet velocity
     *
     * @param base base point
     *
     * @param source target position
     *
     * @param collection holder of points
     */
    private static void addXIntersections(final double wallY, final double bulletSpeed,
                                          final Point2D.Double base, final Point2D.Double source,
                                          final Collection collection) {
        double x1 = base.x;
        double y1 = base.y;
        double x2 = source.x;
        double y2 = source.y;
        // Solves for points on the line y = wallY that a bullet from base and a full-speed target
        // from source reach at the same time: |p - base|² / vb² = |p - source|² / 8². Expanded in
        // x this gives a, b and c below. Bullets are always faster than 8, so eb1 < eb2 and a is
        // negative, never zero.
        double eb1 = 1.0 / (bulletSpeed * bulletSpeed),
                eb2 = 1.0 / (Rules.MAX_VELOCITY * Rules.MAX_VELOCITY);
        // these are the quadratic equation variables
        double a = eb1 - eb2, b = 2 * (eb2 * x2 - eb1 * x1),
                c = eb1 * (x1 * x1 + (wallY - y1) * (wallY - y1))
                        - eb2 * (x2 * x2 + (wallY - y2) * (wallY - y2));
        // calculate determinant, aka b^2 - 4ac
        double det = b * b - 4 * a * c;
        // make sure we don't have a sqrt of a negative number
        if (det >= 0) {
            // Roots are computed only when det is non-negative; otherwise the wall line misses the
            // equal-time curve and nothing is added.
            double root1;
            double root2;
            // With b non-zero, |temp| is at least |b| / 2, so c / temp is defined. Using the
            // product of roots, c / a, avoids subtracting nearly equal numbers.
            if (b != 0) {
                // numerically stable form of the quadratic formula
                double temp = -.5
                        * (b + MathUtil.signum(b) * Math.sqrt(det));
                root1 = temp / a;
                root2 = c / temp;
            } else {
                // With b zero the roots are ±sqrt(det) / (2a).
                root1 = Math.sqrt(det) / a * 0.5D;
                root2 = -root1;
            }
            // Both roots are added even when off the field, because computeAngleRange filters
            // them.
            collection.add(new Point2D.Double(root1, wallY));
            collection.add(new Point2D.Double(root2, wallY));
        }
    }

    /**
     * addYIntersections adds the intercept points on a vertical wall.
     *
     * @param wallX x coordinate of the wall
     *
     * @param bulletSpeed bullet velocity
     *
     * @param base base point
     *
     * @param source target position
     *
     * @param collection holder of points
     */
    private static void addYIntersections(final double wallX, final double bulletSpeed,
                                          final Point2D.Double base, final Point2D.Double source,
                                          final Collection collection) {
        // This is the same equation as addXIntersections with x and y swapped; the unknown is y
        // along the line x = wallX.
        double x1 = base.x;
        double y1 = base.y;
        double x2 = source.x;
        double y2 = source.y;
        double eb1 = 1.0 / (bulletSpeed * bulletSpeed),
                eb2 = 1.0 / (Rules.MAX_VELOCITY * Rules.MAX_VELOCITY);
        // these are the quadratic equation variables
        double a = eb1 - eb2, b = 2 * (eb2 * y2 - eb1 * y1),
                c = eb1 * (y1 * y1 + (wallX - x1) * (wallX - x1))
                        - eb2 * (y2 * y2 + (wallX - x2) * (wallX - x2));
        // calculate determinant, aka b^2 - 4ac
        double det = b * b - 4 * a * c;
        // make sure we don't have a sqrt of a negative number
        if (det >= 0) {
            double root1;
            double root2;
            if (b != 0) {
                // numerically stable form of the quadratic formula
                double temp = -.5
                        * (b + MathUtil.signum(b) * Math.sqrt(det));
                root1 = temp / a;
                root2 = c / temp;
            } else {
                root1 = Math.sqrt(det) / a * 0.5D;
                root2 = -root1;
            }

            collection.add(new Point2D.Double(wallX, root1));
            collection.add(new Point2D.Double(wallX, root2));
        }
    }

    /**
     * Smallest angle to any of the four walls in the given direction.
     */
    public static double wallEscapeAngle(final Point2D.Double base,
            final double distance, final double head_on, final int direction,
            final RobotState info) {
        // Each wall passes its distance from base less the 18 px margin, and head_on turned by a
        // quarter-turn step, so one formula serves all four walls. A wall out of reach returns
        // infinity and drops out of the minimum; if all four are out of reach, the result is
        // infinity.
        return Math.min(
                Math.min(Math.min(
                        wallAngle(info.getBattlefieldHeight()
                                - 18.0 - base.getY(), distance,
                                head_on - Math.PI / 2, direction),
                        wallAngle(info.getBattlefieldWidth()
                                - 18.0 - base.getX(), distance,
                                head_on + Math.PI, direction)),
                        wallAngle(
                                base.getY() - 18.0, distance,
                                head_on + Math.PI / 2, direction)),
                wallAngle(
                        base.getX() - 18.0, distance, head_on, direction));
    }

    /**
     * Angle to a single wall; infinite if the wall is out of reach.
     */
    private static double wallAngle(final double wallDistance,
            final double distance, final double head_on,
            final int direction) {
        // A wall beyond the radius cannot be touched and must not limit the angle. When
        // wallDistance is non-negative, this guard also keeps the acos argument's magnitude below
        // 1.
        if (distance <= wallDistance) {
            return Double.POSITIVE_INFINITY;
        }
        // The result is normalized into [0, 2π).
        return Utils.normalAbsoluteAngle(direction * (TrigTables.acos(-
                direction * wallDistance / distance) + direction * (Math.PI / 2)
                - head_on));
    }

    /**
     * Returns the distance between the points (x1, y1) and (x2, y2).
     */
    public static double distance(final double x1, final double y1, final double x2,
                      final double y2) {
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * normalizeRelativeAngle( angle )
     *
     * @param angle angle to normalize
     *
     * @return normalized angle
     */
    public static double normalizeRelativeAngle(final double angle) {
        // A single modulo with no loop, so the cost does not grow with the input. Results lie in
        // [-π, π]: exactly π passes through unchanged, while 3π maps to -π. For example, 3π/2
        // gives -π/2.
        if (angle > Math.PI) {
            return (angle + Math.PI) % (2 * Math.PI) - Math.PI;
        } else if (angle < -Math.PI) {
            // Java's % keeps the sign of the dividend, which is negative here, so the remainder is
            // in (-2π, 0] before π is added. For example, -3π/2 gives π/2.
            return (angle - Math.PI) % (2 * Math.PI) + Math.PI;
        } else {
            return angle;
        }
    }

    /**
     * normalizeAbsoluteAngle( angle )
     *
     * @param angle angle to normalize
     *
     * @return normalized angle
     */
    public static double normalizeAbsoluteAngle(final double angle) {
        // The result lies in [0, 2π); -π/2 gives 3π/2. Each pass moves one full turn, so the input
        // must be finite: adding 2π to infinity leaves it unchanged. NaN fails both tests and is
        // returned as is.
        double bearing = angle;
        while (bearing < 0) {
            bearing += 2D * Math.PI;
        }
        while (bearing >= 2D * Math.PI) {
            bearing -= 2D * Math.PI;
        }
        return bearing;
    }

    /**
     * chooseDirection picks a heading perpendicular to the given direction.
     *
     * @param location location to test against.
     *
     * @param direction reference direction in radians.
     *
     * @param info robot state.
     *
     * @return direction
     */
    public static double chooseDirection(final Location location, final double direction,
                         final RobotState info) {
        // Convert offset to a relative angle
        double offset = normalizeRelativeAngle(direction -
                absoluteBearing(location.getX(),
                        location.getY(), info.getX(),
                        info.getY()));
        // next_x and next_y are where location would be after moving this distance along
        // direction.
        double dist = distance(location.getX(), location.getY(), info.getX(),
                info.getY());
        double next_x = location.getX() + Math.sin(direction) * dist;
        double next_y = location.getY() + Math.cos(direction) * dist;
        // This is a box test of 18 px on each axis, not a circle.
        boolean near = (Math.abs(info.getX() - next_x) <= 18.0 && Math.abs(info
                .getY() - next_y) <= 18.0);
        // 36 px is twice the 18 px wall margin. The wall branch needs both conditions to hold.
        if (near
                && (next_x <= 36.0
                        || next_x >= info.getBattlefieldWidth() - 36.0
                        || next_y >= info
                                .getBattlefieldHeight() - 36.0 || next_y <= 36.0)) {
            // near a wall: turn towards the side of the field center
            double centerx = info.getBattlefieldWidth() / 2;
            double centery = info.getBattlefieldHeight() / 2;
            double center_bearing = absoluteBearing(info.getX(), info.getY(), centerx,
                    centery);
            // A positive relative angle means the center lies clockwise of direction, and +π/2 is
            // the clockwise perpendicular. Returned headings are not normalized.
            if (normalizeRelativeAngle(center_bearing - direction) > 0.0) {
                return direction + Math.PI / 2;
            } else {
                return direction - Math.PI / 2;
            }
        } else {
            // Choose the side given by the sign of the offset
            if (offset > 0.0) {
                return direction - Math.PI / 2;
            } else {
                return direction + Math.PI / 2;
            }
        }
    }

    /**
     * selectBestWaves scores the waves by weighted squared distance to the
     * given slot and returns the best ones with square-rooted scores.
     *
     * @param waves list of candidate waves.
     *
     * @param metricRanking point to measure against.
     *
     * @param weights weights of the dimensions.
     *
     * @param maxCandidates maximum number of waves to return.
     *
     * @return the best ranked waves.
     */
    public static ArrayList selectBestWaves(final ArrayList waves,
            final Vector11 metricRanking, final Vector11 weights, final int maxCandidates) {
        // The count is clamped so pickTopK never reads past the end; a maxCandidates of 0 returns
        // an empty list.
        int top = Math.min(maxCandidates, waves.size());
        // Every wave gets a squared distance stored, not only the ones kept. Elements must be both
        // EnemyWave and GuessFactorWave, or a cast throws ClassCastException.
        applyWeights(waves, metricRanking, weights);
        ArrayList result = pickTopK(waves, top);
        applySqrtScores(result);
        return result;
    }

    /**
     * Scores the bullet waves against the fingerprint and returns the best
     * ones.
     */
    public static ArrayList selectBestWaveSet(final ArrayList waveSet,
            final Vector12 fingerPrintMetric, final Vector12 fingerPrintWeight,
            final int maxCandidates) {
        // Elements must be BulletWave for scoring and GuessFactorWave for selection.
        int top = Math.min(maxCandidates, waveSet.size());
        for (int i = waveSet.size() - 1; i >= 0; --i) {
            BulletWave wave = (BulletWave) waveSet
                    .get(i);
            wave.setMatchDistanceSquared(wave.getInfo().weightedSquaredDistance(
                    fingerPrintMetric, fingerPrintWeight));
        }
        ArrayList result = pickTopK(waveSet, top);
        applySqrtScores(result);
        return result;
    }

    /**
     * Scores all waves against the slot.
     */
    public static void scoreWaves(final ArrayList waves, final Vector11 slot,
            final Vector11 weights) {
        // There is no selection here: every wave in the list gets both scores.
        applyWeights(waves, slot, weights);
        applySqrtScores(waves);
    }

    /**
     * Ranking uses squared values, since sqrt keeps their order; only the waves passed in get a
     * root.
     */
    private static void applySqrtScores(final List topk) {
        for (int i = topk.size() - 1; i >= 0; --i) {
            GuessFactorWave wave = (GuessFactorWave) topk.get(i);
            double rank = Math.sqrt(wave.getMatchDistanceSquared());
            wave.setMatchDistance(rank);
        }
    }

    private static void applyWeights(final ArrayList candidates, final Vector11 slot,
            final Vector11 weights) {
        for (int i = candidates.size() - 1; i >= 0; --i) {
            EnemyWave wave = (EnemyWave) candidates.get(i);
            wave.setMatchDistanceSquared(wave.getBinning().weightedSquaredDistance(slot, weights));
        }
    }

    /**
     * Returns the k smallest squared distances in no particular order, and needs k <=
     * candidates.size(). The cost is O(n·k), because each replacement rescans the result for the
     * new worst.
     */
    private static ArrayList pickTopK(final ArrayList candidates, final int k) {
        ArrayList result = new ArrayList(k);
        // Initial set of candidates is first k candidates
        double worst = Double.NEGATIVE_INFINITY;
        // With k of 0, worst stays at negative infinity, nothing compares below it, and worstIndex
        // -1 is never used.
        int worstIndex = -1;
        for (int i = 0; i < k; ++i) {
            GuessFactorWave wave = (GuessFactorWave) candidates.get(i);
            result.add(wave);
            if (wave.getMatchDistanceSquared() > worst) {
                worst = wave.getMatchDistanceSquared();
                worstIndex = i;
            }
        }
        for (int i = candidates.size() - 1; i >= k; --i) {
            GuessFactorWave wave = (GuessFactorWave) candidates.get(i);
            // Strict < means a candidate tied with the current worst does not displace it.
            if (wave.getMatchDistanceSquared() < worst) {
                // Found a better candidate
                result.set(worstIndex, wave);
                // After a replacement the new entry may no longer be the worst. Seeding worst with
                // its value lets the rescan find the true maximum among the k.
                worst = wave.getMatchDistanceSquared();
                for (int j = result.size() - 1; j >= 0; --j) {
                    wave = (GuessFactorWave) result.get(j);
                    if (wave.getMatchDistanceSquared() > worst) {
                        worst = wave.getMatchDistanceSquared();
                        worstIndex = j;
                    }
                }
            }
        }
        return result;
    }
}
