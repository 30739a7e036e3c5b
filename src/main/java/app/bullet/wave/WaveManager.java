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

    private static final Map waves;

    static {
        waves = new HashMap();
    }

    private final Random random;
    private final RobotState robot;
    private RoundRecorder listener;
    boolean clockwise;

    public WaveManager(final Random random, final RobotState robot) {
        this.random = random;
        this.robot = robot;
    }

    public final void setListener(final RoundRecorder rdrListener) {
        this.listener = rdrListener;
    }

    public static void updateWaves(final EnemyHistory battlefield) {
        for (final Iterator i = waves.values().iterator(); i.hasNext();) {
            ((EnemyTracker) i.next()).reset(battlefield);
        }
    }

    public final void addScans(final Collection rounds,
            final EnemyHistory battlefield, final TrackedRobots gunTracker) {
        for (final Iterator i = rounds.iterator(); i.hasNext();) {
            final ScanRecord scan = (ScanRecord) i.next();
            final String enemy = scan.getName();
            final EnemyTracker info = (EnemyTracker) waves.get(enemy);
            if (info != null) {
                final ScanRecord last = info.getLastWave(robot.getRoundNum());
                if (last == null
                        || last.getTime().getTime() < scan.getTime().getTime()) {
                    addScan(scan, battlefield, gunTracker);
                }
            } else {
                addScan(scan, battlefield, gunTracker);
            }
        }
    }

    final void addScan(final ScanRecord scan, final EnemyHistory battlefield,
            final TrackedRobots gunTracker) {
        final String name = scan.getName();
        EnemyTracker info = (EnemyTracker) waves.get(name);
        if (info == null) {
            info = new EnemyTracker(name, battlefield);
            waves.put(name, info);
        }
        final int currentRound = robot.getRoundNum();
        final ScanRecord lastWave = info.getLastWave(currentRound);
        if (lastWave != null) {
            final long clock = lastWave.getTime().getTime();
            final long scanTime = scan.getTime().getTime();
            final long scanTimeDiff = scanTime - clock;
            // once the gun is seen to have fired, the new energy is used for the rest of the gap
            boolean hasFired = false;
            for (long waveTime = clock + 1; waveTime < scanTime; waveTime++) {
                final double ratioA = (scanTime - waveTime)
                        / (double) scanTimeDiff;
                final double ratioB = (waveTime - clock)
                        / (double) scanTimeDiff;
                final double x = lastWave.getPosition().getX() * ratioA
                        + scan.getPosition().getX() * ratioB;
                final double y = lastWave.getPosition().getY() * ratioA
                        + scan.getPosition().getY() * ratioB;
                final Location position = new Location(x, y);
                final RoundTime date = new RoundTime(currentRound, waveTime);
                double energy;
                if (scan.getEnergy() < lastWave.getEnergy()) {
                    info.decayGunHeat(waveTime, robot);
                    if (info.getGunHeat() < .0001) {
                        hasFired = true;
                    }
                    energy = hasFired ? scan.getEnergy() : lastWave.getEnergy();
                } else energy = ratioB > ratioA ? scan.getEnergy()
                        : lastWave.getEnergy();
                final double heading = lastWave.getHeading() + Geometry
                        .normalizeRelativeAngle(scan.getHeading()
                                - lastWave.getHeading()) * ratioB;
                final double velocity = lastWave.getVelocity() * ratioA
                        + scan.getVelocity() * ratioB;
                final double absBearing = lastWave.getBearing() + Geometry
                        .normalizeRelativeAngle(scan.getBearing()
                                - lastWave.getBearing()) * ratioB;
                final double distance = lastWave.getDistance() * ratioA
                        + scan.getDistance() * ratioB;
                final ScanRecord wave = new ScanRecord(name, position, date,
                        energy, heading, velocity, absBearing, distance);
                info.recordScan(wave, battlefield, robot, gunTracker, listener, this);
            }
        }
        info.recordScan(scan, battlefield, robot, gunTracker, listener, this);
    }

    public final List getLiveWaves() {
        final int currentRound = robot.getRoundNum();
        final List recentList = new ArrayList(waves.values());
        for (int i = recentList.size() - 1; i >= 0; i--) {
            final EnemyTracker info = (EnemyTracker) recentList.get(i);
            if (!info.isActive()
                    || info.getLastPosition(currentRound) == null) {
                recentList.remove(i);
            }
        }
        return recentList;
    }

    public final List getRecentWaves() {
        final int round = robot.getRoundNum();
        final long nowTime = robot.getTime();
        final List recentList = new ArrayList(waves.values());
        for (int i = recentList.size() - 1; i >= 0; i--) {
            final EnemyTracker tracker = (EnemyTracker) recentList.get(i);
            final RoundTime time = tracker.getLastWaveSegment(round);
            if (time == null || time.getTime() < nowTime - 16
                    || !tracker.isActive()) {
                recentList.remove(i);
            }
        }
        return recentList;
    }

    public final List getNearWaves() {
        final int currentRound = robot.getRoundNum();
        final List result = new ArrayList();
        for (final Iterator i = getRecentWaves().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            final Location position = info.getLastPosition(currentRound);
            if (Geometry.distance(robot.getX(), robot.getY(), position.getX(),
                    position.getY()) < 150) {
                result.add(info);
            }
        }
        return result;
    }

    public static Collection getAllWaves() {
        return waves.values();
    }

    static void advanceAll(final RobotState robot) {
        for (final Iterator i = waves.values().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            info.updateWaves(robot);
        }
    }

    public final void paintWaves(final Graphics2D g,
            final RobotState robotState) {
        for (final Iterator i = waves.values().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            info.draw(g, robotState, this);
        }
    }

    public static void checkBreak(final String name, final RobotState robot) {
        final EnemyTracker info = (EnemyTracker) waves.get(name);
        if (info != null) {
            robot.getRoundNum();
            info.deactivate();
        }
    }

    static EnemyWave getBulletWave(final Bullet bullet, final long bulletsLost,
            final RobotState robot, final RoundRecorder statistics) {
        final EnemyTracker tracker = (EnemyTracker) waves.get(bullet.getName());
        if (tracker != null) {
            return tracker.matchHitWave(bullet, bulletsLost, statistics);
        }
        return null;
    }

    public static void registerBreaks(final Collection collisions) {
        for (final Iterator i = collisions.iterator(); i.hasNext();) {
            final WaveFiringPair pair = (WaveFiringPair) i.next();
            final EnemyWave enemyWave = pair.getWave();
            if (enemyWave != null) {
                final EnemyTracker info = (EnemyTracker) waves.get(enemyWave
                        .getName());
                if (info != null) {
                    info.removeNearestWave(pair);
                }
            }
        }
    }

    static void onBulletHit(final Bullet bullet, final RobotState robot) {
        final EnemyTracker info = (EnemyTracker) waves.get(bullet.getName());
        if (info != null) {
            info.updateTick(robot);
        }
    }

    public static void addWaveHit(final String owningBot,
            final BulletWave ourWave) {
        ((EnemyTracker) waves.get(owningBot)).addPendingWave(ourWave);
    }

    public static void notifyBullet(final Bullet bullet, final RobotState robot) {
        for (final Iterator i = waves.values().iterator(); i.hasNext();) {
            final EnemyTracker info = (EnemyTracker) i.next();
            info.removeWaveFor(bullet);
        }
    }

    public static void onBulletBreak(final Bullet bullet, final String label) {
        ((EnemyTracker) waves.get(label)).addBulletInFlight(bullet);
    }

    public static void addEvents(final Collection realHits) {
        for (final Iterator i = realHits.iterator(); i.hasNext();) {
            final NamedFiring firing = (NamedFiring) i.next();
            final EnemyTracker info = (EnemyTracker) waves.get(firing
                    .getName());
            if (info != null) {
                info.addPendingHit(firing);
            }
        }
    }

    public static void addSnapshots(final Collection ourWaves) {
        for (final Iterator i = ourWaves.iterator(); i.hasNext();) {
            final BulletWave wave = (BulletWave) i.next();
            final EnemyTracker info = (EnemyTracker) waves.get(wave.getName());
            info.recordWave(wave);
        }
    }

    public static void removeWaves(final Collection deadWaves) {
        for (final Iterator i = deadWaves.iterator(); i.hasNext();) {
            final EnemyWave wave = (EnemyWave) i.next();
            final EnemyTracker info = (EnemyTracker) waves.get(wave.getName());
            info.addWave(wave);
        }
    }

}
