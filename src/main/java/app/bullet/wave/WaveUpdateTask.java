/*
 * Per-tick task that advances the waves of every enemy tracker through WaveManager's static
 * advanceAll, using the robot state it was built with.
 */
package app.bullet.wave;

import bot.core.RobotState;
import bot.core.Task;
import mn.team.RoundRecorder;
import mn.targeting.GunController;

public final class WaveUpdateTask implements Task {

    private final WaveManager waveManager;
    private final RobotState robot;
    private final RoundRecorder recorder;

    public WaveUpdateTask(final WaveManager waveManager, final RobotState robot,
            final RoundRecorder recorder, final GunController gunController) {
        this.waveManager = waveManager;
        this.robot = robot;
        this.recorder = recorder;
    }

    public final void execute() {
        WaveManager.advanceAll(robot);
    }

}
