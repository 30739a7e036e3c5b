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
    private final WaveManager enemyTracker;

    /**
     * Info about the robot.
     */
    private final RobotState robotState;

    /**
     * List of my friends.
     */
    private final TrackedRobots teamMembers;

    /**
     * Primary constructor.
     *
     * @param e
     *            RobotDeathEvent that generated this task.
     *
     * @param e_tracker
     *            enemy tracker
     *
     * @param info
     *            robot state
     *
     * @param friendList
     *            List of our friendly robots
     */
    public RobotDeathTask(final RobotDeathEvent e,
            final WaveManager e_tracker, final RobotState info,
            final TrackedRobots friendList) {
        this.deathEvent = e;
        this.enemyTracker = e_tracker;
        this.robotState = info;
        this.teamMembers = friendList;
    }

    /**
     * Mark robot dead.
     */
    @Override
    public void execute() {
        String name = deathEvent.getName();
        if (robotState.isTeammate(name)) {
            teamMembers.markDead(name);
        } else {
            WaveManager.deactivate(name, robotState);
        }
    }
}
