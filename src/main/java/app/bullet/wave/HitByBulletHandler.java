package app.bullet.wave;

import mn.team.RoundRecorder;
import bot.core.RobotState;
import bot.core.Task;
import robocode.Bullet;
import robocode.HitByBulletEvent;

/**
 * Handles an enemy bullet hitting us.
 *
 * <p>Notifies the wave manager of the hit and fires wave callbacks.</p>
 */
public final class HitByBulletHandler implements Task {

    private final Bullet          bullet; // the enemy bullet that hit us; drives the hit logic
    private final long            time; // game time of the hit
    private final RobotState      state; // our robot state
    private final WaveManager     waveManager;
    private final RoundRecorder   recorder; // receives the hit/wave record

    /**
     * The event's fields are copied at construction, so execute() uses only this captured state.
     */
    public HitByBulletHandler(HitByBulletEvent event, RobotState state,
                              WaveManager waveManager,
                              RoundRecorder recorder) {
        this.bullet = event.getBullet();
        this.time = event.getTime();
        this.state = state;
        this.waveManager = waveManager;
        this.recorder = recorder;
    }

    @Override
    public void execute() {
        // Bullets fired by teammates are ignored.
        if (!this.state.isTeammate(this.bullet.getName())) {
            // The returned wave is not kept here. The match runs before the hit is reported to the
            // wave manager.
            WaveManager.matchHitWave(this.bullet, this.time, this.state, this.recorder);
            WaveManager.onBulletHit(this.bullet, this.state);
        }
    }
}
