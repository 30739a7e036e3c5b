/*
 * Keeps one static name-to-EnemyTracker map, shared by every instance, and routes scans, bullets
 * and waves to the matching tracker. Scans enter through addScan or the filtered addScans, where
 * ticks missing between two scans are filled with interpolated records before the real scan is
 * recorded. The per-tick task calls advanceAll, and RadarController reads live trackers and flips
 * the clockwise flag. Trackers are created only in addScan, and nothing in this class removes
 * them.
 */
package app.bullet.wave;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import bot.core.Geometry;
import bot.core.RobotState;
import mn.history.EnemyHistory;
import app.movement.EnemyWave;
import mn.team.NamedFiring;
import mn.team.RoundRecorder;
import mn.team.TrackedRobots;
import mn.team.WaveFiringPair;
import mn.targeting.BulletWave;
import robocode.Bullet;

/**
 * Keeps an EnemyTracker for each scanned enemy.
 */
public final class WaveManager {

    /**
     * Static, so the trackers outlive any single WaveManager; resetTrackers resets each entry in
     * place rather than clearing the map.
     */
    private static final Map trackers;

    static {
        trackers = new HashMap();
    }

    private final Random random;
    private final RobotState robot;
    private RoundRecorder listener;
    /**
     * Package-private radar sweep direction, read and flipped by RadarController and kept between
     * ticks.
     */
    boolean clockwise;

    public WaveManager(final Random random, final RobotState robot) {
        this.random = random;
        this.robot = robot;
    }

    public final void setListener(final RoundRecorder rdrListener) {
        this.listener = rdrListener;
    }

    public static void resetTrackers(final EnemyHistory history) {
        for (final Iterator i = trackers.values().iterator(); i.hasNext();) {
            ((EnemyTracker) i.next()).reset(history);
        }
    }

    public final void addScans(final Collection scans,
            final EnemyHistory history, final TrackedRobots teammates) {
        // A scan is passed on only if its enemy has no tracker, no scan this round, or an earlier
        // last tick; scans at the same or an earlier tick are dropped.
        for (final Iterator i = scans.iterator(); i.hasNext();) {
            final ScanRecord scan = (ScanRecord) i.next();
            final String enemy = scan.getName();
            final EnemyTracker info = (EnemyTracker) trackers.get(enemy);
            if (info != null) {
                final ScanRecord last = info.getLastScan(robot.getRoundNum());
                if (last == null
                        || last.getTime().getTime() < scan.getTime().getTime()) {
                    addScan(scan, history, teammates);
                }
            } else {
                addScan(scan, history, teammates);
            }
        }
    }

    final void addScan(final ScanRecord scan, final EnemyHistory history,
            final TrackedRobots teammates) {
        final String name = scan.getName();
        EnemyTracker info = (EnemyTracker) trackers.get(name);
        if (info == null) {
            info = new EnemyTracker(name, history);
            trackers.put(name, info);
        }
        final int currentRound = robot.getRoundNum();
        final ScanRecord lastScan = info.getLastScan(currentRound);
        // Without an earlier scan this round there is nothing to interpolate from, so only the
        // real scan is recorded.
        if (lastScan != null) {
            final long lastTime = lastScan.getTime().getTime();
            final long scanTime = scan.getTime().getTime();
            final long scanTimeDiff = scanTime - lastTime;
            // once the gun is seen to have fired, the new energy is used for the rest of the gap
            boolean hasFired = false;
            // Records one synthetic scan for each tick strictly between the two real scans;
            // adjacent ticks give an empty loop, and because the loop runs only when the gap is at
            // least two, scanTimeDiff is never zero here.
            for (long time = lastTime + 1; time < scanTime; time++) {
                // Linear weights: with lastTime 10 and scanTime 14, tick 11 gets ratioA 3/4 for
                // the old scan and ratioB 1/4 for the new one.
                final double ratioA = (scanTime - time)
                        / (double) scanTimeDiff;
                final double ratioB = (time - lastTime)
                        / (double) scanTimeDiff;
                final double x = lastScan.getPosition().getX() * ratioA
                        + scan.getPosition().getX() * ratioB;
                final double y = lastScan.getPosition().getY() * ratioA
                        + scan.getPosition().getY() * ratioB;
                final Location position = new Location(x, y);
                final RoundTime roundTime = new RoundTime(currentRound, time);
                double energy;
                // Only an energy drop advances the tracker's gun heat, once per filled tick, and
                // heat under 0.0001 marks the shot; without a drop the nearer scan's energy is
                // used, and the midpoint goes to the old scan because the comparison is strict.
                if (scan.getEnergy() < lastScan.getEnergy()) {
                    info.decayGunHeat(time, robot);
                    if (info.getGunHeat() < .0001) {
                        hasFired = true;
                    }
                    energy = hasFired ? scan.getEnergy() : lastScan.getEnergy();
                } else energy = ratioB > ratioA ? scan.getEnergy()
                        : lastScan.getEnergy();
                // The angle difference is normalized with normalizeRelativeAngle before scaling,
                // so the fraction applies to that normalized turn rather than the raw difference.
                final double heading = lastScan.getHeading() + Geometry
                        .normalizeRelativeAngle(scan.getHeading()
                                - lastScan.getHeading()) * ratioB;
                final double velocity = lastScan.getVelocity() * ratioA
                        + scan.getVelocity() * ratioB;
                final double absBearing = lastScan.getBearing() + Geometry
                        .normalizeRelativeAngle(scan.getBearing()
                                - lastScan.getBearing()) * ratioB;
                final double distance = lastScan.getDistance() * ratioA
                        + scan.getDistance() * ratioB;
                final ScanRecord filled = new ScanRecord(name, position, roundTime,
                        energy, heading, velocity, absBearing, distance);
                // Each filled record goes through the same recordScan path as a real scan, in tick
                // order, ahead of the real scan.
                info.recordScan(filled, history, robot, teammates, listener, this);
            }
        }
        info.recordScan(scan, history, robot, teammates, listener, this);
    }

    public final List getLiveTrackers() {
        final int currentRound = robot.getRoundNum();
        final List recentList = new ArrayList(trackers.values());
        // Walks backward so removing by index skips nothing; the list is a fresh copy, so callers
        // may sort or change it without touching the map.
        for (int i = recentList.size() - 1; i >= 0; i--) {
            final EnemyTracker info = (EnemyTracker) recentList.get(i);
            if (!info.isActive()
                    || info.getLastPosition(currentRound) == null) {
                recentList.remove(i);
            }
        }
        return recentList;
    }

    public final List getRecentTrackers() {
        final int round = robot.getRoundNum();
        final long nowTime = robot.getTime();
        final List recentList = new ArrayList(trackers.values());
        for (int i = recentList.size() - 1; i >= 0; i--) {
            final EnemyTracker tracker = (EnemyTracker) recentList.get(i);
            final RoundTime time = tracker.getLastScanTime(round);
            // Keeps active trackers scanned within the last 16 ticks; a tracker with no scan this
            // round drops out.
            if (time == null || time.getTime() < nowTime - 16
                    || !tracker.isActive()) {
                recentList.remove(i);
            }
        }
        return recentList;
    }

    public final List getNearTrackers() {
        final int currentRound = robot.getRoundNum();
        final List result = new ArrayList();
        for (final Iterator i = getRecentTrackers().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            final Location position = info.getLastPosition(currentRound);
            if (Geometry.distance(robot.getX(), robot.getY(), position.getX(),
                    position.getY()) < 150) {
                result.add(info);
            }
        }
        return result;
    }

    public static Collection getAllTrackers() {
        // Returns the map's values view itself, not a copy, so it reflects later additions.
        return trackers.values();
    }

    static void advanceAll(final RobotState robot) {
        for (final Iterator i = trackers.values().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            info.updateWaves(robot);
        }
    }

    public final void paintWaves(final Graphics2D g,
            final RobotState robotState) {
        for (final Iterator i = trackers.values().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            info.draw(g, robotState, this);
        }
    }

    /**
     * Unknown names are ignored; the tracker is only flagged inactive and stays in the map.
     */
    public static void deactivate(final String name, final RobotState robot) {
        final EnemyTracker info = (EnemyTracker) trackers.get(name);
        if (info != null) {
            info.deactivate();
        }
    }

    static EnemyWave matchHitWave(final Bullet bullet, final long time,
            final RobotState robot, final RoundRecorder recorder) {
        // Returns null when the bullet's owner has no tracker.
        final EnemyTracker tracker = (EnemyTracker) trackers.get(bullet.getName());
        if (tracker != null) {
            return tracker.matchHitWave(bullet, time, recorder);
        }
        return null;
    }

    public static void registerBreaks(final Collection collisions) {
        for (final Iterator i = collisions.iterator(); i.hasNext();) {
            final WaveFiringPair pair = (WaveFiringPair) i.next();
            final EnemyWave enemyWave = pair.getWave();
            // Pairs without an enemy wave, and waves whose owner has no tracker, are skipped.
            if (enemyWave != null) {
                final EnemyTracker info = (EnemyTracker) trackers.get(enemyWave
                        .getName());
                if (info != null) {
                    info.removeNearestWave(pair);
                }
            }
        }
    }

    static void onBulletHit(final Bullet bullet, final RobotState robot) {
        final EnemyTracker info = (EnemyTracker) trackers.get(bullet.getName());
        if (info != null) {
            info.recordHit(robot);
        }
    }

    /**
     * The name must already have a tracker, since the lookup result is used without a check; the
     * same holds for addBulletHit, recordWaves and addHitWaves.
     */
    public static void addBulletWave(final String name,
            final BulletWave wave) {
        ((EnemyTracker) trackers.get(name)).addPendingWave(wave);
    }

    public static void removeBulletWaves(final Bullet bullet, final RobotState robot) {
        // Asks every tracker, not only the bullet's owner, to drop the wave for this bullet.
        for (final Iterator i = trackers.values().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            info.removeWaveFor(bullet);
        }
    }

    public static void addBulletHit(final Bullet bullet, final String name) {
        ((EnemyTracker) trackers.get(name)).addBulletInFlight(bullet);
    }

    public static void addPendingHits(final Collection namedFirings) {
        for (final Iterator i = namedFirings.iterator(); i.hasNext();) {
            final NamedFiring firing = (NamedFiring) i.next();
            final EnemyTracker info = (EnemyTracker) trackers.get(firing
                    .getName());
            if (info != null) {
                info.addPendingHit(firing);
            }
        }
    }

    public static void recordWaves(final Collection waves) {
        for (final Iterator i = waves.iterator(); i.hasNext();) {
            final BulletWave wave = (BulletWave) i.next();
            final EnemyTracker info = (EnemyTracker) trackers.get(wave.getName());
            info.recordWave(wave);
        }
    }

    public static void addHitWaves(final Collection waves) {
        for (final Iterator i = waves.iterator(); i.hasNext();) {
            final EnemyWave wave = (EnemyWave) i.next();
            final EnemyTracker info = (EnemyTracker) trackers.get(wave.getName());
            info.addWave(wave);
        }
    }

}
