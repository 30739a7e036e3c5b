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
    private final WaveManager waves;
    private final TrackedRobots enemyStats;
    private final EnemyHistory battlefield;

    public RadarController(final RobotState robot, final WaveManager waves,
            final TrackedRobots enemyStats, final EnemyHistory battlefield) {
        this.robot = robot;
        this.waves = waves;
        this.enemyStats = enemyStats;
        this.battlefield = battlefield;
    }

    public final void execute() {
        final int currentRound = robot.getRoundNum();
        final double radarArc = Math.PI / 4;
        final List liveWaves = waves.getLiveTrackers();
        final int missingWaves = robot.getOthersCount()
                - enemyStats.countAlive();
        if (liveWaves.size() > 0 && liveWaves.size() == missingWaves) {
            Location originLoc = battlefield.latest().getPoint();
            Collections.sort(liveWaves, new DistanceComparator(robot
                    .getRoundNum(), originLoc));
            final EnemyTracker minInfo = (EnemyTracker) liveWaves.get(0);
            final EnemyTracker maxInfo = (EnemyTracker) liveWaves
                    .get(liveWaves.size() - 1);
            final Location minBearingInfo = minInfo
                    .getLastPosition(currentRound);
            final Location maxBearingInfo = maxInfo
                    .getLastPosition(currentRound);
            final double minBearing = Geometry.normalizeAbsoluteAngle(Geometry
                    .absoluteBearing(originLoc.getX(), originLoc.getY(),
                            minBearingInfo.getX(), minBearingInfo.getY()));
            double maxBearing = 0;
            double currentRadarSpan;
            if (liveWaves.size() > 1) {
                maxBearing = Geometry.normalizeAbsoluteAngle(Geometry
                        .absoluteBearing(originLoc.getX(), originLoc.getY(),
                                maxBearingInfo.getX(), maxBearingInfo.getY()));
                currentRadarSpan = Geometry.normalizeAbsoluteAngle(2 * Math.PI
                        - maxBearing + minBearing);

            } else {
                maxBearing = minBearing;
                currentRadarSpan = 0;
            }
            double bestRadarSpan = currentRadarSpan;
            double bestMinBearing = minBearing;
            double bestMaxBearing = maxBearing;
            EnemyTracker bestMinInfo = minInfo;
            EnemyTracker bestMaxInfo = maxInfo;
            Location bestMinBearingInfo = minBearingInfo;
            Location bestMaxBearingInfo = maxBearingInfo;
            for (int i = 0; i < liveWaves.size() - 1; i++) {
                final EnemyTracker infoA = (EnemyTracker) liveWaves.get(i);
                final EnemyTracker infoB = (EnemyTracker) liveWaves.get(i + 1);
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
                    bestMinBearingInfo = infoBLoc;
                    bestMaxBearingInfo = infoALoc;
                }
            }
            final RoundTime lastTime = new RoundTime(robot.getRoundNum(), robot
                    .getTime());
            if (Math.abs(robot.getRadarTurnRemaining()) < .0001
                    || (waves.clockwise && bestMaxInfo.getLastScan(currentRound)
                            .getTime().equals(lastTime))
                    || (!waves.clockwise && bestMinInfo.getLastScan(
                            currentRound).getTime().equals(lastTime))) {
                waves.clockwise = !waves.clockwise;
                double radarTurn;
                if (waves.clockwise) {
                    final double rightBearing = bestMaxBearing;
                    double turned = 0;
                    double totalTurn = 0;
                    final double radarHeading = robot.getRadarHeading();
                    final double currentBearing = Geometry
                            .normalizeAbsoluteAngle(rightBearing - radarHeading);
                    final ScanRecord maxInfoLastWave = bestMaxInfo
                            .getLastScan(currentRound);
                    long time = robot.getTime()
                            - maxInfoLastWave.getTime().getTime();
                    final double distance = Geometry.distance(originLoc.getX(),
                            originLoc.getY(), bestMaxBearingInfo.getX(),
                            bestMaxBearingInfo.getY());
                    do {
                        turned += Rules.RADAR_TURN_RATE_RADIANS;
                        time += 1;
                        double radarTurnComplete = 2 * Math.PI;
                        if (time * 8.0 <= distance) {
                            radarTurnComplete = Geometry
                                    .normalizeAbsoluteAngle(currentBearing
                                            + Math.asin((time * 8.0) / distance)
                                            + .0001);
                        }
                        totalTurn = radarTurnComplete;
                        if (Double.isNaN(totalTurn)) {
                            System.out.println("totalTurn=" + totalTurn
                                    + " distance=" + distance);
                        }
                    } while (turned < totalTurn);
                    final double sweep = totalTurn;
                    radarTurn = sweep;
                } else {
                    final double leftBearing = bestMinBearing;
                    double turned = 0;
                    double totalTurn = 0;
                    final double radarHeading = robot.getRadarHeading();
                    final double currentBearing = Geometry
                            .normalizeAbsoluteAngle(radarHeading - leftBearing);
                    final ScanRecord minInfoLastWave = bestMinInfo
                            .getLastScan(currentRound);
                    long time = robot.getTime()
                            - minInfoLastWave.getTime().getTime();
                    final double distance = Geometry.distance(originLoc.getX(),
                            originLoc.getY(), bestMinBearingInfo.getX(),
                            bestMinBearingInfo.getY());
                    do {
                        turned += Rules.RADAR_TURN_RATE_RADIANS;
                        time += 1;
                        double radarTurnComplete = 2 * Math.PI;
                        if (time * 8.0 <= distance) {
                            radarTurnComplete = Geometry
                                    .normalizeAbsoluteAngle(currentBearing
                                            + Math.asin((time * 8.0) / distance)
                                            + .0001);
                        }
                        totalTurn = radarTurnComplete;
                        if (Double.isNaN(totalTurn)) {
                            System.out.println("totalTurn=" + totalTurn
                                    + " distance=" + distance);
                        }
                    } while (turned < totalTurn);
                    final double sweep = totalTurn;
                    radarTurn = -sweep;
                }
                robot.turnRadarRight(radarTurn);
            }
        } else {
            if (waves.clockwise) robot.turnRadarRight(radarArc);
            else robot.turnRadarRight(-radarArc);
        }
    }

}
