package bot.core;

import mn.team.TrackedRobots;
import app.bullet.wave.WaveManager;

import robocode.RobotDeathEvent;

/**
 * Handles the death of a robot.
 *
 */
public final class RobotDeathTask implements Task {

    /**
     * The death event.
     */
    private final RobotDeathEvent deathEvent;

    /**
     * Tracker of the enemies.
     */
    private final WaveManager waveManager;

    /**
     * Info about the robot.
     */
    private final RobotState robotState;

    /**
     * List of my friends.
     */
    private final TrackedRobots teammates;

    /**
     * Primary constructor.
     *
     * @param e
     *            RobotDeathEvent that generated this task.
     *
     * @param waveManager
     *            enemy tracker
     *
     * @param info
     *            robot state
     *
     * @param teammates
     *            List of our friendly robots
     */
    public RobotDeathTask(final RobotDeathEvent e,
            final WaveManager waveManager, final RobotState info,
            final TrackedRobots teammates) {
        this.deathEvent = e;
        this.waveManager = waveManager;
        this.robotState = info;
        this.teammates = teammates;
    }

    /**
     * Mark robot dead.
     */
    @Override
    public void execute() {
        // Any name not reported as a teammate is treated as an enemy.
        String name = deathEvent.getName();
        // isTeammate asks the robot directly, not the cached teammates array.
        if (robotState.isTeammate(name)) {
            teammates.markDead(name);
        } else {
            WaveManager.deactivate(name, robotState);
        }
    }
}
