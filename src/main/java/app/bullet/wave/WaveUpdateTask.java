package app.bullet.wave;

import bot.core.RobotState;
import bot.core.Task;
import mn.team.RoundRecorder;
import mn.targeting.GunController;

public final class WaveUpdateTask implements Task {

    private final WaveManager waves;
    private final RobotState robot;
    private final RoundRecorder stats;

    public WaveUpdateTask(final WaveManager waves, final RobotState robot,
            final RoundRecorder stats, final GunController gunController) {
        this.waves = waves;
        this.robot = robot;
        this.stats = stats;
    }

    public final void execute() {
        WaveManager.advanceAll(robot);
    }

}
