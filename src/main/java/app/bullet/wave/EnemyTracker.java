/*
 * Tracks one opponent for wave-based statistics, shared by WaveManager and the targeting code.
 * recordScan is the main entry point: it appends each scan to a per-round list, treats a drop in
 * the opponent's energy as a shot, and builds two matching EnemyWave objects. updateWaves later
 * removes active waves that are out of range and moves queued waves into completedWaves once they
 * reach us. matchHitWave and addWave feed bullets that hit us into hitWaves, and each addition
 * re-segments the active waves. Our own BulletWave objects wait in pendingBulletWaves until
 * recordScan sees them reach the opponent, then go into historyWaves. Three stat buffers (history,
 * hit, completed) each keep their running mean, M2 and weights in step with their wave list.
 */
package app.bullet.wave;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mn.team.NamedFiring;
import mn.team.RoundRecorder;
import mn.team.TrackedRobot;
import mn.team.TrackedRobots;
import mn.team.WaveFiringPair;
import mn.history.EnemyHistory;
import mn.history.HistoryEntry;
import mn.targeting.BulletWave;
import app.movement.EnemyWave;
import bot.core.Geometry;
import bot.core.RobotState;
import robocode.Bullet;
import robocode.Rules;
import stats.kernel.MaxEscapeAngle;
import stats.kernel.Vector11;
import stats.kernel.Vector12;

/**
 * Tracks enemy movement data for GuessFactor-based statistical targeting.
 *
 * <p>Manages per-round scan histories, enemy waves detected from energy
 * drops, and bullet waves fired at this enemy, together with the
 * statistics accumulated from completed waves. Also tracks firing state
 * and gun heat for use by the targeting pipeline.</p>
 *
 * <p>This class is MUTABLE and NOT THREAD-SAFE.</p>
 */
public final class EnemyTracker {

    /**
     * Shared by every tracker. It is passed to Geometry.selectBestWaves as the neighbour count
     * when a new active wave is built.
     */
    public static int maxNeighbors;

    private final String name;
    /**
     * Scan lists keyed by round number. reset leaves them alone, so earlier rounds stay available
     * to the round-indexed getters.
     */
    private final Map<Integer, List<ScanRecord>> scansByRound;
    /**
     * Holds the last resolved bullet wave. recordScan removes the head before each add, so its
     * size stays at most one.
     */
    private final ArrayList<BulletWave> recentBullets;
    /**
     * Resolved real bullet waves, capped at 4000 by recordWave. Their info vectors drive
     * historyMean, historyM2 and historyWeights.
     */
    private final ArrayList<BulletWave> historyWaves;
    private final Vector12 historyMean, historyM2;
    /**
     * Static masks are shared by all trackers and are passed unchanged to the matching
     * accumulateStep call.
     */
    public static Vector12 historyMask;
    private final Vector12 historyWeights;
    /**
     * Waves matched to bullets that hit us, capped at 4000 by addWave. Each active wave's segments
     * are computed from this list and hitWeights.
     */
    private final ArrayList<EnemyWave> hitWaves;
    private final Vector11 hitMean, hitM2;
    public static Vector11 hitMask;
    private final Vector11 hitWeights;
    /**
     * Waves that can still reach us and carry neighbours and segments. updateWaves drops them once
     * they are out of range, and a bullet match removes one.
     */
    private final List<EnemyWave> activeWaves;
    /**
     * Copies of each active wave without neighbours. They stay here until they reach our position,
     * then move to completedWaves.
     */
    private final List<EnemyWave> queuedWaves;
    private final ArrayList<EnemyWave> completedWaves;
    private final Vector11 completedMean, completedM2;
    public static Vector11 completedMask;
    private final Vector11 completedWeights;
    /**
     * Our bullet waves aimed at this opponent, resolved in recordScan. Removal happens in
     * removeWaveFor, deactivate and reset.
     */
    private final List<BulletWave> pendingBulletWaves;
    private boolean active;
    /**
     * Bullets registered through addBulletInFlight. Their damage is taken off the next energy drop
     * before it is read as a shot, and the collection is then cleared.
     */
    private final Collection<Bullet> bulletsInFlight;
    private final Collection<NamedFiring> pendingHits;

    // Movement direction tracking
    private int lateralDirection;
    /**
     * Last non-zero velocity from our history, so a tick at zero speed does not lose the sign of
     * the lateral velocity.
     */
    private double lastVelocity;
    private long lastDirectionChangeTime;

    private double targetBearing;
    private int firedBullets;

    /**
     * This field and the next few are only stored and returned through setters and getters.
     * Nothing in this class derives them.
     */
    private int targetDirection;
    private double targetVelocity;
    private long targetDirectionChangeTime;
    /**
     * Set by setCurrentInfo and cleared to null on reset. currentRange is drawn as two blue lines
     * while the tracker is active.
     */
    private Vector12 currentInfo;
    private MaxEscapeAngle currentRange;

    // Segment counter
    private int detectedShots;

    // Round in which this enemy last hit us, recorded by recordHit
    private int lastHitRound;

    // Gun heat tracking
    private double gunHeat;
    /**
     * Tick up to which gunHeat has been decayed. decayGunHeat counts cooling steps from here.
     */
    private long lastGunHeatTime;

    /**
     * Creates an enemy tracker for the given robot.
     *
     * @param name    the enemy's name
     * @param history our own history (used for the initial gun heat)
     */
    public EnemyTracker(String name, EnemyHistory history) {
        // Both direction signs start at +1 with change time 1, and lastHitRound starts at -1,
        // which means no hit recorded yet.
        this.name = name;
        this.scansByRound = new HashMap<>();
        this.recentBullets = new ArrayList<>();
        this.historyWaves = new ArrayList<>();
        this.historyMean = new Vector12();
        this.historyM2 = new Vector12();
        this.historyWeights = new Vector12();
        this.hitWaves = new ArrayList<>();
        this.hitMean = new Vector11();
        this.hitM2 = new Vector11();
        this.hitWeights = new Vector11();
        this.activeWaves = new ArrayList<>();
        this.queuedWaves = new ArrayList<>();
        this.completedWaves = new ArrayList<>();
        this.completedMean = new Vector11();
        this.completedM2 = new Vector11();
        this.completedWeights = new Vector11();
        this.pendingBulletWaves = new ArrayList<>();
        this.active = true;
        this.bulletsInFlight = new ArrayList<>();
        this.pendingHits = new ArrayList<>();

        this.lateralDirection = 1;
        this.lastDirectionChangeTime = 1L;
        this.targetDirection = 1;
        this.targetDirectionChangeTime = 1L;
        this.currentRange = null;
        this.lastHitRound = -1;

        // The gun heat estimate starts from the history's values, so decayGunHeat cools it from
        // that timestamp.
        this.lastGunHeatTime = history.getTimestamp();
        this.gunHeat = history.getGunHeat();
    }

    /**
     * Resets per-round state for the enemy.
     * Historical wave data (statistical buffers, completed segmentation waves) is RETAINED.
     * Per-round state (active/queued waves, direction, fire tracking) is RESET.
     *
     * @param history our own history (for gun heat)
     */
    public void reset(EnemyHistory history) {
        // Only per-round data is cleared. Scans, hitWaves, completedWaves, historyWaves and their
        // statistics, detectedShots, firedBullets and lastHitRound all survive.
        this.activeWaves.clear();
        this.queuedWaves.clear();
        this.pendingBulletWaves.clear();
        this.bulletsInFlight.clear();
        this.pendingHits.clear();
        this.active = true;
        this.lateralDirection = 1;
        this.lastDirectionChangeTime = 1L;
        this.targetDirection = 1;
        this.targetDirectionChangeTime = 1L;
        this.currentInfo = null;
        this.lastGunHeatTime = history.getTimestamp();
        this.gunHeat = history.getGunHeat();
    }

    // ---- Accessors ----

    public List<EnemyWave> getHitWaves() {
        // Returns the live list. Callers see later additions and evictions.
        return this.hitWaves;
    }

    public Vector12 getHistoryWeights() {
        return this.historyWeights;
    }

    public String getName() {
        return this.name;
    }

    public long getTargetDirectionChangeTime() {
        return this.targetDirectionChangeTime;
    }

    public void setTargetDirectionChangeTime(long time) {
        this.targetDirectionChangeTime = time;
    }

    public double getTargetVelocity() {
        return this.targetVelocity;
    }

    public void setTargetVelocity(double velocity) {
        this.targetVelocity = velocity;
    }

    public Vector12 getCurrentInfo() {
        return this.currentInfo;
    }

    public MaxEscapeAngle getCurrentRange() {
        return this.currentRange;
    }

    public void setCurrentRange(MaxEscapeAngle r) {
        this.currentRange = r;
    }

    public void setCurrentInfo(Vector12 info) {
        this.currentInfo = info;
    }

    public int getTargetDirection() {
        return this.targetDirection;
    }

    public void setTargetDirection(int direction) {
        this.targetDirection = direction;
    }

    public double getTargetBearing() {
        return this.targetBearing;
    }

    public void setTargetBearing(double bearing) {
        this.targetBearing = bearing;
    }

    public void incrementFiredBullets() {
        this.firedBullets++;
    }

    public int getFiredBullets() {
        return this.firedBullets;
    }

    public double getGunHeat() {
        return this.gunHeat;
    }

    /**
     * Records a new scan, creating waves when energy drops indicate enemy bullet fire.
     *
     * @param scan        the scan record for this tick
     * @param history     our own history
     * @param self        our robot state for the current tick
     * @param teammates   tracked teammates, used to find the likely target
     * @param recorder    collects what is shared with teammates
     * @param waveManager the wave manager
     */
    final void recordScan(ScanRecord scan, EnemyHistory history, RobotState self,
                          TrackedRobots teammates, RoundRecorder recorder,
                          WaveManager waveManager) {
        int round = scan.getTime().getRound();
        List<ScanRecord> scans = this.listFor(round);
        scans.add(scan);

        // Detection needs at least three scans in this round; the code compares the two newest.
        if (scans.size() >= 3) {
            int s = scans.size() - 1;
            ScanRecord cur = scans.get(s);
            ScanRecord last = scans.get(s - 1);

            // Our state one step back is the position the shot was aimed at, matched to the
            // opponent's previous scan where the energy was still full.
            HistoryEntry ourState = history.secondLatest();
            double bearingFromLast = Geometry.absoluteBearing(
                    last.getPosition().getX(), last.getPosition().getY(),
                    ourState.getPoint().getX(), ourState.getPoint().getY());
            // Angle between our heading and the line from the opponent's previous position to us.
            // Its sine gives our lateral component.
            double headingOffset = ourState.getHeading() - bearingFromLast;

            double v = ourState.getVelocity();
            if (v != 0d) {
                this.lastVelocity = v;
            }

            // Sign of the lateral velocity picks the direction. For example, an offset of π/2 with
            // lastVelocity 8 gives +8, so dir = 1. A value of exactly zero keeps the previous
            // direction.
            double lateralVelocity = Math.sin(headingOffset) * this.lastVelocity;
            int dir = this.lateralDirection;

            if (lateralVelocity > 0d) {
                dir = 1;
            } else if (lateralVelocity < 0d) {
                dir = -1;
            }

            // The change time is stamped only on a real flip. timeSinceDirChange then counts ticks
            // since our last lateral reversal.
            if (dir != this.lateralDirection) {
                this.lastDirectionChangeTime = self.getTime();
            }
            this.lateralDirection = dir;

            long timeSinceDirChange = self.getTime() - this.lastDirectionChangeTime;
            double energyChange = cur.getEnergy() - last.getEnergy();

            // A drop in energy between the last two scans is read as a shot fired at the earlier
            // scan's tick.
            if (energyChange < 0d) { // Enemy energy decreased → bullet fired
                long fireTime = last.getTime().getTime();
                RoundTime fireRoundTime = new RoundTime(round, fireTime);

                double power = -energyChange;
                double wallHitDamage = 0d;
                double velDiff = Math.abs(last.getVelocity() - cur.getVelocity());

                // A speed change above 2 between scans suggests a wall collision.
                // Rules.getWallHitDamage for that speed change is taken off the drop.
                if (velDiff > 2d) {
                    wallHitDamage = Rules.getWallHitDamage(velDiff);
                    if (wallHitDamage > 0d) {
                        power -= wallHitDamage;
                    }
                }

                // Damage from our bullets registered as in flight is taken off too, so what is
                // left estimates the bullet power.
                for (Bullet b : this.bulletsInFlight) {
                    power -= Rules.getBulletDamage(b.getPower());
                }

                // Both collections are consumed by this drop whether or not a shot is accepted.
                this.bulletsInFlight.clear();
                this.pendingHits.clear();

                // The heat estimate is cooled up to the fire tick before the check below.
                this.decayGunHeat(fireTime, self);

                // A shot is accepted only when the leftover power is inside Robocode's legal range
                // and the estimated gun heat is near zero. Afterwards the heat is set as
                // Rules.getGunHeat(power) gives it, e.g. 1 + 2/5 = 1.4 for power 2.
                if (power < 3.001 && power > 0.001 && this.gunHeat < 0.0001) {
                    this.gunHeat = Rules.getGunHeat(power);
                    double distToEnemy = Geometry.distance(
                            last.getPosition().getX(), last.getPosition().getY(),
                            ourState.getPoint().getX(), ourState.getPoint().getY());
                    double speed = Math.abs(v);
                    // When moving backwards, π is added so the angle follows the actual direction
                    // of travel. The absolute normalised value lies in [0, π].
                    double relativeHeading = this.lastVelocity < 0d ? headingOffset + Math.PI : headingOffset;
                    double absRelativeHeading = Geometry.normalizeRelativeAngle(relativeHeading);
                    absRelativeHeading = Math.abs(absRelativeHeading);
                    double prevV = history.thirdLatest().getVelocity();
                    // The sign is flipped when the earlier velocity was negative, so positive
                    // means speeding up in the direction of travel: prevV -4, v -6 gives -2,
                    // flipped to +2.
                    double deltaV = v - prevV;
                    if (prevV < 0d) {
                        deltaV = -deltaV;
                    }

                    Point2D.Double firePoint = new Point2D.Double(
                            last.getPosition().getX(), last.getPosition().getY());
                    MaxEscapeAngle mea = Geometry.computeAngleRange(
                            firePoint,
                            new Point2D.Double(ourState.getPoint().getX(), ourState.getPoint().getY()),
                            power, self);

                    // Each wall value is the wall-limited escape angle divided by the full escape
                    // angle on that side, or 0 when that side's angle is not positive. The left
                    // value is capped at 1; the right value is negated and floored at -1.
                    double leftWallEscape = 0d;
                    double lwAngle = mea.angleFor(this.lateralDirection);
                    if (lwAngle > 0d) {
                        leftWallEscape = Geometry.wallEscapeAngle(
                                firePoint, distToEnemy, bearingFromLast, this.lateralDirection, self) / lwAngle;
                    }

                    double rightWallEscape = 0d;
                    double rwAngle = mea.angleFor(-this.lateralDirection);
                    if (rwAngle > 0d) {
                        rightWallEscape = -Geometry.wallEscapeAngle(
                                firePoint, distToEnemy, bearingFromLast, -this.lateralDirection, self) / rwAngle;
                    }

                    leftWallEscape = Math.min(leftWallEscape, 1d);
                    rightWallEscape = Math.max(rightWallEscape, -1d);

                    int others = self.getOthersCount();
                    int livingTeammates = teammates.countAlive();
                    // Opponents still alive apart from our teammates. Counts of both go into the
                    // bin vector.
                    int livingEnemies = others - livingTeammates;

                    Location fireLoc = last.getPosition();
                    Vector11 bins = new Vector11(power, distToEnemy, speed, absRelativeHeading,
                            deltaV, leftWallEscape, rightWallEscape,
                            timeSinceDirChange, this.detectedShots, livingEnemies, livingTeammates);
                    // The nearest completed waves in the weighted bin space are stored on the new
                    // active wave.
                    ArrayList<EnemyWave> neighbors = Geometry.selectBestWaves(
                            this.completedWaves, bins, this.completedWeights, maxNeighbors);
                    double targetDistance = Geometry.distance(
                            fireLoc.getX(), fireLoc.getY(),
                            ourState.getPoint().getX(), ourState.getPoint().getY());
                    // Guesses who the shot was aimed at. We are the default, and anyone strictly
                    // closer to the fire location replaces us. Without teammates it checks other
                    // active trackers' last positions this round; otherwise it checks living
                    // teammates. Ties keep the earlier candidate.
                    String trueTarget = self.getName();

                    if (teammates.getRobots().isEmpty()) {
                        for (EnemyTracker status : (Collection<EnemyTracker>) WaveManager.getAllTrackers()) {
                            if (status.active && !this.name.equals(status.name)
                                    && status.getLastPosition(round) != null) {
                                Location loc = status.getLastPosition(round);
                                double distance = Geometry.distance(
                                        fireLoc.getX(), fireLoc.getY(),
                                        loc.getX(), loc.getY());
                                if (distance < targetDistance) {
                                    targetDistance = distance;
                                    trueTarget = status.name;
                                }
                            }
                        }
                    } else {
                        for (TrackedRobot status : (Collection<TrackedRobot>) teammates.getRobots()) {
                            if (status.isAlive()) {
                                Location loc = status.getPosition();
                                double distance = Geometry.distance(
                                        fireLoc.getX(), fireLoc.getY(),
                                        loc.getX(), loc.getY());
                                if (distance < targetDistance) {
                                    targetDistance = distance;
                                    trueTarget = status.getName();
                                }
                            }
                        }
                    }

                    EnemyWave activeWave = new EnemyWave(this.name, fireLoc, fireRoundTime, power,
                            bearingFromLast, this.lateralDirection, bins, distToEnemy, neighbors,
                            mea, trueTarget);
                    // The active wave gets segments from hitWaves right away. addWave recomputes
                    // them whenever a new hit arrives.
                    activeWave.computeSegments(this.hitWaves, this.hitWeights, this.completedWeights);
                    this.activeWaves.add(activeWave);

                    // Same parameters but null neighbours. This copy only waits to become a
                    // completed sample.
                    EnemyWave queuedWave = new EnemyWave(this.name, fireLoc, fireRoundTime, power,
                            bearingFromLast, this.lateralDirection, bins, distToEnemy, null,
                            mea, trueTarget);
                    this.queuedWaves.add(queuedWave);

                    // Counted only for accepted shots. The count feeds the next wave's bin vector.
                    this.detectedShots++;
                }
            }
        }

        // Resolve pending bullet waves that have reached this enemy
        Iterator<BulletWave> pendingItr = this.pendingBulletWaves.iterator();
        while (pendingItr.hasNext()) {
            BulletWave wave = pendingItr.next();
            // Non-null here, since this call has just added a scan for the round.
            Location loc = this.getLastPosition(round);
            // Once the wave has passed the opponent's latest position, the offset is fixed from
            // that position. Only non-virtual waves enter historyWaves and the recorder; virtual
            // ones still update recentBullets.
            if (wave.hasReached(loc.getX(), loc.getY(), self.getTime())) {
                wave.updateFromPosition(loc.getX(), loc.getY());
                wave.clearBullet();
                if (!wave.isVirtual()) {
                    this.recordWave(wave);
                    recorder.addHit(wave);
                }
                if (this.recentBullets.size() > 0) {
                    this.recentBullets.remove(0);
                }
                this.recentBullets.add(wave);
                pendingItr.remove();
            }
        }
    }

    final RoundTime getLastScanTime(int round) {
        List<ScanRecord> scans = this.listFor(round);
        if (!scans.isEmpty()) {
            // Reads the list a second time through listFor; this returns the same list.
            return this.listFor(round).get(scans.size() - 1).getTime();
        }
        return null;
    }

    public Location getLastPosition(int round) {
        List<ScanRecord> scans = this.listFor(round);
        if (scans.isEmpty()) {
            return null;
        }
        return scans.get(scans.size() - 1).getPosition();
    }

    public ScanRecord getLastScan(int round) {
        List<ScanRecord> scans = this.listFor(round);
        if (scans.isEmpty()) {
            return null;
        }
        return scans.get(scans.size() - 1);
    }

    /**
     * Second-newest scan of the round, or null when fewer than two exist.
     */
    public ScanRecord getPreviousScan(int round) {
        List<ScanRecord> scans = this.listFor(round);
        if (scans.size() < 2) {
            return null;
        }
        return scans.get(scans.size() - 1 - 1);
    }

    /**
     * Same sign rule as deltaV in recordScan, applied to the opponent's last two scans. With fewer
     * than two scans it returns 0.
     */
    public double getVelocityChange(int round) {
        List<ScanRecord> scans = this.listFor(round);
        if (scans.size() < 2) {
            return 0d;
        }
        int s = scans.size() - 1;
        ScanRecord cur = scans.get(s);
        ScanRecord last = scans.get(s - 1);
        double dx = cur.getVelocity() - last.getVelocity();
        if (last.getVelocity() < 0.0) {
            dx = -dx;
        }
        return dx;
    }

    /**
     * Creates and stores an empty list for an unseen round, so the getters above never receive
     * null. Reading a round also leaves an entry for it.
     */
    private List<ScanRecord> listFor(int round) {
        List<ScanRecord> list = this.scansByRound.get(round);
        if (list == null) {
            list = new ArrayList<>();
            this.scansByRound.put(round, list);
        }
        return list;
    }

    public void addPendingWave(BulletWave wave) {
        this.pendingBulletWaves.add(wave);
    }

    public List<EnemyWave> getActiveWaves() {
        // A read-only view. The list underneath keeps changing as waves are added and removed.
        return Collections.unmodifiableList(this.activeWaves);
    }

    /**
     * Updates wave states: removes expired active waves, promotes
     * reached queued waves, and updates stats.
     *
     * @param self our robot state for the current tick
     */
    final void updateWaves(RobotState self) {
        Iterator<EnemyWave> activeItr = this.activeWaves.iterator();
        while (activeItr.hasNext()) {
            EnemyWave wave = activeItr.next();
            // Active waves are dropped once isInRange fails for our current position and time.
            if (!wave.isInRange(self.getX(), self.getY(), self.getTime())) {
                activeItr.remove();
            }
        }

        Iterator<EnemyWave> queuedItr = this.queuedWaves.iterator();
        while (queuedItr.hasNext()) {
            EnemyWave wave = queuedItr.next();
            // A queued wave that reaches us records our position as its offset. It then joins
            // completedWaves, which is capped at 4000 by dropping the oldest, and its binning
            // updates the completed statistics with the new list size as the count.
            if (wave.hasReached(self.getX(), self.getY(), self.getTime())) {
                wave.updateFromPosition(self.getX(), self.getY());
                queuedItr.remove();
                if (this.completedWaves.size() >= 4000) {
                    this.completedWaves.remove(0);
                }
                this.completedWaves.add(wave);
                Vector11.accumulateStep(wave.getBinning(), this.completedWaves.size(), this.completedMean, this.completedM2, this.completedWeights, completedMask);
            }
        }
    }

    public ArrayList<BulletWave> getRecentBullets() {
        return this.recentBullets;
    }

    public ArrayList<BulletWave> getHistoryWaves() {
        return this.historyWaves;
    }

    /**
     * Records a completed historical wave into the ranking statistics.
     *
     * @param wave the completed bullet wave
     */
    public void recordWave(BulletWave wave) {
        // Keeps at most 4000 waves by dropping the oldest. The running statistics are updated with
        // the list size after the add.
        if (this.historyWaves.size() >= 4000) {
            this.historyWaves.remove(0);
        }
        this.historyWaves.add(wave);
        Vector12 info = wave.getInfo();
        Vector12.accumulateStep(info, this.historyWaves.size(), this.historyMean, this.historyM2, this.historyWeights, historyMask);
    }

    /**
     * Draws all active waves and pending bullet waves onto the battlefield.
     *
     * @param g           the graphics context
     * @param self        our robot state
     * @param waveManager the wave manager
     */
    final void draw(Graphics2D g, RobotState self, WaveManager waveManager) {
        for (EnemyWave wave : this.activeWaves) {
            wave.draw(g, self, waveManager);
        }

        for (BulletWave wave : this.pendingBulletWaves) {
            wave.draw(g, self, waveManager);
        }

        // Blue lines from us to both ends of currentRange are drawn only while active and after a
        // range has been set.
        if (this.active && this.currentRange != null) {
            g.setColor(Color.BLUE);
            g.drawLine((int) Math.round(self.getX()), (int) Math.round(self.getY()),
                    (int) Math.round(this.currentRange.getClockwiseDestination().getX()),
                    (int) Math.round(this.currentRange.getClockwiseDestination().getY()));
            g.drawLine((int) Math.round(self.getX()), (int) Math.round(self.getY()),
                    (int) Math.round(this.currentRange.getCounterClockwiseDestination().getX()),
                    (int) Math.round(this.currentRange.getCounterClockwiseDestination().getY()));
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void deactivate() {
        // Pending bullet waves are dropped. Inactive trackers are also skipped as target
        // candidates in recordScan.
        this.active = false;
        this.pendingBulletWaves.clear();
    }

    /**
     * Finds and removes the active wave most likely to match the fired bullet.
     * Uses the squared distance in power and origin position to find the closest match.
     *
     * @param bullet   the enemy bullet to match
     * @param time     the current time
     * @param recorder collects the matched wave for teammates
     * @return the matched wave, or null if no match
     */
    public EnemyWave matchHitWave(Bullet bullet, long time, RoundRecorder recorder) {
        double bestDist = Double.POSITIVE_INFINITY;
        EnemyWave best = null;

        // For each active wave, the bullet is moved back along its heading by velocity × elapsed
        // ticks to estimate its origin. For example, a bullet at (100, 200), heading 0, velocity
        // 14, 10 ticks in, traces back to (100, 60). The error is squared power difference plus
        // squared origin offset.
        for (EnemyWave candidate : this.activeWaves) {
            long dt = time - candidate.getFireTime().getTime();
            double power = bullet.getPower();
            double traveled = bullet.getVelocity() * dt;
            double originX = bullet.getX() - Math.sin(bullet.getHeadingRadians()) * traveled;
            double originY = bullet.getY() - Math.cos(bullet.getHeadingRadians()) * traveled;

            double dp = power - candidate.getPower();
            double dx = originX - candidate.getOrigin().getX();
            double dy = originY - candidate.getOrigin().getY();
            double err = dp * dp + dx * dx + dy * dy;

            // The first candidate is always accepted, and later ones only if strictly better. With
            // no active waves the method returns null and changes nothing.
            if (best == null || err < bestDist) {
                bestDist = err;
                best = candidate;
            }
        }

        if (best != null) {
            // The matched wave takes its offset from the bullet's heading, leaves the active list
            // and goes into hitWaves. Adding it there re-segments the remaining active waves.
            best.updateFromBullet(bullet);
            this.activeWaves.remove(best);
            this.addWave(best);
            recorder.addWave(best);
        }

        return best;
    }

    /**
     * Removes the nearest active wave to a prior wave/firing pair.
     *
     * @param pair the firing pair to find the nearest wave to
     */
    public void removeNearestWave(WaveFiringPair pair) {
        double bestDist = Double.POSITIVE_INFINITY;
        EnemyWave nearest = null;

        // Distance is the sum of squared differences in round, fire tick, power and origin
        // coordinates, with each term unweighted.
        for (EnemyWave candidate : this.activeWaves) {
            EnemyWave ref = pair.getWave();
            int dr = candidate.getFireTime().getRound() - ref.getFireTime().getRound();
            long dt = candidate.getFireTime().getTime() - ref.getFireTime().getTime();
            double dp = candidate.getPower() - ref.getPower();
            double dx = candidate.getOrigin().getX() - ref.getOrigin().getX();
            double dy = candidate.getOrigin().getY() - ref.getOrigin().getY();
            double err = dr * dr + dt * dt + dp * dp + dx * dx + dy * dy;
            if (nearest == null || err < bestDist) {
                bestDist = err;
                nearest = candidate;
            }
        }

        if (nearest != null) {
            this.activeWaves.remove(nearest);
        }
    }

    public void recordHit(RobotState self) {
        this.lastHitRound = self.getRoundNum();
    }

    /**
     * Adds a wave to the segmentation history and re-computes segments
     * for all active waves.
     *
     * @param wave the completed wave
     */
    public void addWave(EnemyWave wave) {
        // Capped at 4000 by dropping the oldest. Every remaining active wave is re-segmented
        // because hitWeights has changed.
        if (this.hitWaves.size() >= 4000) {
            this.hitWaves.remove(0);
        }
        this.hitWaves.add(wave);
        Vector11 info = wave.getBinning();
        Vector11.accumulateStep(info, this.hitWaves.size(), this.hitMean, this.hitM2, this.hitWeights, hitMask);

        for (EnemyWave active : this.activeWaves) {
            active.computeSegments(this.hitWaves, this.hitWeights, this.completedWeights);
        }
    }

    /**
     * Removes every pending bullet wave whose bullet equals the given one.
     */
    public void removeWaveFor(Bullet bullet) {
        Iterator<BulletWave> itr = this.pendingBulletWaves.iterator();
        while (itr.hasNext()) {
            BulletWave wave = itr.next();
            if (bullet.equals(wave.getBullet())) {
                itr.remove();
            }
        }
    }

    public void addBulletInFlight(Bullet bullet) {
        this.bulletsInFlight.add(bullet);
    }

    public void addPendingHit(NamedFiring rs) {
        this.pendingHits.add(rs);
    }

    public int getLastHitRound() {
        return this.lastHitRound;
    }

    /**
     * Decays gun heat from lastGunHeatTime to the given time.
     *
     * @param time the target game time
     * @param self our robot state (for gun cooling rate)
     */
    public void decayGunHeat(long time, RobotState self) {
        // Takes one cooling step per tick from lastGunHeatTime up to time and clamps at zero. For
        // example, heat 1.4 at rate 0.1 reaches 0 after 14 ticks. When time is not later, nothing
        // is subtracted, but the timestamp still moves to time.
        for (long i = this.lastGunHeatTime; i < time; i++) {
            this.gunHeat -= self.getGunCoolingRate();
        }
        if (this.gunHeat < 0d) {
            this.gunHeat = 0d;
        }
        this.lastGunHeatTime = time;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
