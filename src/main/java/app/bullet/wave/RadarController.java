/*
 * Steers the radar each call. When every living enemy has a live tracker, it sweeps back and forth
 * across the arc that leaves out the widest angular gap between neighbouring trackers. Otherwise
 * it keeps spinning in one direction. Bearings are measured from the latest history point, and the
 * clockwise flag lives in WaveManager. A reversal happens only when the last turn has run out or
 * the edge enemy ahead was scanned this tick, and it is sized to pass that enemy by as far as it
 * could have moved.
 */
package app.bullet.wave;

import java.util.Collections;
import java.util.List;

import bot.core.Geometry;
import bot.core.RobotState;
import bot.core.Task;
import mn.history.EnemyHistory;
import mn.team.TrackedRobots;
import robocode.Rules;

/**
 * Sweeps the radar over all known enemies, reversing at the edges of the
 * widest angular gap between them.
 */
public final class RadarController implements Task {

    private final RobotState robot;
    /**
     * Supplies the live trackers and owns the clockwise flag flipped here; the flag persists
     * between calls, so the sweep direction carries over.
     */
    private final WaveManager waveManager;
    /**
     * Only used to count living teammates, which are subtracted from the others count to get the
     * number of living enemies.
     */
    private final TrackedRobots teammates;
    /**
     * Its latest point is the origin for every bearing and distance computed here.
     */
    private final EnemyHistory history;

    public RadarController(final RobotState robot, final WaveManager waveManager,
            final TrackedRobots teammates, final EnemyHistory history) {
        this.robot = robot;
        this.waveManager = waveManager;
        this.teammates = teammates;
        this.history = history;
    }

    public final void execute() {
        final int currentRound = robot.getRoundNum();
        final double radarArc = Math.PI / 4;
        final List liveTrackers = waveManager.getLiveTrackers();
        final int livingEnemies = robot.getOthersCount()
                - teammates.countAlive();
        // The gap sweep runs only when every living enemy has a live tracker; otherwise an
        // untracked enemy could sit inside the skipped gap, so the else branch spins instead.
        if (liveTrackers.size() > 0 && liveTrackers.size() == livingEnemies) {
            Location originLoc = history.latest().getPoint();
            // getLiveTrackers returns a fresh list, so sorting leaves the map untouched; the gap
            // search only compares neighbours in this order, plus the last-to-first wrap.
            Collections.sort(liveTrackers, new DistanceComparator(robot
                    .getRoundNum(), originLoc));
            final EnemyTracker minInfo = (EnemyTracker) liveTrackers.get(0);
            final EnemyTracker maxInfo = (EnemyTracker) liveTrackers
                    .get(liveTrackers.size() - 1);
            final Location minPosition = minInfo
                    .getLastPosition(currentRound);
            final Location maxPosition = maxInfo
                    .getLastPosition(currentRound);
            final double minBearing = Geometry.normalizeAbsoluteAngle(Geometry
                    .absoluteBearing(originLoc.getX(), originLoc.getY(),
                            minPosition.getX(), minPosition.getY()));
            double maxBearing = 0;
            double currentRadarSpan;
            if (liveTrackers.size() > 1) {
                maxBearing = Geometry.normalizeAbsoluteAngle(Geometry
                        .absoluteBearing(originLoc.getX(), originLoc.getY(),
                                maxPosition.getX(), maxPosition.getY()));
                // Wrap-around gap from the last tracker back to the first: with minBearing 0.5 and
                // maxBearing 5.5 this gives 2π - 5.5 + 0.5 ≈ 1.28 radians.
                currentRadarSpan = Geometry.normalizeAbsoluteAngle(2 * Math.PI
                        - maxBearing + minBearing);

            } else {
                // A single enemy has no gap, so both edges share one bearing and the pair loop
                // below does not run.
                maxBearing = minBearing;
                currentRadarSpan = 0;
            }
            double bestRadarSpan = currentRadarSpan;
            double bestMinBearing = minBearing;
            double bestMaxBearing = maxBearing;
            EnemyTracker bestMinInfo = minInfo;
            EnemyTracker bestMaxInfo = maxInfo;
            Location bestMinPosition = minPosition;
            Location bestMaxPosition = maxPosition;
            // Checks each adjacent pair; with A at 1.0 and B at 3.0 the span 2.0 beats a wrap gap
            // of 1.28, so B becomes the start edge and A the end edge.
            for (int i = 0; i < liveTrackers.size() - 1; i++) {
                final EnemyTracker infoA = (EnemyTracker) liveTrackers.get(i);
                final EnemyTracker infoB = (EnemyTracker) liveTrackers.get(i + 1);
                final Location infoALoc = infoA.getLastPosition(currentRound);
                final Location infoBLoc = infoB.getLastPosition(currentRound);
                final double relAngleA = Geometry
                        .normalizeAbsoluteAngle(Geometry.absoluteBearing(
                                originLoc.getX(), originLoc.getY(),
                                infoALoc.getX(), infoALoc.getY()));
                final double relAngleB = Geometry
                        .normalizeAbsoluteAngle(Geometry.absoluteBearing(
                                originLoc.getX(), originLoc.getY(),
                                infoBLoc.getX(), infoBLoc.getY()));
                final double radarSpan = Geometry
                        .normalizeAbsoluteAngle(relAngleB - relAngleA);
                if (radarSpan > bestRadarSpan) {
                    // the sweep skips this gap, so it starts at B and ends at A
                    bestRadarSpan = radarSpan;
                    bestMinBearing = relAngleB;
                    bestMaxBearing = relAngleA;
                    bestMinInfo = infoB;
                    bestMaxInfo = infoA;
                    bestMinPosition = infoBLoc;
                    bestMaxPosition = infoALoc;
                }
            }
            final RoundTime lastTime = new RoundTime(robot.getRoundNum(), robot
                    .getTime());
            // Reverses when the previous turn has run out, or when the enemy at the edge the radar
            // is moving toward was scanned this very tick; otherwise the turn already set keeps
            // going.
            if (Math.abs(robot.getRadarTurnRemaining()) < .0001
                    || (waveManager.clockwise && bestMaxInfo.getLastScan(currentRound)
                            .getTime().equals(lastTime))
                    || (!waveManager.clockwise && bestMinInfo.getLastScan(
                            currentRound).getTime().equals(lastTime))) {
                // The flag is flipped before the turn is sized, so the branch below computes the
                // turn in the new direction.
                waveManager.clockwise = !waveManager.clockwise;
                double radarTurn;
                if (waveManager.clockwise) {
                    final double rightBearing = bestMaxBearing;
                    double turned = 0;
                    double totalTurn = 0;
                    final double radarHeading = robot.getRadarHeading();
                    final double currentBearing = Geometry
                            .normalizeAbsoluteAngle(rightBearing - radarHeading);
                    final ScanRecord maxInfoLastScan = bestMaxInfo
                            .getLastScan(currentRound);
                    long time = robot.getTime()
                            - maxInfoLastScan.getTime().getTime();
                    final double distance = Geometry.distance(originLoc.getX(),
                            originLoc.getY(), bestMaxPosition.getX(),
                            bestMaxPosition.getY());
                    // Simulates the sweep tick by tick: the radar gains its maximum turn rate
                    // while the enemy may move another MAX_VELOCITY, widening the target by
                    // asin(reach / distance). With bearing 0.5, one tick since the scan and
                    // distance 400, turned is π/4 ≈ 0.785 after one pass and the target is 0.5 +
                    // asin(16/400) + 0.0001 ≈ 0.540, so the turn is 0.540.
                    do {
                        turned += Rules.RADAR_TURN_RATE_RADIANS;
                        time += 1;
                        double radarTurnComplete = 2 * Math.PI;
                        // Once the enemy could have moved farther than its distance, asin has no
                        // value, so a full circle is used instead.
                        if (time * Rules.MAX_VELOCITY <= distance) {
                            radarTurnComplete = Geometry
                                    .normalizeAbsoluteAngle(currentBearing
                                            + Math.asin((time * Rules.MAX_VELOCITY) / distance)
                                            + .0001);
                        }
                        totalTurn = radarTurnComplete;
                        // A NaN total makes the loop condition false, so the loop ends and NaN is
                        // passed on; this branch only prints the values.
                        if (Double.isNaN(totalTurn)) {
                            System.out.println("totalTurn=" + totalTurn
                                    + " distance=" + distance);
                        }
                    } while (turned < totalTurn);
                    radarTurn = totalTurn;
                } else {
                    final double leftBearing = bestMinBearing;
                    double turned = 0;
                    double totalTurn = 0;
                    final double radarHeading = robot.getRadarHeading();
                    // Mirror of the clockwise case: the angle to turn left from the radar heading
                    // back to the start edge.
                    final double currentBearing = Geometry
                            .normalizeAbsoluteAngle(radarHeading - leftBearing);
                    final ScanRecord minInfoLastScan = bestMinInfo
                            .getLastScan(currentRound);
                    long time = robot.getTime()
                            - minInfoLastScan.getTime().getTime();
                    final double distance = Geometry.distance(originLoc.getX(),
                            originLoc.getY(), bestMinPosition.getX(),
                            bestMinPosition.getY());
                    do {
                        turned += Rules.RADAR_TURN_RATE_RADIANS;
                        time += 1;
                        double radarTurnComplete = 2 * Math.PI;
                        if (time * Rules.MAX_VELOCITY <= distance) {
                            radarTurnComplete = Geometry
                                    .normalizeAbsoluteAngle(currentBearing
                                            + Math.asin((time * Rules.MAX_VELOCITY) / distance)
                                            + .0001);
                        }
                        totalTurn = radarTurnComplete;
                        if (Double.isNaN(totalTurn)) {
                            System.out.println("totalTurn=" + totalTurn
                                    + " distance=" + distance);
                        }
                    } while (turned < totalTurn);
                    // Negative, because turnRadarRight with a negative angle turns left.
                    radarTurn = -totalTurn;
                }
                robot.turnRadarRight(radarTurn);
            }
        } else {
            // Without a full set of trackers, keep spinning in the current direction by one eighth
            // of a turn per call.
            if (waveManager.clockwise) robot.turnRadarRight(radarArc);
            else robot.turnRadarRight(-radarArc);
        }
    }

}
