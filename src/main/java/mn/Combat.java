package mn;

import java.awt.Graphics2D;

import bot.core.RobotController;
import bot.core.RobotState;
import bot.trig.TrigTables;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.WinEvent;

/**
 * Combat is the robot entry point; it forwards every event to the controller.
 *
 */
public final class Combat extends TeamRobot {

    /**
     * Runs the main loop and queues incoming events.
     */
    private final RobotController controller =
            new RobotController(new RobotState(this));

    static {
        // Runs once at class load, before any instance or controller exists, so later trig lookups
        // find filled tables.
        TrigTables.fillTables();
    }

    /**
     * Runs the controller's main loop.
     */
    @Override
    public final void run() {
        // The controller is built with this robot during construction, but RobotState reads
        // nothing from it until runLoop refreshes. The call does not return on its own.
        controller.runLoop();
    }

    /**
     * Paints the waves while painting is on.
     */
    @Override
    public final void onPaint(final Graphics2D g) {
        controller.onPaint(g);
    }

    /**
     * Queues the scan event.
     */
    @Override
    public final void onScannedRobot(final ScannedRobotEvent e) {
        // Callbacks only queue work, which runs at the start of the next loop pass.
        controller.queueScannedRobot(e);
    }

    /**
     * Queues the bullet-hit-bullet event.
     */
    @Override
    public final void onBulletHitBullet(final BulletHitBulletEvent e) {
        controller.queueBulletHitBullet(e);
    }

    /**
     * Queues the hit-by-bullet event.
     */
    @Override
    public final void onHitByBullet(final HitByBulletEvent e) {
        controller.queueHitByBullet(e);
    }

    /**
     * Whenever a robot dies, queue the event.
     *
     * @param e The RobotDeathEvent containing information on which robot died.
     */
    @Override
    public final void onRobotDeath(final RobotDeathEvent e) {
        controller.queueRobotDeath(e);
    }

    /**
     * Handle a Win.
     */
    @Override
    public final void onWin(final WinEvent e) {
        // The win is handled at once rather than queued.
        controller.onWin();
    }

    /**
     * Queues the bullet-hit event.
     */
    @Override
    public final void onBulletHit(final BulletHitEvent e) {
        controller.queueBulletHit(e);
    }

    /**
     * onBulletMissed
     *
     * @param e The event of the missed bullet.
     */
    @Override
    public final void onBulletMissed(final BulletMissedEvent e) {
        controller.queueBulletMissed(e);
    }

    /**
     * onMessageReceived
     *
     * @param e The MessageEvent including the message.
     */
    @Override
    public final void onMessageReceived(final MessageEvent e) {
        controller.queueMessage(e);
    }

}
