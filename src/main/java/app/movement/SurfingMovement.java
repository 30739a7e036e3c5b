/*
 * Chooses each tick's movement command for the robot. In a duel with no live teammates, execute
 * switches to wave surfing once the nearest enemy is 400 or more away and back to anti-gravity at
 * 150, holding the mode in between; otherwise it always uses anti-gravity. Surfing takes the
 * soonest-arriving wave not yet reached and applies the first tick of the best orbit from
 * OrbitSimulator. Anti-gravity sums inverse-square pushes from enemies, wave dangers, tracked
 * firings and live tracked robots, heads along the sum, and turns away hard when simulated turning
 * shows a wall ahead. Both paths record the expected next position in goal, and simulateTurns
 * fills the shared projection's point list.
 */
package app.movement;

import java.awt.geom.Point2D;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import bot.core.Geometry;
import bot.core.RobotState;
import bot.core.Task;
import mn.team.FiringRecord;
import mn.team.TrackedRobot;
import mn.team.TrackedRobots;
import bot.trig.TrigTables;
import app.bullet.wave.EnemyTracker;
import app.bullet.wave.Location;
import app.bullet.wave.ScanRecord;
import app.bullet.wave.WaveManager;

import robocode.Rules;

public final class SurfingMovement implements Task {

	/**
	 * 4 degrees per tick at full speed, about 0.0698 radians.
	 */
	private static final double maxTurnRadians = Rules.getTurnRateRadians(Rules.MAX_VELOCITY);
	/**
	 * Turning circle radius at full speed: 8 / 0.0698, about 114.6 units.
	 */
	private static final double turnSteps = Rules.MAX_VELOCITY / maxTurnRadians;
	// Half the diagonal of a robot's 36x36 bounding box.
	private static double bulletClearance = Math.sqrt(648.0);
	/**
	 * Turning circle diameter, about 229 units, used as the look-ahead distance for wall checks.
	 */
	private static final double stepDistance = turnSteps * 2.0;
	private final WaveManager waveManager;
	private final RobotState robot;
	private final Projection projection;
	private final TrackedRobots teammates;
	private final Random random;
	/**
	 * Starts as ANTI_GRAVITY and, in a duel, keeps its last value while the nearest enemy is
	 * between 150 and 400 away.
	 */
	private MovementMode mode;
	/**
	 * Orbit side, 1 or -1; starts random and is updated from the robot's sideways motion while
	 * surfing.
	 */
	private int direction;
	/**
	 * Expected position after the next tick; null until execute or resetGoal first runs.
	 */
	private Location goal;

	public SurfingMovement(WaveManager waveManager, RobotState robot, Projection projection, TrackedRobots teammates, Random prng) {
		this.waveManager = waveManager;
		this.robot = robot;
		this.projection = projection;
		this.teammates = teammates;
		this.random = prng;
		this.mode = MovementMode.ANTI_GRAVITY;
		this.direction = prng.nextBoolean() ? 1 : -1;
	}

	public final void execute() {
		// Duel check: one other robot and no live teammates. With no recent trackers, the minimum
		// stays infinite and surfing is chosen.
		if (this.robot.getOthersCount() == 1 && this.teammates.countAlive() == 0) {
			int round = this.robot.getRoundNum();
			double minDistance = Double.POSITIVE_INFINITY;
			for (EnemyTracker tracker : (List<EnemyTracker>) this.waveManager.getRecentTrackers()) {
				Location pos = tracker.getLastPosition(round);
				double dist;
				if ((dist = Geometry.distance(this.robot.getX(), this.robot.getY(), pos.getX(), pos.getY())) < minDistance) {
					minDistance = dist;
				}
			}
			if (minDistance <= 150.0) {
				this.mode = MovementMode.ANTI_GRAVITY;
			} else if (minDistance >= 400.0) {
				this.mode = MovementMode.WAVE_SURFING;
			}
		} else {
			this.mode = MovementMode.ANTI_GRAVITY;
		}
		if (this.mode == MovementMode.WAVE_SURFING) {
			// Among all trackers' active waves not yet reached, keep the one with the earliest
			// arrival time.
			double bestDistance = Double.POSITIVE_INFINITY;
			EnemyWave bestWave = null;
			for (EnemyTracker tracker : (Collection<EnemyTracker>) WaveManager.getAllTrackers()) {
				for (EnemyWave wave : (List<EnemyWave>) tracker.getActiveWaves()) {
					double dist;
					if (!wave.hasReached(this.robot.getX(), this.robot.getY(), this.robot.getTime())
							&& (dist = wave.getArrivalTime(this.robot.getX(), this.robot.getY(), this.robot.getTime())) < bestDistance) {
						bestDistance = dist;
						bestWave = wave;
					}
				}
			}
			if (bestWave == null) {
				antiGravityMove();
			} else {
				double angle = Geometry.absoluteBearing(
						bestWave.getOrigin().getX(),
						bestWave.getOrigin().getY(),
						this.robot.getX(),
						this.robot.getY());
				double side;
				// Sign of the velocity's component across the line from the wave origin: positive
				// when the robot moves clockwise around the origin. When it is zero, as when
				// stopped or moving straight toward or away, the previous direction is kept.
				if ((side = Math.sin(this.robot.getHeading() - angle) * this.robot.getVelocity()) > 0.0) {
					this.direction = 1;
				} else if (side < 0.0) {
					this.direction = -1;
				}
				// The simulator is rebuilt from the current state on every call, and only the
				// first simulated tick's commands are applied.
				OrbitSimulator best = new OrbitSimulator(this.robot, bestWave).findBestOrbit(this.robot, this.direction);
				double ahead = best.getAhead();
				double angleOffset = best.getAngleOffset();
				this.goal = best.getPosition();

				// Have our robot go to the point that we are trying to
				// reach to dodge best wave.
				this.robot.setAhead(ahead);
				this.robot.turnRight(angleOffset);
			}
		} else {

			antiGravityMove();
		}
	}

	/**
	 * Each source pushes along the bearing from it to the robot, with strength over squared
	 * distance, so a negative strength pulls. noForces stays 1 only while no source has
	 * contributed.
	 */
	private void antiGravityMove() {
		int round = this.robot.getRoundNum();
		int noForces = 1;
		double fx = 0.0;
		double fy = 0.0;
		for (EnemyTracker tracker : (Collection<EnemyTracker>) WaveManager.getAllTrackers()) {
			Location pos = tracker.getLastPosition(round);
			ScanRecord scan = tracker.getLastScan(round);
			List<EnemyWave> waves = tracker.getActiveWaves();
			// Enemies count only while active, with a position and a scan for this round younger
			// than 16 ticks. The distance is cut by just under one 36-unit robot width, so it
			// roughly measures the gap between bodies.
			if (tracker.isActive() && pos != null && scan != null
					&& this.robot.getTime() - scan.getTime().getTime() < 16L) {
				final double angle = Geometry.absoluteBearing(pos.getX(), pos.getY(), this.robot.getX(),
						this.robot.getY());
				double distance = Geometry.distance(pos.getX(),
						pos.getY(), this.robot.getX(), this.robot.getY()) - 35.99;
				double power;
				double energyThreshold = 0.6;
				double energy;
				// The condition groups as: (enemy energy at most 0.6 while ours is above it, or
				// enemy energy exactly 0) and the enemy has no active waves; such an enemy
				// attracts with strength -50. Otherwise the push grows with the enemy's share of
				// combined energy; for example, 20 against our 80 gives 20*50/100 = 10.
				if (((energy = tracker.getLastScan(this.robot.getRoundNum()).getEnergy()) <= energyThreshold
						&& this.robot.getEnergy() > energyThreshold || energy == 0.0)
						&& waves.size() == 0) {
					power = -50.0;
				} else {
					power = energy * 50.0
							/ (energy + this.robot.getEnergy());
				}
				double force = power * (1.0 / (distance * distance));
				fx += Math.sin(angle) * force;
				fy += Math.cos(angle) * force;
				noForces = 0;
			}
			// Waves count when their enemy hit us this round, in a duel
			// without live bullets, or when they carry our own name.
			for (EnemyWave wave : waves) {
				if (tracker.getLastHitRound() == this.robot.getRoundNum()
						|| this.robot.getOthersCount() == 1
						&& this.teammates.countAlive() == 0
						|| this.robot.getName().equals(wave.getTargetName())) {
					// With no recorded hit waves for this enemy, the wave's own bearing and its
					// bullet damage set the push; for example, power 3 deals 4*3 + 2*(3-1) = 16.
					if (tracker.getHitWaves().size() == 0) {
						final double offsetAngle = wave.getBearing();
						final double dangerAngle = Geometry.chooseDirection(
								wave.getOrigin(), offsetAngle, this.robot);
						// Scale up the danger contribution as it approaches the
						// robot.
						final double dist = wave.getDistanceAtAngle(offsetAngle,
								this.robot);
						final double distanceSquare = dist * dist;
						final double dangerLevel;
						dangerLevel = Rules.getBulletDamage(wave.getPower());
						final double force = dangerLevel / distanceSquare;
						fx += Math.sin(dangerAngle) * force;
						fy += Math.cos(dangerAngle) * force;
						noForces = 0;
					} else {
						// Otherwise each hit segment pushes with its own damage, at the angle
						// getFactor gives for that segment.
						for (WaveSegment segment : (Collection<WaveSegment>) wave.getHitSegments()) {
							double scaling = segment.getDamage();
							final double offsetAngle = wave
									.getFactor(segment.getWave());
							final double dangerAngle = Geometry.chooseDirection(
									wave.getOrigin(), offsetAngle, this.robot);
							// Scale up the danger contribution as it approaches the
							// robot.
							final double dist = wave.getDistanceAtAngle(
									offsetAngle, this.robot);
							final double distanceSquare = dist * dist;
							final double dangerLevel;
							dangerLevel = scaling;
							final double force = dangerLevel / distanceSquare;
							fx += Math.sin(dangerAngle) * force;
							fy += Math.cos(dangerAngle) * force;
							noForces = 0;
						}
					}
				}

			}

		}
		// Tracked firings are followed along their heading: a bullet moves 20 minus 3 times its
		// power each tick, so power 3 after 10 ticks is 110 units out. A bullet pushes only while
		// it has travelled no farther than the robot's distance from the origin plus
		// bulletClearance. The push uses the distance to the bullet's current point.
		for (FiringRecord firing : (Collection<FiringRecord>) this.teammates.getFirings()) {
			double heading = firing.getHeading();
			Location origin;
			final double angle = Geometry.chooseDirection(origin = firing.getOrigin(),
					heading, this.robot);
			final double traveled = Rules.getBulletSpeed(firing.getPower())
					* (this.robot.getTime() - firing.getTime());
			final double bulletX = origin.getX() + Math.sin(heading) * traveled;
			final double bulletY = origin.getY() + Math.cos(heading) * traveled;
			if (traveled <= Geometry.distance(
					origin.getX(), origin.getY(), this.robot.getX(),
					this.robot.getY()) + bulletClearance) {

				final double bulletDistance = Geometry.distance(
						this.robot.getX(), this.robot.getY(), bulletX,
						bulletY);
				final double distanceSquare = bulletDistance * bulletDistance;
				final double dangerLevel = Rules.getBulletDamage(firing.getPower());
				final double force = dangerLevel / distanceSquare;
				fx += Math.sin(angle) * force;
				fy += Math.cos(angle) * force;
				noForces = 0;
			}
		}
		// Tracked robots that are still alive repel as well.
		for (TrackedRobot trackedRobot : (Collection<TrackedRobot>) this.teammates.getRobots()) {
			// Fixed strength 25 against the gap between bodies, measured as for enemies.
			if (trackedRobot.isAlive()) {
				Location position = trackedRobot.getPosition();
				final double angle = Geometry.absoluteBearing(position
						.getX(), position.getY(), this.robot.getX(), this.robot
						.getY());
				final double remnantDistance = Geometry.distance(
						position.getX(), position.getY(),
						this.robot.getX(), this.robot.getY()) - 35.99;
				final double distance2 = remnantDistance * remnantDistance;
				final double force = 25.0 / distance2;
				fx += Math.sin(angle) * force;
				fy += Math.cos(angle) * force;
				noForces = 0;
			}
		}

		// Without any forces, keep going the way we are moving.
		double target;
		// Backing up means the travel direction is the heading plus pi.
		if (noForces != 0) {
			if (this.robot.getVelocity() >= 0.0) {
				target = this.robot.getHeading();
			} else {
				target = this.robot.getHeading() + Math.PI;
			}
		} else {
			// atan2 takes x first, so 0 is north and angles grow clockwise, matching robot
			// headings.
			target = TrigTables.atan2(fx, fy);
			// The preferred direction is represented by (x,y). Here we
			// determine the smallest
			// angle we must rotate the robot's heading by before we can move in
			// that direction. We also
			// determine if we are moving toward target or away from it.
		}
		boolean toward;
		double turn;
		// The same quarter-turn flip as in OrbitSimulator: toward is set when the robot must back
		// up to face the target.
		if ((turn = Geometry.normalizeRelativeAngle(target - this.robot.getHeading())) > Math.PI / 2) {
			turn -= Math.PI;
			toward = true;
		} else if (turn < -Math.PI / 2) {
			turn += Math.PI;
			toward = true;
		} else {
			toward = false;
		}
		// Look one turning-circle diameter ahead along the target; if that point stays inside the
		// 18.01 margin, no wall handling is needed.
		final double futureX = this.robot.getX() + Math.sin(target) * stepDistance;
		final double futureY = this.robot.getY() + Math.cos(target) * stepDistance;

		// Check whether the projected position runs into a wall.
		this.projection.x = futureX;
		this.projection.y = futureY;
		// Clearing here means the point list holds only this call's simulated paths.
		this.projection.points.clear();
		int ticksToWall;
		if (!(futureX < 18.01) && !(futureY < 18.01)
				&& !(futureX > this.robot.getBattlefieldWidth() - 18.01)
				&& !(futureY > this.robot.getBattlefieldHeight() - 18.01)) {
			ticksToWall = Integer.MAX_VALUE;
		} else {
			// Otherwise simulate this tick's clamped turn and velocity change, then turn at full
			// rate both ways from there. If either way completes half a turn without reaching a
			// wall, ticksToWall becomes Integer.MAX_VALUE.
			double turnAngle = turn;
			double maxTurn = Rules.getTurnRateRadians(Math.abs(this.robot.getVelocity()));
			if (turnAngle < -maxTurn) {
				turnAngle = -maxTurn;
			} else if (turnAngle > maxTurn) {
				turnAngle = maxTurn;
			}

			double nextHeading = this.robot.getHeading() + turnAngle;

			double velocity = this.robot.getVelocity();
			double nextVelocity;
			if (toward) {
				if (velocity > 0.0) {
					nextVelocity = velocity - Rules.DECELERATION;
				} else {
					nextVelocity = velocity - Rules.ACCELERATION;
				}
				if (nextVelocity < -Rules.MAX_VELOCITY) {
					nextVelocity = -Rules.MAX_VELOCITY;
				}
			} else {
				if (velocity < 0.0) {
					nextVelocity = velocity + Rules.DECELERATION;
				} else {
					nextVelocity = velocity + Rules.ACCELERATION;
				}
				if (nextVelocity > Rules.MAX_VELOCITY) {
					nextVelocity = Rules.MAX_VELOCITY;
				}
			}

			double nextX = this.robot.getX() + Math.sin(nextHeading) * nextVelocity;
			double nextY = this.robot.getY() + Math.cos(nextHeading) * nextVelocity;

			ticksToWall = Math.max(simulateTurns(nextX, nextY, nextHeading, nextVelocity, toward, true),
					simulateTurns(nextX, nextY, nextHeading, nextVelocity, toward, false));
		}
		// Both ways reach a wall, so turn away from the side that hits sooner, simulated from the
		// current state. Left turning lowers the heading, so a sooner left hit gives turn = pi (to
		// the right), and ties give -pi. The goal computation below clamps this to the turn rate.
		if (ticksToWall < Integer.MAX_VALUE) {
			int ticksLeft = this.simulateTurns(this.robot.getX(), this.robot.getY(), this.robot.getHeading(),
					this.robot.getVelocity(), toward, true);
			int ticksRight = this.simulateTurns(this.robot.getX(), this.robot.getY(), this.robot.getHeading(),
					this.robot.getVelocity(), toward, false);
			if (ticksLeft < ticksRight) {
				turn = Math.PI;
			} else {
				turn = -Math.PI;
			}
		}
		this.robot.setMaxVelocity(Rules.MAX_VELOCITY);

		// The infinite ahead only sets the drive sign, negative when backing up.
		double advance;
		if (toward) {
			advance = Double.NEGATIVE_INFINITY;
		} else {
			advance = Double.POSITIVE_INFINITY;
		}
		{
			// Predict the next tick with the same clamping as the simulations and store that point
			// as goal; for example, at velocity 8 a full pi turn is limited to 4 degrees.
			double heading;
			{
				double turnAngle = turn;
				double maxTurn = Rules.getTurnRateRadians(Math.abs(this.robot.getVelocity()));

				if (turnAngle < -maxTurn) {
					turnAngle = -maxTurn;
				} else if (turnAngle > maxTurn) {
					turnAngle = maxTurn;
				}

				heading = this.robot.getHeading() + turnAngle;
			}
			double distance;
			{
				double nextVelocity = this.robot.getVelocity();

				if (advance < 0.0) {
					if (nextVelocity > 0.0) {
						nextVelocity = nextVelocity - Rules.DECELERATION;
					} else {
						nextVelocity = nextVelocity - Rules.ACCELERATION;
					}
					if (nextVelocity < -Rules.MAX_VELOCITY) {
						nextVelocity = -Rules.MAX_VELOCITY;
					}
				} else {
					if (nextVelocity < 0.0) {
						nextVelocity = nextVelocity + Rules.DECELERATION;
					} else {
						nextVelocity = nextVelocity + Rules.ACCELERATION;
					}
					if (nextVelocity > Rules.MAX_VELOCITY) {
						nextVelocity = Rules.MAX_VELOCITY;
					}
				}

				distance = nextVelocity;
			}

			double exitX = this.robot.getX() + Math.sin(heading) * distance;
			double exitY = this.robot.getY() + Math.cos(heading) * distance;
			this.goal = new Location(exitX, exitY);
		}
		this.robot.turnRight(turn);
		this.robot.setAhead(advance);

	}

	public final void resetGoal(RobotState robot) {
		// Sets the goal to the given robot's current position.
		this.goal = new Location(robot.getX(), robot.getY());
	}

	public final Location getGoal() {
		return this.goal;
	}

	/**
	 * Simulates turning at full rate and returns the ticks until a wall is
	 * reached, or Integer.MAX_VALUE once half a turn is completed.
	 */
	private int simulateTurns(double x, double y, double heading,
			double velocity, boolean toward, boolean left) {
		// The given state is checked first, so a start outside the 18.01 margin returns 0. Each
		// tick turns by the rate for the speed before the velocity change, then moves. With speeds
		// capped at 8 the rate stays at 4 degrees or more, so pi is covered within 45 ticks and
		// the loop always ends.
		double turns = 0.0;
		int time = 0;
		do {
			// Every visited point, including the starting one, goes into the shared projection
			// list.
			this.projection.points.add(new Point2D.Double(x, y));

			if (x > this.robot.getBattlefieldWidth() - 18.01 || x < 18.01
					|| y > this.robot.getBattlefieldHeight() - 18.01 || y < 18.01) {
				return time;
			}

			if (left) {
				heading = heading - Rules.getTurnRateRadians(Math.abs(velocity));
			} else {
				heading = heading + Rules.getTurnRateRadians(Math.abs(velocity));
			}

			turns += Rules.getTurnRateRadians(Math.abs(velocity));

			if (toward) {
				if (velocity > 0.0) {
					velocity = velocity - Rules.DECELERATION;
				} else {
					velocity = velocity - Rules.ACCELERATION;
				}
				if (velocity < -Rules.MAX_VELOCITY) {
					velocity = -Rules.MAX_VELOCITY;
				}
			} else {
				if (velocity < 0.0) {
					velocity = velocity + Rules.DECELERATION;
				} else {
					velocity = velocity + Rules.ACCELERATION;
				}
				if (velocity > Rules.MAX_VELOCITY) {
					velocity = Rules.MAX_VELOCITY;
				}
			}

			x = x + Math.sin(heading) * velocity;
			y = y + Math.cos(heading) * velocity;

			time = time + 1;
		} while (turns < Math.PI);

		return Integer.MAX_VALUE;
	}
}
