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
	private final SurfingMovement targetModel;
	private final RoundRecorder statsModel;
	private final TrackedRobots roundCounter;
	private double bulletPower;
	private boolean canFire;

	private EnemyWave segmenter;
	private ChallengeMode mode;

	private Collection activeWaves;
	private final Collection hitWaves;

	public GunController(final RobotState r, final WaveManager w, final ChallengeMode t, final SurfingMovement l, final RoundRecorder s, final TrackedRobots o) {
		robot = r;
		waveManager = w;
		mode = t;
		targetModel = l;
		statsModel = s;
		roundCounter = o;
		activeWaves = new ArrayList();
		hitWaves = new ArrayList();
	}

	@Override
	public final void execute() {

		final int round = robot.getRoundNum();

		final List nearWaves = waveManager.getNearTrackers();
		final List recentWaves = waveManager.getRecentTrackers();

		/* If the ideal waves exist then use them. */
		final List waves;
		final boolean upToDate;
		if (!nearWaves.isEmpty()) {
			waves = nearWaves;
			upToDate = true;
		} else {
			waves = recentWaves;
			upToDate = false;
		}

		if (!waves.isEmpty()) {
			final Location origin = new Location(robot.getX(), robot.getY());
			final RoundTime time = new RoundTime(robot.getRoundNum(), robot.getTime());

			final Bullet bullet;
			final boolean virtual;
			if (canFire && robot.getEnergy() > 0 && robot.getGunHeat() == 0 && robot.getGunTurnRemaining() == 0) {
				bullet = robot.fireBullet(bulletPower);

				virtual = false;
				final double angle = robot.getGunHeading();

				final FiringRecord firing = new FiringRecord(robot.getName(), origin, robot.getRoundNum(), robot.getTime(), angle, bulletPower);
				statsModel.setLastFiring(firing);
				activeWaves.add(firing);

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

					final ScanRecord move = tracker.getPreviousScan(round);

					if (move != null) {

						final double energy = tracker.getTargetBearing();

						final int source = tracker.getTargetDirection();

						final Vector12 info = tracker.getCurrentInfo();
						final MaxEscapeAngle range = tracker.getCurrentRange();

						if (range != null && info != null) {

							final BulletWave wave = new BulletWave(tracker.getName(), bullet, origin, time, bulletPower, energy, source, info, range, virtual);

							waveManager.addBulletWave(tracker.getName(), wave);

							if (!virtual) {
								tracker.incrementFiredBullets();
							}
						}
					}
				}
			}

			final List bestTrackers = waves;

			/* Default solution: aim straight at the enemy closest to the goal. */
			final FiringSolution def;
			{
				final Location goal = targetModel.getGoal();
				Location target = ((EnemyTracker)bestTrackers.get(0)).getLastPosition(round);
				double distance = Geometry.distance(goal.a(), goal.b(), target.a(), target.b());

				for (int i = 1; i < bestTrackers.size(); i++) {
					final EnemyTracker tracker = (EnemyTracker)bestTrackers.get(i);
					final Location point = tracker.getLastPosition(round);
					final double next = Geometry.distance(goal.a(), goal.b(), point.a(), point.b());
					if (next < distance) {
						distance = next;
						target = point;
					}
				}

				chooseFirePower(bestTrackers, 0D, upToDate);

				def = new FiringSolution(Geometry.absoluteBearing(goal.a(), goal.b(), target.a(), target.b()), bulletPower, false);
			}

			final List history = recentWaves;
			final Location goal = targetModel.getGoal();
			final Point2D.Double destination = new Point2D.Double(goal.a(), goal.b());
			final int decoys = robot.getOthersCount();

			double refinedOffset = Double.NEGATIVE_INFINITY;

			chooseFirePower(waves, 1D, upToDate);

			int totalCount = 2;

			do {

				final int discountedCount = totalCount > 1 ? refinedSampleCount : initialSampleCount;

				final List BINsets = new ArrayList();

				for (final EnemyTracker tracker : (List<EnemyTracker>) history) {

					final ScanRecord move = tracker.getLastScan(round);

					final Location vehicle = tracker.getLastPosition(round);
					final double distance = Geometry.distance(goal.a(), goal.b(), vehicle.a(), vehicle.b());
					final double bearing = Geometry.absoluteBearing(goal.a(), goal.b(), vehicle.a(), vehicle.b());
					tracker.setTargetBearing(bearing);

					final double headingOffset = move.getHeading() - bearing;
					final double velocity = move.getVelocity();
					if (velocity != 0) {
						tracker.setTargetVelocity(velocity);
					}

					final double lastVelocity = tracker.getTargetVelocity();
					final double turn = Math.sin(headingOffset) * lastVelocity;
					int source = tracker.getTargetDirection();

					/* Lateral direction; kept from the previous scan while the enemy moves straight at us. */
					if (turn > 0) {
						source = 1;
					} else if (turn < 0) {
						source = -1;
					}

					if (source != tracker.getTargetDirection()) {
						tracker.setTargetDirectionChangeTime(robot.getTime());
					}

					tracker.setTargetDirection(source);
					final long duration = robot.getTime() - tracker.getTargetDirectionChangeTime();
					final double speed = Math.abs(velocity);

					/* Heading relative to the line of sight, turned around when driving backwards. */
					double momentum = headingOffset;
					if (lastVelocity < 0) {
						momentum += Math.PI;
					}
					final double acceleration = Math.abs(Geometry.normalizeRelativeAngle(momentum));
					final double physicsDuration = tracker.getVelocityChange(round);
					final MaxEscapeAngle angleEscape = Geometry.computeAngleRange(destination, new Point2D.Double(vehicle.a(), vehicle.b()), bulletPower, robot);
					tracker.setCurrentRange(angleEscape);
					final Point2D.Double copy = new Point2D.Double(goal.a(), goal.b());
					final double maxA;
					final double tolerateAvoidance = (maxA = angleEscape.angleFor(source)) > 0 ? Geometry.wallEscapeAngle(copy, distance, bearing, source, robot) / maxA : 0;
					final double maxB;
					final double wallAvoidance = (maxB = angleEscape.angleFor(-source)) > 0 ? -Geometry.wallEscapeAngle(copy, distance, bearing, -source, robot) / maxB : 0;
					final double safeLeft = Math.min(tolerateAvoidance, 1);
					final double safeRight = Math.max(wallAvoidance, -1);

					final int hits = tracker.getFiredBullets();
					final int alive = roundCounter.countAlive();
					final int dead = decoys - alive;
					final int stopped = move.getEnergy() == 0 ? 1 : 0;
					final Vector12 information = new Vector12(bulletPower, distance, speed, acceleration, physicsDuration, safeLeft, safeRight, duration, stopped, hits, alive, dead);
					tracker.setCurrentInfo(information);

					if (waves.contains(tracker)) {

						final Vector12 best = tracker.getHistoryWeights();
						final ArrayList enemyBINs;

						if (tracker.getHistoryWaves().isEmpty()) {
							enemyBINs = tracker.getRecentBullets();
						} else {
							enemyBINs = Geometry.selectBestWaveSet(tracker.getHistoryWaves(), information, best, discountedCount);
						}

						double maxLeft = Double.NEGATIVE_INFINITY;

						for (final BulletWave wave : (ArrayList<BulletWave>) enemyBINs) {
							final double attached = wave.getMatchDistance();
							if (attached > maxLeft) {
								maxLeft = attached;
							}
						}

						final double average = maxLeft > 0 ? (enemyBINs.size() / (maxLeft * (enemyBINs.size() + 1))) : 1;

						/* Angular width of a robot at this distance. */
						final double width = TrigTables.atan(18D / distance);

						BINsets.add(new Candidate(tracker, enemyBINs, bearing, source, width, 1 / width, angleEscape, average));
					}
				}

				double bestScore = Double.NEGATIVE_INFINITY;
				/* Chance that a shot at the best angle misses every enemy. */
				double survival = 1D;

				for (int i = BINsets.size() - 1; i >= 0; i--) {

					final Candidate test = (Candidate)BINsets.get(i);
					final MaxEscapeAngle range = test.wallEscape;
					final List testWaves = test.waves;
					final double testBearing = test.baseScore;
					final int testDirection = test.direction;

					for (int j = testWaves.size() - 1; j >= 0; j--) {

						final double factor = ((BulletWave)testWaves.get(j)).getOffset() * testDirection;
						final double firingAngle = factor * range.angleFor(factor) + testBearing;
						double density = 0D;
						double missChance = 1D;

						/* Score the angle against the waves of all candidates. */
						for (int k = BINsets.size() - 1; k >= 0; k--) {

							final Candidate other = (Candidate)BINsets.get(k);
							final ArrayList otherWaves = other.waves;
							int covered = 0;

							for (int m = otherWaves.size() - 1; m >= 0; m--) {
								final BulletWave wave = (BulletWave)otherWaves.get(m);
								final double otherFactor = wave.getOffset() * other.direction;
								final double offset = Geometry.normalizeRelativeAngle(otherFactor * other.wallEscape.angleFor(otherFactor) + other.baseScore - firingAngle);
								final double weight = wave.getMatchDistance();
								density += MathUtil.gaussianKernel(offset * other.tolerateEscape) * MathUtil.triangularKernel(weight * other.score);
								if (Math.abs(offset) <= other.factor) {
									covered++;
								}
							}

							if (otherWaves.size() > 0) {
								missChance *= (discountedCount - covered) * (1D / discountedCount);
							}
						}

						if (density > bestScore) {
							survival = missChance;
							bestScore = density;
							refinedOffset = firingAngle;
						}
					}
				}

				/* Stop after the first pass when the hit chance is high enough, else retry with a power for that chance. */
				if (totalCount > 1) {
					final double hitChance;
					if ((hitChance = 1D - survival) >= survivalThreshold) {
						totalCount = 0;
					} else {
						chooseFirePower(waves, hitChance, upToDate);
					}
				}
			} while (--totalCount > 0);

			final FiringSolution heresy = refinedOffset == Double.NEGATIVE_INFINITY ? def : new FiringSolution(refinedOffset, bulletPower, canFire);
			canFire = heresy.isClockwise();
			bulletPower = heresy.getPower();

			final double angle = Geometry.normalizeRelativeAngle(heresy.getAngle() - robot.getGunHeading());

			segmenter = null;

			robot.turnGunRight(angle);
		}
	}

	private void chooseFirePower(final List buckets, final double density, final boolean ready) {

		canFire = true;

		if (mode == ChallengeMode.TARGETING_CHALLENGE) {
			bulletPower = Math.min(3D, robot.getEnergy());
		} else {

			if (ready) {
				bulletPower = 3D;
			} else if (density >= survivalThreshold) {
				bulletPower = 2.95D;
			} else {
				bulletPower = Math.min(1.95D, robot.getEnergy() * bulletPowerScale);
			}

			double maxScan = Double.NEGATIVE_INFINITY;
			for (int i = buckets.size() - 1; i >= 0; i--) {
				maxScan = Math.max(((EnemyTracker)buckets.get(i)).getLastScan(robot.getRoundNum()).getEnergy(), maxScan);
			}

			/* Never use more power than needed to finish the strongest enemy. */
			if (maxScan > 4D) {
				bulletPower = Math.min(bulletPower, (maxScan + 2D) * (1D / 6D));
			} else {
				bulletPower = Math.min(bulletPower, maxScan / 4D);
			}

			bulletPower = (Math.ceil(10 * bulletPower + 0.5D) - 0.5D) / 10D;
			bulletPower = Math.max(bulletPower, 0.15D);

			bulletPower = Math.min(bulletPower, robot.getEnergy() - 0.0101D);

			if (bulletPower < 0.1D) {
				canFire = false;
			}
		}
	}

	public final FiringRecord findClosestWave(final Bullet b, final long time) {

		double bestDistance = Double.POSITIVE_INFINITY;
		FiringRecord bestWave = null;

		for (final Iterator i = activeWaves.iterator(); i.hasNext();) {
			final FiringRecord w = (FiringRecord)i.next();
			final long t = time - w.getTime();
			final double s = b.getPower();
			final double d = b.getVelocity() * t;
			final double x = b.getX() - Math.sin(b.getHeadingRadians()) * d;
			final double y = b.getY() - Math.cos(b.getHeadingRadians()) * d;
			final double p = s - w.getPower();
			final double x1 = x - w.getOrigin().a();
			final double y1 = y - w.getOrigin().b();
			final double distance = p * p + x1 * x1 + y1 * y1;
			if (bestWave == null || distance < bestDistance) {
				bestDistance = distance;
				bestWave = w;
			}
		}

		activeWaves.remove(bestWave);

		return bestWave;
	}

	public final void clearHits() {
		hitWaves.clear();
	}

	public static int initialSampleCount;
	private static int refinedSampleCount = 21;
	public static double bulletPowerScale;
	private static double survivalThreshold = 1D / 3D;

}
