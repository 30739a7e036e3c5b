package bot.core;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import mn.history.EnemyHistory;
import mn.history.HistoryUpdater;
import app.movement.EnemyWave;
import app.movement.Projection;
import app.movement.SurfingMovement;
import mn.team.BulletMissedAction;
import mn.team.MessageAction;
import mn.team.RoundRecorder;
import mn.team.TrackedRobots;
import mn.scan.ScanAnalyzer;
import stats.kernel.Vector11;
import stats.kernel.Vector12;
import mn.targeting.GunController;
import app.bullet.wave.BulletHitBulletHandler;
import app.bullet.wave.BulletHitHandler;
import app.bullet.wave.EnemyTracker;
import app.bullet.wave.HitByBulletHandler;
import app.bullet.wave.RadarController;
import app.bullet.wave.ScanHandler;
import app.bullet.wave.WaveManager;
import app.bullet.wave.WaveUpdateTask;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.ScannedRobotEvent;

/**
 * The RobotController handles the dispatching of tasks and execution of the
 * robot itself.
 *
 */
public final class RobotController {
    /**
     * Mode based on our ChallengeMode tournament round.
     * Defaults to straight up NORMAL.
     */
    private static final ChallengeMode mode = ChallengeMode.NORMAL;

    /**
     * Shared Random member.
     */
    private static final Random random = new Random();

    /**
     * teamColor is static and shared by all bots.
     */
    private static Color teamColor;

    /**
     * State of the robot.
     */
    private final RobotState state;

    /**
     * Tracker of the enemies and their waves.
     */
    private final WaveManager waveManager;

    /**
     * Projection of the paths.
     */
    private final Projection projection;

    /**
     * History of our own states.
     */
    private final EnemyHistory history;

    /**
     * The tracked teammates.
     */
    private final TrackedRobots teammates;

    /**
     * The pending list of items to process.
     */
    private final LinkedList pendingEvents;

    /**
     * Radar logic.
     */
    private final Task radar;

    /**
     * Wave update logic.
     *
     */
    private final Task waveUpdater;

    /**
     * Movement logic.
     */
    private final SurfingMovement movement;

    /**
     * Gun logic.
     */
    private final GunController gun;

    /**
     * Adds our state to the history each turn.
     */
    private final Task historyUpdater;

    /**
     * Collects what is shared with teammates, the team color too.
     */
    private final RoundRecorder recorder;

    /**
     * Construct a controller.
     *
     * @param robotState handle to the robot state
     */
    public RobotController(final RobotState robotState) {
        this.state = robotState;
        this.waveManager = new WaveManager(random, robotState);
        this.pendingEvents = new LinkedList();

        this.projection = new Projection();

        this.history = new EnemyHistory();
        this.teammates = new TrackedRobots();

        // Construct the ordered elements
        this.radar = new RadarController(robotState,
                 waveManager, teammates, history);
        this.movement = new SurfingMovement(
                waveManager,
                robotState,
                projection,
                teammates,
                random);
        // The construction order follows dependencies: recorder needs movement, gun needs recorder
        // and movement, and waveUpdater needs gun. The listener is set before gun and waveUpdater
        // are built.
        this.recorder = new RoundRecorder(robotState, movement);
        waveManager.setListener(recorder);
        this.gun = new GunController(robotState, waveManager,
                mode, movement, recorder, teammates);
        this.waveUpdater = new WaveUpdateTask(waveManager, robotState,
                recorder, gun);
        this.historyUpdater = new HistoryUpdater(robotState, history);
    }

    /**
     * @param color the team color.
     */
    public void setTeamColor(final Color color) {
        // teamColor is static, so a color set here is seen by every controller in this JVM and
        // kept across rounds.
        teamColor = color;
        applyColors();
    }

    /** Sets the team colors. */
    private void applyColors() {
        state.setColors(teamColor, teamColor, teamColor, Color.WHITE, teamColor);
    }

    /**
     * Run the robot.
     */
    public void runLoop() {
        // Set the initial state...
        state.refreshState();
        // refreshState must run first, because RobotState fields keep their defaults until then
        // and history reads them.
        history.update(state);
        // Shared defaults, set only while still unset
        if (GunController.initialSampleCount == 0) {
             // Statics survive rounds, so each default applies only while the value is still 0 or
             // null; a value set earlier is kept.
             GunController.initialSampleCount = 21;
        }
        if (EnemyWave.maxSamples == 0) {
             EnemyWave.maxSamples = 17;
        }
        if (EnemyTracker.maxNeighbors == 0) {
             EnemyTracker.maxNeighbors = 17;
        }
        if (GunController.bulletPowerScale == 0.0) {
             GunController.bulletPowerScale = 0.025;
        }
        if (EnemyTracker.historyMask == null) {
            EnemyTracker.historyMask = new Vector12(1.0, 1.0, 1.0, 1.0, 1.0,
                    1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
        }
        if (EnemyTracker.hitMask == null) {
            EnemyTracker.hitMask = new Vector11(1.0, 1.0, 1.0, 1.0, 1.0,
                    1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
        }
        if (EnemyTracker.completedMask == null) {
            EnemyTracker.completedMask = new Vector11(1.0, 1.0,
                    1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0);
        }
        if (teamColor == null) {
            String[] teammates = state.getTeammates();
            if (teammates != null) {
                // Sorting makes every teammate agree on which name is first. Only the robot whose
                // name sorts before all teammates draws a color; the others keep null until
                // setTeamColor supplies one.
                Arrays.sort(teammates);
            }
            // Without a team, or if our name sorts before all teammates,
            // pick the team color
            if (teammates == null
                    || state.getName().compareTo(teammates[0]) < 0) {
                // Initialize a random color
                int r = random.nextInt(256);
                int g = random.nextInt(256);
                int b = random.nextInt(256);
                teamColor = new Color(r, g, b);
                // The recorder collects the color to share with teammates.
                recorder.setColor(teamColor);
            }
        }
        // Without a color yet, the robot keeps its default colors.
        if (teamColor != null) {
            applyColors();
        }
        WaveManager.resetTrackers(history);
        // Set sane state prior to first call to execute
        state.enableGunAdjust(true);
        // Both adjustments are set before the first executeTurn, so the first commands already
        // turn gun and radar independently.
        state.enableRadarAdjustForGunTurn(true);
        // If movement challenge, spin the radar endlessly
        if (mode == ChallengeMode.MOVEMENT_CHALLENGE) {
            // An infinite turn keeps the radar spinning for the whole round.
            state.turnRadarRight(Double.POSITIVE_INFINITY);
        }
        // This loop has no exit condition; it runs until the engine stops the robot's thread.
        while (true) {
            // Pending events come first
            while (!pendingEvents.isEmpty()) {
                // Events queued since the last pass run first, in arrival order, so the tasks
                // below see their effects this turn.
                Task task = (Task) pendingEvents
                        .removeFirst();
                task.execute();
            }
            // Update the history
            historyUpdater.execute();
            // Possibly modify the radar
            if (mode != ChallengeMode.MOVEMENT_CHALLENGE) {
                radar.execute();
            }
            // Update the waves
            waveUpdater.execute();
            // Possibly modify the heading
            if (mode != ChallengeMode.TARGETING_CHALLENGE) {
                // Movement and gun run after the wave update, so they act on this turn's waves.
                movement.execute();
            } else {
                // The goal is still reset each turn, but no movement commands are issued.
                movement.resetGoal(state);
            }
            // Possibly fire the gun.
            if (mode != ChallengeMode.MOVEMENT_CHALLENGE) {
                gun.execute();
            }
            // Run the round recorder
            if (mode != ChallengeMode.MOVEMENT_CHALLENGE
                    && mode != ChallengeMode.TARGETING_CHALLENGE) {
                recorder.execute();
            }
            // Ends the turn and refreshes the cached state for the next pass.
            state.executeTurn();
        }
    }

    /**
     * Paint the waves and the projected path.
     *
     * @param g the graphics to paint on.
     */
    public void onPaint(final Graphics2D g) {
        Geometry.paint(g, waveManager, projection, state);
    }

    /**
     * Queue a scan event.
     * @param e the scan event.
     */
    public void queueScannedRobot(final ScannedRobotEvent e) {
        // Notify the activity analyzer...
        if (mode == ChallengeMode.MOVEMENT_CHALLENGE) {
            // A fresh analyzer runs at once for each scan, not through the queue.
            new ScanAnalyzer(state.getRobot())
                      .analyze(e);
        }
        // Handle the scan on the next pass of the loop
        pendingEvents.addLast(new ScanHandler(e, state,
                waveManager,
                history, recorder, teammates));
    }

    /**
     * onRobotDeath
     *
     * @param e The robot death Event.
     */
    public void queueRobotDeath(final RobotDeathEvent e) {
        pendingEvents.addLast(new RobotDeathTask(e,
                waveManager, state,
                teammates));
    }

    /**
     * onWin
     */
    public void onWin() {
        // Handled immediately rather than queued.
        gun.clearHits();
    }

    /**
     * Queue a bullet-hit-bullet event.
     *
     * @param e The event relating to the bullet hit.
     */
    public void queueBulletHitBullet(final BulletHitBulletEvent e) {
        pendingEvents.addLast(new BulletHitBulletHandler(e, state,
                waveManager, gun, recorder));
    }

    /**
     * Queue a hit-by-bullet event.
     *
     * @param e the event
     */
    public void queueHitByBullet(final HitByBulletEvent e) {
        pendingEvents.addLast(new HitByBulletHandler(e, state,
                waveManager, recorder));
    }

    /**
     * Queue a bullet-hit event.
     *
     * @param e The event relating to the bullet hit.
     */
    public void queueBulletHit(final BulletHitEvent e) {
        pendingEvents.addLast(new BulletHitHandler(e, state,
                waveManager, gun, recorder));
    }

    /**
     * Queue a bullet-missed event.
     */
    public void queueBulletMissed(final BulletMissedEvent e) {
        pendingEvents.addLast(new BulletMissedAction(e,
                gun, recorder));
    }

    /**
     * Queue a received message.
     *
     * @param e The MessageEvent including the message.
     */
    public void queueMessage(final MessageEvent e) {
        // The controller itself is passed, giving the action its public methods such as
        // setTeamColor.
        pendingEvents.addLast(new MessageAction(e, waveManager,
                history, state, teammates, this));
    }

}
