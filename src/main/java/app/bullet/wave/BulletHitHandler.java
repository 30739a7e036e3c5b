package app.bullet.wave;

import mn.team.FiringRecord;
import mn.team.RoundRecorder;
import mn.targeting.GunController;
import bot.core.RobotState;
import bot.core.Task;
import robocode.Bullet;
import robocode.BulletHitEvent;

/**
 * Handles my bullet hitting another robot.
 *
 * <p>Notifies the wave manager of the hit unless the robot is a teammate,
 * and records the firing record of the bullet under the hit robot's name.</p>
 */
public final class BulletHitHandler implements Task {

    private final Bullet           bullet; // my fired bullet
    private final long             time; // game time of the hit
    private final RobotState       robot; // our robot state
    private final String           name; // name of the robot that was hit
    private final WaveManager      waveManager;
    private final GunController    gun; // correlates my fired bullet with its firing record
    private final RoundRecorder    recorder; // receives the (name, firing record) pair

    /**
     * The event's fields are copied at construction, so execute() depends only on this captured
     * state.
     */
    public BulletHitHandler(BulletHitEvent event, RobotState robot,
                            WaveManager waveManager, GunController gun,
                            RoundRecorder recorder) {
        this.bullet = event.getBullet();
        this.time = event.getTime();
        this.robot = robot;
        this.name = event.getName();
        this.waveManager = waveManager;
        this.gun = gun;
        this.recorder = recorder;
    }

    @Override
    public void execute() {
        // Don't react very much if we hit our teammates.
        if (!this.robot.isTeammate(this.name)) {
            WaveManager.addBulletHit(this.bullet, this.name);
        }

        // Runs for every hit, teammate or not, so the recorder gets one named firing per bullet
        // that connects.
        FiringRecord firing = this.gun.findClosestFiring(this.bullet, this.time);
        this.recorder.addNamedFiring(this.name, firing);
    }
}
