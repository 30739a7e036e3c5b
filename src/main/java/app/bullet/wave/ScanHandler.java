/*
 * Turns each scan of a non-teammate into a ScanRecord with an absolute position and round tick. It
 * hands the record to WaveManager, which fills gaps and updates the tracker, before the recorder
 * logs it.
 */
package app.bullet.wave;

import bot.core.RobotState;
import bot.core.Task;
import mn.history.EnemyHistory;
import mn.team.RoundRecorder;
import mn.team.TrackedRobots;
import robocode.ScannedRobotEvent;

public final class ScanHandler implements Task {

    private final ScannedRobotEvent event;
    private final RobotState robot;
    private final WaveManager waveManager;
    private final EnemyHistory history;
    private final RoundRecorder recorder;
    private final TrackedRobots teammates;

    public ScanHandler(final ScannedRobotEvent event, final RobotState robot,
            final WaveManager waveManager, final EnemyHistory history,
            final RoundRecorder recorder, final TrackedRobots teammates) {
        this.event = event;
        this.robot = robot;
        this.waveManager = waveManager;
        this.history = history;
        this.recorder = recorder;
        this.teammates = teammates;
    }

    public final void execute() {
        final String name = event.getName();
        if (!robot.isTeammate(name)) {
            // Absolute bearing adds the robot's heading to the relative bearing; x uses sine and y
            // cosine, so a bearing of 0 places the enemy straight along +y at the scanned
            // distance.
            final double absBearing = event.getBearingRadians()
                    + robot.getHeading();
            final double distance = event.getDistance();
            final double x = robot.getX() + Math.sin(absBearing) * distance;
            final double y = robot.getY() + Math.cos(absBearing) * distance;
            final RoundTime time = new RoundTime(robot.getRoundNum(), event
                    .getTime());
            final ScanRecord scan = new ScanRecord(name, new Location(x, y),
                    time, event.getEnergy(), event.getHeadingRadians(), event
                            .getVelocity(), absBearing, distance);
            // Goes straight to addScan, without the newer-than-last check that addScans applies.
            waveManager.addScan(scan, history, teammates);
            recorder.addEvent(scan);
        }
    }

}
