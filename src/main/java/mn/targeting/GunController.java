/*
 * Runs each tick as a Task that fires, logs and aims the gun. If the previous tick cleared the gun
 * to fire and the gun is cool and aligned, it fires and records a FiringRecord, then adds a real
 * or virtual BulletWave for each active tracker. Next it builds a situation vector and a set of
 * matching past waves for each recent tracker, and scores trial angles by kernel density across
 * all targets. It turns the gun toward the best angle, falling back to the target nearest the
 * movement goal. Power and the fire flag persist between ticks, so a shot uses the aim chosen one
 * tick earlier.
 */
package mn.targeting;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import bot.core.ChallengeMode;
import bot.core.Geometry;
import bot.core.RobotState;
import bot.core.Task;
import mn.team.FiringRecord;
import mn.team.RoundRecorder;
import mn.team.TrackedRobots;
import app.movement.EnemyWave;
import app.movement.SurfingMovement;
import stats.kernel.MathUtil;
import stats.kernel.MaxEscapeAngle;
import stats.kernel.Vector12;
import bot.trig.TrigTables;
import app.bullet.wave.EnemyTracker;
import app.bullet.wave.Location;
import app.bullet.wave.RoundTime;
import app.bullet.wave.ScanRecord;
import app.bullet.wave.WaveManager;

import robocode.Bullet;

public final class GunController implements Task {

	private final RobotState robot;
	private final WaveManager waveManager;
	private final SurfingMovement movement;
	private final RoundRecorder recorder;
	private final TrackedRobots teammates;
	/**
	 * Set by chooseFirePower and kept until the next tick, when execute fires with it if the gun
	 * finished turning.
	 */
	private double bulletPower;
	private boolean canFire;

	private EnemyWave segmenter;
	private ChallengeMode mode;

	/**
	 * Real shots not yet claimed by findClosestFiring, which removes each match.
	 */
	private Collection firings;
	private final Collection hitWaves;

	public GunController(final RobotState robot, final WaveManager waveManager, final ChallengeMode mode, final SurfingMovement movement, final RoundRecorder recorder, final TrackedRobots teammates) {
		this.robot = robot;
		this.waveManager = waveManager;
		this.mode = mode;
		this.movement = movement;
		this.recorder = recorder;
		this.teammates = teammates;
		firings = new ArrayList();
		hitWaves = new ArrayList();
	}

	@Override
	public final void execute() {

		final int round = robot.getRoundNum();

		final List nearTrackers = waveManager.getNearTrackers();
		final List recentTrackers = waveManager.getRecentTrackers();

		/* Prefer the enemies that are near, if there are any. */
		final List trackers;
		// True only when near trackers exist; chooseFirePower then starts from full power 3
		// outside the targeting challenge.
		final boolean upToDate;
		if (!nearTrackers.isEmpty()) {
			trackers = nearTrackers;
			upToDate = true;
		} else {
			trackers = recentTrackers;
			upToDate = false;
		}

		if (!trackers.isEmpty()) {
			final Location origin = new Location(robot.getX(), robot.getY());
			final RoundTime time = new RoundTime(robot.getRoundNum(), robot.getTime());

			final Bullet bullet;
			final boolean virtual;
			// canFire comes from the previous tick's choice, and a zero gun turn remaining means
			// last tick's turn completed, so the bullet leaves along the angle chosen then.
			if (canFire && robot.getEnergy() > 0 && robot.getGunHeat() == 0 && robot.getGunTurnRemaining() == 0) {
				bullet = robot.fireBullet(bulletPower);

				virtual = false;
				// The gun heading at the moment of firing is the direction this shot actually
				// takes.
				final double angle = robot.getGunHeading();

				final FiringRecord firing = new FiringRecord(robot.getName(), origin, robot.getRoundNum(), robot.getTime(), angle, bulletPower);
				recorder.setLastFiring(firing);
				firings.add(firing);

				if (segmenter != null) {
					segmenter.setActive(true);
				}
			} else {
				virtual = true;
				bullet = null;
			}

			/* Add a wave for every active tracker; virtual waves only while the tracker has no history yet. */
			for (final EnemyTracker tracker : (Collection<EnemyTracker>) waveManager.getAllTrackers()) {

				if (tracker.isActive() && (!virtual || tracker.getHistoryWaves().isEmpty())) {

					final ScanRecord scan = tracker.getPreviousScan(round);

					// Info and range are the values the aiming loop below stored on an earlier
					// tick, so they describe the situation this shot was aimed for.
					if (scan != null) {

						final double bearing = tracker.getTargetBearing();

						final int direction = tracker.getTargetDirection();

						final Vector12 info = tracker.getCurrentInfo();
						final MaxEscapeAngle range = tracker.getCurrentRange();

						if (range != null && info != null) {

							final BulletWave wave = new BulletWave(tracker.getName(), bullet, origin, time, bulletPower, bearing, direction, info, range, virtual);

							waveManager.addBulletWave(tracker.getName(), wave);

							if (!virtual) {
								// Only real shots are counted; the count becomes a feature of
								// later situation vectors.
								tracker.incrementFiredBullets();
							}
						}
					}
				}
			}

			/* Default solution: aim straight at the enemy closest to the goal. */
			final FiringSolution def;
			{
				final Location goal = movement.getGoal();
				// A linear search starts from the first tracker; on equal distances the earlier
				// tracker is kept.
				Location target = ((EnemyTracker)trackers.get(0)).getLastPosition(round);
				double distance = Geometry.distance(goal.getX(), goal.getY(), target.getX(), target.getY());

				for (int i = 1; i < trackers.size(); i++) {
					final EnemyTracker tracker = (EnemyTracker)trackers.get(i);
					final Location point = tracker.getLastPosition(round);
					final double next = Geometry.distance(goal.getX(), goal.getY(), point.getX(), point.getY());
					if (next < distance) {
						distance = next;
						target = point;
					}
				}

				// With hitChance 0 the fallback power is 3 when up to date, else min(1.95, energy
				// times bulletPowerScale), before the energy caps. Its canFire is false, so using
				// the fallback stops the next tick's shot.
				chooseFirePower(trackers, 0D, upToDate);

				def = new FiringSolution(Geometry.absoluteBearing(goal.getX(), goal.getY(), target.getX(), target.getY()), bulletPower, false);
			}

			final Location goal = movement.getGoal();
			final Point2D.Double destination = new Point2D.Double(goal.getX(), goal.getY());
			final int others = robot.getOthersCount();

			double refinedOffset = Double.NEGATIVE_INFINITY;

			// hitChance 1 passes the threshold, so the first pass aims for 2.95 (or 3 when up to
			// date), subject to the caps.
			chooseFirePower(trackers, 1D, upToDate);

			// At most two passes run. The first uses refinedSampleCount; if its hit chance falls
			// short, power is re-chosen and a second pass runs with initialSampleCount. Setting
			// passes to 0 makes --passes give -1 and ends the loop.
			int passes = 2;

			do {

				final int sampleCount = passes > 1 ? refinedSampleCount : initialSampleCount;

				final List candidates = new ArrayList();

				// All recent trackers get their bearing, direction, range and vector refreshed
				// with the current power, but only those in the chosen list become candidates.
				for (final EnemyTracker tracker : (List<EnemyTracker>) recentTrackers) {

					final ScanRecord scan = tracker.getLastScan(round);

					final Location position = tracker.getLastPosition(round);
					final double distance = Geometry.distance(goal.getX(), goal.getY(), position.getX(), position.getY());
					final double bearing = Geometry.absoluteBearing(goal.getX(), goal.getY(), position.getX(), position.getY());
					tracker.setTargetBearing(bearing);

					final double headingOffset = scan.getHeading() - bearing;
					final double velocity = scan.getVelocity();
					// A zero reading keeps the stored velocity, so a stopped enemy keeps the sign
					// used for the lateral direction and the heading flip.
					if (velocity != 0) {
						tracker.setTargetVelocity(velocity);
					}

					final double lastVelocity = tracker.getTargetVelocity();
					// Example: a heading offset of pi/2 with velocity 8 gives lateral velocity 8,
					// so direction becomes 1.
					final double lateralVelocity = Math.sin(headingOffset) * lastVelocity;
					int direction = tracker.getTargetDirection();

					/* Lateral direction; kept from the previous scan while the enemy moves straight at us. */
					if (lateralVelocity > 0) {
						direction = 1;
					} else if (lateralVelocity < 0) {
						direction = -1;
					}

					if (direction != tracker.getTargetDirection()) {
						tracker.setTargetDirectionChangeTime(robot.getTime());
					}

					tracker.setTargetDirection(direction);
					final long timeSinceDirectionChange = robot.getTime() - tracker.getTargetDirectionChangeTime();
					final double speed = Math.abs(velocity);

					/* Heading relative to the line of sight, turned around when driving backwards. */
					double relativeHeading = headingOffset;
					if (lastVelocity < 0) {
						relativeHeading += Math.PI;
					}
					final double absRelativeHeading = Math.abs(Geometry.normalizeRelativeAngle(relativeHeading));
					final double velocityChange = tracker.getVelocityChange(round);
					final MaxEscapeAngle angleEscape = Geometry.computeAngleRange(destination, new Point2D.Double(position.getX(), position.getY()), bulletPower, robot);
					tracker.setCurrentRange(angleEscape);
					final Point2D.Double copy = new Point2D.Double(goal.getX(), goal.getY());
					final double maxA;
					// The wall-limited escape is taken as a fraction of the maximum escape angle
					// on that side, e.g. 0.3 of a 0.6 maximum gives 0.5. A non-positive maximum
					// yields 0 instead of a division; the other side is negated and clamped to -1
					// below.
					final double leftWallEscape = (maxA = angleEscape.angleFor(direction)) > 0 ? Geometry.wallEscapeAngle(copy, distance, bearing, direction, robot) / maxA : 0;
					final double maxB;
					final double rightWallEscape = (maxB = angleEscape.angleFor(-direction)) > 0 ? -Geometry.wallEscapeAngle(copy, distance, bearing, -direction, robot) / maxB : 0;
					final double safeLeft = Math.min(leftWallEscape, 1);
					final double safeRight = Math.max(rightWallEscape, -1);

					final int firedBullets = tracker.getFiredBullets();
					final int livingTeammates = teammates.countAlive();
					final int livingEnemies = others - livingTeammates;
					// A flag of 1 when the last scan shows zero energy, else 0.
					final int disabled = scan.getEnergy() == 0 ? 1 : 0;
					final Vector12 information = new Vector12(bulletPower, distance, speed, absRelativeHeading, velocityChange, safeLeft, safeRight, timeSinceDirectionChange, disabled, firedBullets, livingTeammates, livingEnemies);
					tracker.setCurrentInfo(information);

					if (trackers.contains(tracker)) {

						final Vector12 weights = tracker.getHistoryWeights();
						final ArrayList neighbors;

						// With no history waves, recent bullets serve as neighbours; otherwise
						// neighbours are picked from history by weighted distance to the new
						// vector, using sampleCount.
						if (tracker.getHistoryWaves().isEmpty()) {
							neighbors = tracker.getRecentBullets();
						} else {
							neighbors = Geometry.selectBestWaveSet(tracker.getHistoryWaves(), information, weights, sampleCount);
						}

						double maxDistance = Double.NEGATIVE_INFINITY;

						for (final BulletWave wave : (ArrayList<BulletWave>) neighbors) {
							final double matchDistance = wave.getMatchDistance();
							if (matchDistance > maxDistance) {
								maxDistance = matchDistance;
							}
						}

						// The largest match distance maps to n/(n+1) in the triangular kernel,
						// e.g. 4 neighbours with maximum distance 2 give a scale of 0.4, so
						// distance 2 maps to 0.8. With no positive distance the scale is 1.
						final double scale = maxDistance > 0 ? (neighbors.size() / (maxDistance * (neighbors.size() + 1))) : 1;

						/* Angular width of a robot at this distance. */
						final double width = TrigTables.atan(18D / distance);

						candidates.add(new Candidate(tracker, neighbors, bearing, direction, width, 1 / width, angleEscape, scale));
					}
				}

				double bestScore = Double.NEGATIVE_INFINITY;
				/* Chance that a shot at the best angle misses every enemy. */
				double survival = 1D;

				// Each neighbour wave of each candidate yields one trial angle: its offset times
				// the direction, scaled by the escape angle on that side and added to that
				// candidate's bearing.
				for (int i = candidates.size() - 1; i >= 0; i--) {

					final Candidate candidate = (Candidate)candidates.get(i);
					final MaxEscapeAngle range = candidate.escapeAngle;
					final List testWaves = candidate.waves;
					final double testBearing = candidate.bearing;
					final int testDirection = candidate.direction;

					for (int j = testWaves.size() - 1; j >= 0; j--) {

						final double factor = ((BulletWave)testWaves.get(j)).getOffset() * testDirection;
						final double firingAngle = factor * range.angleFor(factor) + testBearing;
						double density = 0D;
						double missChance = 1D;

						/* Score the angle against the waves of all candidates. */
						for (int k = candidates.size() - 1; k >= 0; k--) {

							final Candidate other = (Candidate)candidates.get(k);
							final ArrayList otherWaves = other.waves;
							int covered = 0;

							for (int m = otherWaves.size() - 1; m >= 0; m--) {
								final BulletWave wave = (BulletWave)otherWaves.get(m);
								final double otherFactor = wave.getOffset() * other.direction;
								final double offset = Geometry.normalizeRelativeAngle(otherFactor * other.escapeAngle.angleFor(otherFactor) + other.bearing - firingAngle);
								final double matchDistance = wave.getMatchDistance();
								// Density adds, per wave, a Gaussian of the angular offset in
								// robot widths times a triangular weight of its scaled match
								// distance.
								density += MathUtil.gaussianKernel(offset * other.inverseWidth) * MathUtil.triangularKernel(matchDistance * other.scale);
								if (Math.abs(offset) <= other.width) {
									covered++;
								}
							}

							if (otherWaves.size() > 0) {
								// A target's miss chance is the uncovered share of sampleCount,
								// e.g. 7 of 21 covered gives 14/21. The divisor stays sampleCount
								// even when fewer waves exist.
								missChance *= (sampleCount - covered) * (1D / sampleCount);
							}
						}

						// Strict comparison keeps the first angle on ties; survival is the miss
						// chance of the densest angle, not the lowest miss chance found.
						if (density > bestScore) {
							survival = missChance;
							bestScore = density;
							refinedOffset = firingAngle;
						}
					}
				}

				/* Stop after the first pass when the hit chance is high enough, else retry with a power for that chance. */
				if (passes > 1) {
					final double hitChance;
					if ((hitChance = 1D - survival) >= survivalThreshold) {
						passes = 0;
					} else {
						chooseFirePower(trackers, hitChance, upToDate);
					}
				}
			} while (--passes > 0);

			// The offset is still negative infinity only when no candidate supplied a wave, and
			// then the fallback is used.
			final FiringSolution solution = refinedOffset == Double.NEGATIVE_INFINITY ? def : new FiringSolution(refinedOffset, bulletPower, canFire);
			// These carry over to the next tick, when the shot fires only if the turn below has
			// completed.
			canFire = solution.canFire();
			bulletPower = solution.getPower();

			// The turn is normalized to a relative angle, so the gun takes the shorter way round.
			final double angle = Geometry.normalizeRelativeAngle(solution.getAngle() - robot.getGunHeading());

			segmenter = null;

			robot.turnGunRight(angle);
		}
	}

	private void chooseFirePower(final List trackers, final double hitChance, final boolean upToDate) {

		// In the targeting challenge canFire stays true and power is min(3, energy); only the
		// other branch can clear it.
		canFire = true;

		if (mode == ChallengeMode.TARGETING_CHALLENGE) {
			bulletPower = Math.min(3D, robot.getEnergy());
		} else {

			if (upToDate) {
				bulletPower = 3D;
			} else if (hitChance >= survivalThreshold) {
				bulletPower = 2.95D;
			} else {
				bulletPower = Math.min(1.95D, robot.getEnergy() * bulletPowerScale);
			}

			double maxEnergy = Double.NEGATIVE_INFINITY;
			for (int i = trackers.size() - 1; i >= 0; i--) {
				maxEnergy = Math.max(((EnemyTracker)trackers.get(i)).getLastScan(robot.getRoundNum()).getEnergy(), maxEnergy);
			}

			/* Never use more power than needed to finish the strongest enemy. */
			if (maxEnergy > 4D) {
				// Example: a strongest enemy with 16 energy caps power at (16+2)/6 = 3, while 4
				// energy uses the lower branch, giving 1.
				bulletPower = Math.min(bulletPower, (maxEnergy + 2D) * (1D / 6D));
			} else {
				bulletPower = Math.min(bulletPower, maxEnergy / 4D);
			}

			// Power is rounded up onto values ending in 5 hundredths, e.g. 1.62 gives ceil(16.7) =
			// 17, then 16.5/10 = 1.65, and 0.1 gives 0.15.
			bulletPower = (Math.ceil(10 * bulletPower + 0.5D) - 0.5D) / 10D;
			bulletPower = Math.max(bulletPower, 0.15D);

			// At least 0.0101 energy is left over, e.g. with energy 0.1 power becomes 0.0899,
			// which is below 0.1 and clears canFire.
			bulletPower = Math.min(bulletPower, robot.getEnergy() - 0.0101D);

			if (bulletPower < 0.1D) {
				canFire = false;
			}
		}
	}

	/**
	 * Back-projects the bullet's start using velocity times the ticks since each firing, then
	 * picks the firing with the smallest squared error in power and origin. The match is removed
	 * so it cannot be claimed twice; with no firings it returns null.
	 */
	public final FiringRecord findClosestFiring(final Bullet bullet, final long time) {

		double bestDist = Double.POSITIVE_INFINITY;
		FiringRecord closest = null;

		for (final Iterator i = firings.iterator(); i.hasNext();) {
			final FiringRecord firing = (FiringRecord)i.next();
			final long dt = time - firing.getTime();
			final double power = bullet.getPower();
			final double traveled = bullet.getVelocity() * dt;
			final double originX = bullet.getX() - Math.sin(bullet.getHeadingRadians()) * traveled;
			final double originY = bullet.getY() - Math.cos(bullet.getHeadingRadians()) * traveled;
			final double dp = power - firing.getPower();
			final double dx = originX - firing.getOrigin().getX();
			final double dy = originY - firing.getOrigin().getY();
			final double err = dp * dp + dx * dx + dy * dy;
			if (closest == null || err < bestDist) {
				bestDist = err;
				closest = firing;
			}
		}

		firings.remove(closest);

		return closest;
	}

	public final void clearHits() {
		hitWaves.clear();
	}

	/**
	 * Neighbour count for the second pass, used after power has been lowered.
	 */
	public static int initialSampleCount;
	/**
	 * Neighbour count for the first pass; it is also the miss-chance denominator in that pass.
	 */
	private static int refinedSampleCount = 21;
	public static double bulletPowerScale;
	/**
	 * The hit chance needed to stop after one pass, and the hitChance at which chooseFirePower
	 * picks 2.95 when not up to date.
	 */
	private static double survivalThreshold = 1D / 3D;

}
