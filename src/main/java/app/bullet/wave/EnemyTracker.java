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

    public static int waveCount;

    private final String name;
    private final Map<Integer, List<ScanRecord>> historyByBearing;
    private final ArrayList<BulletWave> recentBullets;
    private final ArrayList<BulletWave> historyWaves;
    private final Vector12 vectorA, vectorB;
    public static Vector12 sharedRanking;
    private final Vector12 vectorC;
    private final ArrayList<EnemyWave> waves;
    private final Vector11 statsA, statsB;
    public static Vector11 sharedStats;
    private final Vector11 statsC;
    private final List<EnemyWave> activeWaves;
    private final List<EnemyWave> queuedWaves;
    private final ArrayList<EnemyWave> completedWaves;
    private final Vector11 statsD, statsE;
    public static Vector11 sharedStatsMirror;
    private final Vector11 statsF;
    private final List<BulletWave> pendingBulletWaves;
    private boolean active;
    private final Collection<Bullet> bulletsInFlight;
    private final Collection<NamedFiring> pendingHits;

    // Movement direction tracking
    private int lateralDirection;
    private double lastVelocity;
    private long lastDirectionChangeTime;

    private double lastHitEnergy;
    private int hits;

    private int fireCount;
    private double lastPower;
    private long lastFireTime;
    private Vector12 currentWave;
    private MaxEscapeAngle currentRange;

    // Segment counter
    private int segmentCount;

    // Round number recorded by updateTick
    private int updateTick;

    // Gun heat tracking
    private double gunHeat;
    private long lastGunHeatTime;

    /**
     * Creates an enemy tracker for the given robot.
     *
     * @param rname the enemy's name
     * @param pop   enemy history (used for the initial gun heat)
     */
    public EnemyTracker(String rname, EnemyHistory pop) {
        this.name = rname;
        this.historyByBearing = new HashMap<>();
        this.recentBullets = new ArrayList<>();
        this.historyWaves = new ArrayList<>();
        this.vectorA = new Vector12();
        this.vectorB = new Vector12();
        this.vectorC = new Vector12();
        this.waves = new ArrayList<>();
        this.statsA = new Vector11();
        this.statsB = new Vector11();
        this.statsC = new Vector11();
        this.activeWaves = new ArrayList<>();
        this.queuedWaves = new ArrayList<>();
        this.completedWaves = new ArrayList<>();
        this.statsD = new Vector11();
        this.statsE = new Vector11();
        this.statsF = new Vector11();
        this.pendingBulletWaves = new ArrayList<>();
        this.active = true;
        this.bulletsInFlight = new ArrayList<>();
        this.pendingHits = new ArrayList<>();

        this.lateralDirection = 1;
        this.lastDirectionChangeTime = 1L;
        this.fireCount = 1;
        this.lastFireTime = 1L;
        this.currentRange = null;
        this.updateTick = -1;

        this.lastGunHeatTime = pop.getTimestamp();
        this.gunHeat = pop.getGunHeat();
    }

    /**
     * Resets per-round state for the enemy.
     * Historical wave data (statistical buffers, completed segmentation waves) is RETAINED.
     * Per-round state (active/queued waves, direction, fire tracking) is RESET.
     *
     * @param pop enemy history (for gun heat)
     */
    public void reset(EnemyHistory pop) {
        this.activeWaves.clear();
        this.queuedWaves.clear();
        this.pendingBulletWaves.clear();
        this.bulletsInFlight.clear();
        this.pendingHits.clear();
        this.active = true;
        this.lateralDirection = 1;
        this.lastDirectionChangeTime = 1L;
        this.fireCount = 1;
        this.lastFireTime = 1L;
        this.currentWave = null;
        this.lastGunHeatTime = pop.getTimestamp();
        this.gunHeat = pop.getGunHeat();
    }

    // ---- Accessors ----

    public List<EnemyWave> getWaves() {
        return this.waves;
    }

    public Vector12 getRecentStats() {
        return this.vectorC;
    }

    public String getName() {
        return this.name;
    }

    public long getLastFireTime() {
        return this.lastFireTime;
    }

    public void setLastFireTime(long t) {
        this.lastFireTime = t;
    }

    public double getLastPower() {
        return this.lastPower;
    }

    public void setLastPower(double p) {
        this.lastPower = p;
    }

    public Vector12 getCurrentWave() {
        return this.currentWave;
    }

    public MaxEscapeAngle getCurrentRange() {
        return this.currentRange;
    }

    public void setCurrentRange(MaxEscapeAngle r) {
        this.currentRange = r;
    }

    public void setCurrentWave(Vector12 nf) {
        this.currentWave = nf;
    }

    public int getFireCount() {
        return this.fireCount;
    }

    public void setFireCount(int c) {
        this.fireCount = c;
    }

    public double getLastHitEnergy() {
        return this.lastHitEnergy;
    }

    public void setLastHitEnergy(double e) {
        this.lastHitEnergy = e;
    }

    public void incrementHits() {
        this.hits++;
    }

    public int getHits() {
        return this.hits;
    }

    public double getGunHeat() {
        return this.gunHeat;
    }

    /**
     * Records a new scan, creating waves when energy drops indicate enemy bullet fire.
     *
     * @param segment     the scan record for this tick
     * @param pop         the enemy's movement history
     * @param self        our robot state for the current tick
     * @param enemyStates tracked robots, used to find the likely target
     * @param radar       radar listener for callbacks
     * @param vg          the wave manager
     */
    final void recordScan(ScanRecord segment, EnemyHistory pop, RobotState self,
                          TrackedRobots enemyStates, RoundRecorder radar,
                          WaveManager vg) {
        int bearing = segment.getTime().getRound();
        List<ScanRecord> segs = this.listFor(bearing);
        segs.add(segment);

        if (segs.size() >= 3) {
            int s = segs.size() - 1;
            ScanRecord cur = segs.get(s);
            ScanRecord last = segs.get(s - 1);

            HistoryEntry move = pop.secondLatest();
            double bearingFromLast = Geometry.absoluteBearing(
                    last.getPosition().getX(), last.getPosition().getY(),
                    move.getPoint().getX(), move.getPoint().getY());
            double lat = move.getHeading() - bearingFromLast;

            double v = move.getVelocity();
            if (v != 0d) {
                this.lastVelocity = v;
            }

            double dist = Math.sin(lat) * this.lastVelocity;
            int dir = this.lateralDirection;

            if (dist > 0d) {
                dir = 1;
            } else if (dist < 0d) {
                dir = -1;
            }

            if (dir != this.lateralDirection) {
                this.lastDirectionChangeTime = self.getTime();
            }
            this.lateralDirection = dir;

            long timeSinceDirChange = self.getTime() - this.lastDirectionChangeTime;
            double ev = cur.getEnergy() - last.getEnergy();

            if (ev < 0d) { // Enemy energy decreased → bullet fired
                long fireTime = last.getTime().getTime();
                RoundTime ct = new RoundTime(bearing, fireTime);

                double power = -ev;
                double wallHitDamage = 0d;
                double velDiff = Math.abs(last.getVelocity() - cur.getVelocity());

                if (velDiff > 2d) {
                    wallHitDamage = Rules.getWallHitDamage(velDiff);
                    if (wallHitDamage > 0d) {
                        power -= wallHitDamage;
                    }
                }

                for (Bullet b : this.bulletsInFlight) {
                    power -= Rules.getBulletDamage(b.getPower());
                }

                this.bulletsInFlight.clear();
                this.pendingHits.clear();

                this.decayGunHeat(fireTime, self);

                if (power < 3.001 && power > 0.001 && this.gunHeat < 0.0001) {
                    this.gunHeat = Rules.getGunHeat(power);
                    double distToEnemy = Geometry.distance(
                            last.getPosition().getX(), last.getPosition().getY(),
                            move.getPoint().getX(), move.getPoint().getY());
                    double velHeading = Math.abs(v);
                    final double PI = 3.141592653589793;
                    double velHeadingToLateral = this.lastVelocity < 0d ? lat + PI : lat;
                    double absVelHeading = Geometry.normalizeRelativeAngle(velHeadingToLateral);
                    absVelHeading = Math.abs(absVelHeading);
                    double prevV = pop.thirdLatest().getVelocity();
                    double deltaV = v - prevV;
                    if (prevV < 0d) {
                        deltaV = -deltaV;
                    }

                    Point2D.Double range = new Point2D.Double(
                            last.getPosition().getX(), last.getPosition().getY());
                    MaxEscapeAngle mea = Geometry.computeAngleRange(
                            range,
                            new Point2D.Double(move.getPoint().getX(), move.getPoint().getY()),
                            power, self);

                    double leftWallEscape = 0d;
                    double lwAngle = mea.angleFor((double) this.lateralDirection);
                    if (lwAngle > 0d) {
                        leftWallEscape = Geometry.wallEscapeAngle(
                                range, distToEnemy, bearingFromLast, this.lateralDirection, self) / lwAngle;
                    }

                    double rightWallEscape = 0d;
                    double rwAngle = mea.angleFor((double) -this.lateralDirection);
                    if (rwAngle > 0d) {
                        rightWallEscape = -Geometry.wallEscapeAngle(
                                range, distToEnemy, bearingFromLast, -this.lateralDirection, self) / rwAngle;
                    }

                    leftWallEscape = Math.min(leftWallEscape, 1d);
                    rightWallEscape = Math.max(rightWallEscape, -1d);

                    int totalOpponents = self.getOthersCount();
                    int aliveEnemies = enemyStates.countAlive();
                    int deadEnemies = totalOpponents - aliveEnemies;

                    Location fireLoc = last.getPosition();
                    Vector11 bins = new Vector11(power, distToEnemy, velHeading, absVelHeading,
                            deltaV, leftWallEscape, rightWallEscape,
                            timeSinceDirChange, this.segmentCount, deadEnemies, aliveEnemies);
                    ArrayList<EnemyWave> neighbors = Geometry.selectBestWaves(
                            this.completedWaves, bins, this.statsF, waveCount);
                    double dist2 = Geometry.distance(
                            fireLoc.getX(), fireLoc.getY(),
                            move.getPoint().getX(), move.getPoint().getY());
                    String trueTarget = self.getName();

                    if (enemyStates.getRobots().isEmpty()) {
                        for (EnemyTracker status : (Collection<EnemyTracker>) WaveManager.getAllTrackers()) {
                            if (status.active && !this.name.equals(status.name)
                                    && status.getLastPosition(bearing) != null) {
                                Location loc = status.getLastPosition(bearing);
                                double dx = Geometry.distance(
                                        fireLoc.getX(), fireLoc.getY(),
                                        loc.getX(), loc.getY());
                                if (dx < dist2) {
                                    dist2 = dx;
                                    trueTarget = status.name;
                                }
                            }
                        }
                    } else {
                        for (TrackedRobot status : (Collection<TrackedRobot>) enemyStates.getRobots()) {
                            if (status.isAlive()) {
                                Location loc = status.getRobot();
                                double dx = Geometry.distance(
                                        fireLoc.getX(), fireLoc.getY(),
                                        loc.getX(), loc.getY());
                                if (dx < dist2) {
                                    dist2 = dx;
                                    trueTarget = status.getName();
                                }
                            }
                        }
                    }

                    EnemyWave hitWave = new EnemyWave(this.name, fireLoc, ct, power,
                            bearingFromLast, this.lateralDirection, bins, distToEnemy, neighbors,
                            mea, trueTarget);
                    hitWave.computeSegments(this.waves, this.statsC, this.statsF);
                    this.activeWaves.add(hitWave);

                    EnemyWave queuedWave = new EnemyWave(this.name, fireLoc, ct, power,
                            bearingFromLast, this.lateralDirection, bins, distToEnemy, null,
                            mea, trueTarget);
                    this.queuedWaves.add(queuedWave);

                    this.segmentCount++;
                }
            }
        }

        // Resolve pending bullet waves that have reached this enemy
        Iterator<BulletWave> pendingItr = this.pendingBulletWaves.iterator();
        while (pendingItr.hasNext()) {
            BulletWave wave = pendingItr.next();
            Location loc = this.getLastPosition(bearing);
            if (wave.hasReached(loc.getX(), loc.getY(), self.getTime())) {
                wave.updateFromPosition(loc.getX(), loc.getY());
                wave.clearBullet();
                if (!wave.isVirtual()) {
                    this.recordWave(wave);
                    radar.addHit(wave);
                }
                if (this.recentBullets.size() > 0) {
                    this.recentBullets.remove(0);
                }
                this.recentBullets.add(wave);
                pendingItr.remove();
            }
        }
    }

    final RoundTime getLastWaveSegment(int round) {
        List<ScanRecord> segs = this.listFor(round);
        if (!segs.isEmpty()) {
            return this.listFor(round).get(segs.size() - 1).getTime();
        }
        return null;
    }

    public Location getLastPosition(int key) {
        List<ScanRecord> segs = this.listFor(key);
        if (segs.isEmpty()) {
            return null;
        }
        return segs.get(segs.size() - 1).getPosition();
    }

    public ScanRecord getLastWave(int key) {
        List<ScanRecord> segs = this.listFor(key);
        if (segs.isEmpty()) {
            return null;
        }
        return segs.get(segs.size() - 1);
    }

    public ScanRecord getPreviousWave(int key) {
        List<ScanRecord> segs = this.listFor(key);
        if (segs.size() < 2) {
            return null;
        }
        return segs.get(segs.size() - 1 - 1);
    }

    public double getVelocityChange(int key) {
        List<ScanRecord> segs = this.listFor(key);
        if (segs.size() < 2) {
            return 0d;
        }
        int s = segs.size() - 1;
        ScanRecord cur = segs.get(s);
        ScanRecord last = segs.get(s - 1);
        double dx = cur.getVelocity() - last.getVelocity();
        if (last.getVelocity() < 0.0) {
            dx = -dx;
        }
        return dx;
    }

    private List<ScanRecord> listFor(int key) {
        List<ScanRecord> list = this.historyByBearing.get(key);
        if (list == null) {
            list = new ArrayList<>();
            this.historyByBearing.put(key, list);
        }
        return list;
    }

    public void addPendingWave(BulletWave wave) {
        this.pendingBulletWaves.add(wave);
    }

    public List<EnemyWave> getActiveWaves() {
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
            if (!wave.isInRange(self.getX(), self.getY(), self.getTime())) {
                activeItr.remove();
            }
        }

        Iterator<EnemyWave> queuedItr = this.queuedWaves.iterator();
        while (queuedItr.hasNext()) {
            EnemyWave wave = queuedItr.next();
            if (wave.hasReached(self.getX(), self.getY(), self.getTime())) {
                wave.updateFromPosition(self.getX(), self.getY());
                queuedItr.remove();
                if (this.completedWaves.size() >= 4000) {
                    this.completedWaves.remove(0);
                }
                this.completedWaves.add(wave);
                Vector11.accumulateStep(wave.getBinning(), this.completedWaves.size(), this.statsD, this.statsE, this.statsF, sharedStatsMirror);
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
        if (this.historyWaves.size() >= 4000) {
            this.historyWaves.remove(0);
        }
        this.historyWaves.add(wave);
        Vector12 info = wave.getInfo();
        Vector12.accumulateStep(info, this.historyWaves.size(), this.vectorA, this.vectorB, this.vectorC, sharedRanking);
    }

    /**
     * Draws all active waves and pending bullet waves onto the battlefield.
     *
     * @param g    the graphics context
     * @param self our robot state
     * @param vg   the wave manager
     */
    final void draw(Graphics2D g, RobotState self, WaveManager vg) {
        for (EnemyWave wave : this.activeWaves) {
            wave.draw(g, self, vg);
        }

        for (BulletWave wave : this.pendingBulletWaves) {
            wave.draw(g, self, vg);
        }

        self.getRoundNum();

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
        this.active = false;
        this.pendingBulletWaves.clear();
    }

    /**
     * Finds and removes the active wave most likely to match the fired bullet.
     * Uses the squared distance in power and origin position to find the closest match.
     *
     * @param bullet the enemy bullet to match
     * @param time   the current time
     * @param radar  radar listener for callback firing
     * @return the matched wave, or null if no match
     */
    public EnemyWave matchHitWave(Bullet bullet, long time, RoundRecorder radar) {
        double bestDist = Double.POSITIVE_INFINITY;
        EnemyWave best = null;

        for (EnemyWave candidate : this.activeWaves) {
            long dt = time - candidate.getFireTime().getTime();
            double power = bullet.getPower();
            double vel = bullet.getVelocity() * dt;
            double bx = bullet.getX() - Math.sin(bullet.getHeadingRadians()) * vel;
            double by = bullet.getY() - Math.cos(bullet.getHeadingRadians()) * vel;

            double dp = power - candidate.getPower();
            double dx = bx - candidate.getOrigin().getX();
            double dy = by - candidate.getOrigin().getY();
            double err = dp * dp + dx * dx + dy * dy;

            if (best == null || err < bestDist) {
                bestDist = err;
                best = candidate;
            }
        }

        if (best != null) {
            best.updateFromBullet(bullet);
            this.activeWaves.remove(best);
            this.addWave(best);
            radar.addWave(best);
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

    public void updateTick(RobotState self) {
        this.updateTick = self.getRoundNum();
    }

    /**
     * Adds a wave to the segmentation history and re-computes segments
     * for all active waves.
     *
     * @param wave the completed wave
     */
    public void addWave(EnemyWave wave) {
        if (this.waves.size() >= 4000) {
            this.waves.remove(0);
        }
        this.waves.add(wave);
        Vector11 info = wave.getBinning();
        Vector11.accumulateStep(info, this.waves.size(), this.statsA, this.statsB, this.statsC, sharedStats);

        for (EnemyWave active : this.activeWaves) {
            active.computeSegments(this.waves, this.statsC, this.statsF);
        }
    }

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

    public int getUpdateTick() {
        return this.updateTick;
    }

    /**
     * Decays gun heat from lastGunHeatTime to the given time.
     *
     * @param time the target game time
     * @param self our robot state (for gun cooling rate)
     */
    public void decayGunHeat(long time, RobotState self) {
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
