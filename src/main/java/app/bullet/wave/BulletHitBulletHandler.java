package app.bullet.wave;

import mn.team.FiringRecord;
import mn.team.RoundRecorder;
import mn.targeting.GunController;
import app.movement.EnemyWave;
import bot.core.RobotState;
import bot.core.Task;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;

/**
 * Handles my bullet hitting an enemy bullet.
 *
 * <p>Records the enemy wave, if any, together with the firing record of my bullet.</p>
 */
public final class BulletHitBulletHandler implements Task {

    private final Bullet           hitBullet; // the enemy bullet that was hit
    private final Bullet           bullet; // my fired bullet; drives the firing-record lookup
    private final long             time; // game time of the hit
    private final RobotState       robot; // our robot state
    private final WaveManager      waveManager;
    private final GunController    gun; // correlates my fired bullet with its firing record
    private final RoundRecorder    recorder; // records the firing/wave pair

    /**
     * The event's fields are copied at construction, so execute() uses only this captured state
     * and does not read the event again.
     */
    public BulletHitBulletHandler(BulletHitBulletEvent event, RobotState robot,
                                  WaveManager waveManager, GunController gun,
                                  RoundRecorder recorder) {
        this.hitBullet = event.getHitBullet();
        this.bullet = event.getBullet();
        this.time = event.getTime();
        this.robot = robot;
        this.waveManager = waveManager;
        this.gun = gun;
        this.recorder = recorder;
    }

    @Override
    public void execute() {
        // Only look up a wave for bullets not fired by teammates.
        EnemyWave wave = null;

        // A teammate's bullet is never matched against enemy waves, so wave stays null for it.
        if (!this.robot.isTeammate(this.hitBullet.getName())) {
            wave = WaveManager.matchHitWave(this.hitBullet, this.time, this.robot, this.recorder);
        }

        // My bullet is gone either way, so its waves are dropped even when the other bullet was a
        // teammate's.
        WaveManager.removeBulletWaves(this.bullet, this.robot);
        FiringRecord firing = this.gun.findClosestFiring(this.bullet, this.time);
        // wave is null here whenever the hit bullet belonged to a teammate.
        this.recorder.addWaveFiring(wave, firing);
    }
}
