/*
 * Predicts the robot's movement tick by tick while it orbits an enemy wave's origin, and scores
 * where the wave would catch it. Each tick follows Robocode's turn and acceleration rules.
 * simulateOrbit steers toward a point at most 150 units away, slides that point along a wall when
 * it would leave the field, and advances one tick into a new immutable instance. It recurses until
 * a wall is hit or the wave arrives, branching into braking and (unless already braking)
 * continuing, and keeps the better leaf score in bestScore. findBestOrbit compares three first
 * moves, and the caller uses the chosen first tick's ahead and angleOffset as its command.
 */
package app.movement;

import java.awt.geom.Point2D;
import java.util.Collection;

import bot.core.Geometry;
import bot.core.RobotState;
import stats.kernel.MathUtil;
import bot.trig.TrigTables;
import app.bullet.wave.Location;

import robocode.Rules;

public final class OrbitSimulator {
	private final long time;
	private final double x;
	private final double y;
	private final double heading;
	private final double velocity;
	/**
	 * Drive target used this tick: positive infinity drives forward, negative infinity backs up, 0
	 * brakes; a root instance holds 0.
	 */
	private final double ahead;
	/**
	 * Turn applied this tick, already clamped to the turn rate; 0 on a root instance.
	 */
	private final double angleOffset;
	private final EnemyWave wave;
	/**
	 * Wall whose 18-unit margin this tick's position crossed; anything but NONE ends the
	 * recursion.
	 */
	private final Wall wall;

	/**
	 * Best score found at or below this node, set by simulateOrbit right after the node is built;
	 * it stays null on an instance made by the public constructor.
	 */
	private ScoredTarget bestScore;

	private OrbitSimulator(double x, double y, double heading, double velocity,
			long time, double angleOffset, double ahead, EnemyWave wave,
			Wall wall) {
		this.x = x;
		this.y = y;
		this.heading = heading;
		this.velocity = velocity;
		this.time = time;
		this.angleOffset = angleOffset;
		this.ahead = ahead;
		this.wave = wave;
		this.wall = wall;
	}

	/**
	 * Root state taken from the robot's current readings, with no wall contact and zero commands.
	 */
	public OrbitSimulator(RobotState robot, EnemyWave wave) {
		// Set up initial conditions.
		this.x = robot.getX();
		this.y = robot.getY();
		this.heading = robot.getHeading();
		this.velocity = robot.getVelocity();
		this.time = robot.getTime();
		this.angleOffset = 0.0;
		this.ahead = 0.0;
		this.wave = wave;
		this.wall = Wall.NONE;
	}

	public final ScoredTarget getBestScore() {
		return this.bestScore;
	}

	public final double getAngleOffset() {
		return this.angleOffset;
	}

	public final double getAhead() {
		return this.ahead;
	}


	/**
	 * Position after this node's tick; on the node findBestOrbit returns, that is one tick ahead
	 * of the robot.
	 */
	public final Location getPosition() {
		return new Location(this.x, this.y);
	}

	/**
	 * Simulates one tick from this state and returns the resulting node with bestScore filled in.
	 * direction selects the destination the wave profile gives. optimizedDirectionFlip marks a
	 * braking branch and is passed on, so a braking branch never spawns continuing branches; the
	 * number of nodes therefore grows with the square of the ticks simulated.
	 */
	private OrbitSimulator simulateOrbit(int direction, boolean optimizedDirectionFlip,
			RobotState robot) {
		final Location origin;
		origin = this.wave.getOrigin();
		final Point2D.Double targetPos = this.wave.getProfile().destinationFor(direction);
		final double angleToPivot = Geometry.absoluteBearing(this.x, this.y, targetPos.x,
				targetPos.y);
		final Point2D.Double orbitCenter = new Point2D.Double(origin.getX(), origin.getY());
		final Point2D.Double p = new Point2D.Double(this.x, this.y);
		final double distance = Geometry.distance(orbitCenter.x, orbitCenter.y, p.x,
				p.y);
		final double battlefieldWidth = robot.getBattlefieldWidth();
		final double battlefieldHeight = robot.getBattlefieldHeight();
		// The step toward the pivot is 150 units, or shorter when the wave origin is nearer; for
		// example, at 90 from the origin the radius is 90.
		double pushTowardCircle = 150.0;
		double radius = Math.min(pushTowardCircle, distance);

		double radiusSq = radius * radius;
		// 1 for the top or right wall, -1 for the bottom or left wall.
		int verticalWall = 0;
		int horizontalWall = 0;
		double direction2 = direction;

		// Candidate point one radius along the bearing to the destination; kept if it lies inside
		// the 18-unit margin that keeps a 36-unit robot's centre off the walls.
		final Point2D.Double nextPt = new Point2D.Double(p.x
				+ radius * Math.sin(angleToPivot), p.y + radius * Math.cos(angleToPivot));

		Point2D.Double circPoint;
		if (nextPt.x >= 18.0 && nextPt.x <= battlefieldWidth - 18.0
				&& nextPt.y >= 18.0 && nextPt.y <= battlefieldHeight - 18.0) {
			circPoint = nextPt;
		} else {

			// Otherwise flag each wall the candidate crosses or that lies closer to the robot than
			// the radius; the x sides set horizontalWall and the y sides set verticalWall.
			if (nextPt.x > battlefieldWidth - 18.0
					|| p.x > battlefieldWidth - radius - 18.0) {
				horizontalWall = 1;
			} else if (nextPt.x < 18.0 || p.x < radius + 18.0) {
				horizontalWall = -1;
			}
			if (nextPt.y > battlefieldHeight - 18.0
					|| p.y > battlefieldHeight - radius - 18.0) {
				verticalWall = 1;
			} else if (nextPt.y < 18.0 || p.y < radius + 18.0) {
				verticalWall = -1;
			}
			// The candidate is replaced by a point on the wall line at distance radius from the
			// robot, offset along the wall by the square root of radius squared minus the wall
			// distance squared. Example: radius 150 and 90 to the top margin give an offset of
			// 120, signed by direction2.
			if (verticalWall == 1) {
				// In a corner, the sign of direction2 decides which of the two walls to slide
				// along.
				if (horizontalWall == -1) {
					if (direction2 > 0.0) {
						final double sY = battlefieldHeight - 18.0 - p.y;
						final double sX = Math.sqrt(radiusSq - sY * sY);
						circPoint = new Point2D.Double(p.x + direction2
								* sX, battlefieldHeight - 18.0);
					} else {
						final double sX = p.x - 18.0;
						final double sY = Math.sqrt(radiusSq - sX * sX);
						circPoint = new Point2D.Double(18.0, p.y + direction2
								* sY);
					}
				} else if (horizontalWall == 1) {
					if (direction2 > 0.0) {
						final double sX = battlefieldWidth - 18.0 - p.x;
						final double sY = Math.sqrt(radiusSq - sX * sX);
						circPoint = new Point2D.Double(battlefieldWidth - 18.0,
								p.y - direction2 * sY);
					} else {
						final double sY = battlefieldHeight - 18.0 - p.y;
						final double sX = Math.sqrt(radiusSq - sY * sY);
						circPoint = new Point2D.Double(p.x + direction2
								* sX, battlefieldHeight - 18.0);
					}
				} else {
					final double sY = battlefieldHeight - 18.0 - p.y;
					final double sX = Math.sqrt(radiusSq - sY * sY);
					circPoint = new Point2D.Double(p.x + direction2
							* sX, battlefieldHeight - 18.0);
				}
			} else if (verticalWall == -1) {
				if (horizontalWall == -1) {
					if (direction2 > 0.0) {
						final double sX = p.x - 18.0;
						final double sY = Math.sqrt(radiusSq - sX * sX);
						circPoint = new Point2D.Double(18.0, p.y + direction2
								* sY);
					} else {
						final double sY = p.y - 18.0;
						final double sX = Math.sqrt(radiusSq - sY * sY);
						circPoint = new Point2D.Double(p.x - direction2
								* sX, 18.0);
					}
				} else if (horizontalWall == 1) {
					if (direction2 > 0.0) {
						final double sY = p.y - 18.0;
						final double sX = Math.sqrt(radiusSq - sY * sY);
						circPoint = new Point2D.Double(p.x - direction2
								* sX, 18.0);
					} else {
						final double sX = battlefieldWidth - 18.0 - p.x;
						final double sY = Math.sqrt(radiusSq - sX * sX);
						circPoint = new Point2D.Double(battlefieldWidth - 18.0,
								p.y - direction2 * sY);
					}
				} else {
					final double sY = p.y - 18.0;
					final double sX = Math.sqrt(radiusSq - sY * sY);
					circPoint = new Point2D.Double(p.x - direction2
							* sX, 18.0);
				}
			} else if (horizontalWall == -1) {
				final double sX = p.x - 18.0;
				final double sY = Math.sqrt(radiusSq - sX * sX);
				circPoint = new Point2D.Double(18.0, p.y + direction2
						* sY);
			} else {
				// Thrown only when no wall was flagged, with the state in the message.
				if (horizontalWall != 1) {
					throw new RuntimeException("This code should be unreachable. position = " + p.x + ", " + p.y
							+ "  orbitCenter = " + orbitCenter.x + ", " + orbitCenter.y
							+ " direction = " + direction2);
				}
				final double sX = battlefieldWidth - 18.0 - p.x;
				final double sY = Math.sqrt(radiusSq - sX * sX);
				circPoint = new Point2D.Double(battlefieldWidth - 18.0,
						p.y - direction2 * sY);
			}
		}

		// Determine next turn direction.
		final double predictedTheta = Geometry.absoluteBearing(this.x,
				this.y, circPoint.x, circPoint.y);
		double turnAngle;
		boolean reverseAnglePre;
		// Turn toward the chosen point the shorter way: a relative angle beyond a quarter turn is
		// flipped by pi and the robot backs up instead. Example: 3*pi/4 to the right becomes -pi/4
		// with reverseAnglePre set.
		if ((turnAngle = Geometry.normalizeRelativeAngle(predictedTheta - this.heading)) > Math.PI / 2) {
			turnAngle -= Math.PI;
			reverseAnglePre = true;
		} else if (turnAngle < -Math.PI / 2) {
			turnAngle += Math.PI;
			reverseAnglePre = true;
		} else {
			reverseAnglePre = false;
		}
		double t;
		// A braking branch uses target 0 whatever the turn; otherwise the infinite target only
		// carries the drive sign.
		if (optimizedDirectionFlip) {
			t = 0.0;
		} else if (reverseAnglePre) {
			t = Double.NEGATIVE_INFINITY;
		} else {
			t = Double.POSITIVE_INFINITY;
		}

		// Set up the state for the next simulation step.
		assert t == Double.POSITIVE_INFINITY || t == Double.NEGATIVE_INFINITY
				|| t == 0.0;

		final long time = this.time + 1L;
		// Robocode's turn limit shrinks with speed, from 10 degrees per tick at rest to 4 at full
		// speed.
		final double maxTurnAbs = Rules.getTurnRateRadians(Math.abs(this.velocity));
		double omega = MathUtil.clamp(turnAngle, -maxTurnAbs,
				maxTurnAbs);
		// Heading changes before the move, so the position below uses the new heading.
		final double heading = (this.heading + omega);
		final double angleOffset = omega;

		double v = this.velocity;
		// A zero target brakes toward a stop.

		if (t < 0.0) {
			if (v > 0.0) {
				v = v - Rules.DECELERATION;
			} else {
				v = v - Rules.ACCELERATION;
			}
		} else if (t > 0.0) {
			if (v < 0.0) {
				v = v + Rules.DECELERATION;
			} else {
				v = v + Rules.ACCELERATION;
			}
		} else {
			if (v < 0.0) {
				v = Math.min((v + Rules.DECELERATION), 0.0);
			} else if (v > 0.0) {
				v = Math.max((v - Rules.DECELERATION), 0.0);
			}
		}
		final double velocity = MathUtil.clamp(v, -Rules.MAX_VELOCITY, Rules.MAX_VELOCITY);

		final double x = this.x + Math.sin(heading) * velocity;
		final double y = this.y + Math.cos(heading) * velocity;
		final Wall wall;
		// Only one wall is recorded, checked in the order right, left, top, bottom.
		if (x > battlefieldWidth - 18.0) {
			wall = Wall.RIGHT;
		} else if (x < 18.0) {
			wall = Wall.LEFT;
		} else if (y > battlefieldHeight - 18.0) {
			wall = Wall.TOP;
		} else if (y < 18.0) {
			wall = Wall.BOTTOM;
		} else {
			wall = Wall.NONE;
		}
		// The new node carries t as ahead, so the returned child's ahead and angleOffset are the
		// commands for this first tick.
		OrbitSimulator next = new OrbitSimulator(x, y, heading, velocity, time,
				angleOffset, t, this.wave, wall);

		// Score the position once we hit a wall or the wave reaches us.
		if (next.wall != Wall.NONE || next.wave.hasReached(next.x, next.y, next.time)) {
			next.bestScore = next.computeScore();
		} else {
			// Braking branch from here on; its best leaf score becomes this node's.
			OrbitSimulator simulateStop = next.simulateOrbit(direction, true, robot);
			next.bestScore = simulateStop.bestScore;

			// Also try moving on and keep the better score.
			if (!optimizedDirectionFlip) {
				OrbitSimulator moveOn = next.simulateOrbit(direction, false, robot);
				ScoredTarget moveOnScore;

				moveOnScore = moveOn.bestScore;
				ScoredTarget bestScoreStop = next.bestScore;
				// Ties go to moving on.
				next.bestScore = moveOnScore.compareTo(bestScoreStop) >= 0 ? moveOnScore : bestScoreStop;
			}

		}
		return next;
	}

	/** Compute the score for the indicated wave for a robot at the given position. */
	private ScoredTarget computeScore() {
		double virtualScore = 0.0;
		double shadowScore = 0.0;

		EnemyWave front = this.wave;
		final double originX = front.getOrigin().getX();
		final double originY = front.getOrigin().getY();

		// Each segment adds its probability weighted by a Gaussian of its angular offset, measured
		// in units of atan(18 / distance), the angle the robot's half width spans as seen from the
		// wave origin. Example: at distance 360 that angle is about 0.05, so a segment 0.05
		// radians off gets kernel argument 1.
		final double angleToMe = Geometry.absoluteBearing(originX, originY, this.x, this.y);
		final double distance = Geometry.distance(originX, originY, this.x,
				this.y);
		final double overlap = 18.0 / distance;
		final double inverseWidth = 1.0 / TrigTables.atan(overlap);
		for (WaveSegment segment : (Collection<WaveSegment>) front.getVirtualSegments()) {
			final double offset = Geometry.normalizeRelativeAngle(angleToMe
					- segment.getAngle());
			final double multiplier = MathUtil.gaussianKernel(offset * inverseWidth);
			virtualScore += multiplier * segment.getProbability();
		}
		for (WaveSegment segment : (Collection<WaveSegment>) front.getShadowSegments()) {
			final double offset = Geometry.normalizeRelativeAngle(angleToMe
					- segment.getAngle());
			final double multiplier = MathUtil.gaussianKernel(offset * inverseWidth);
			shadowScore += multiplier * segment.getProbability();
		}

		// Virtual and shadow sums are simply added, with equal weight.
		double score = virtualScore + shadowScore;

		return new ScoredTarget(score, this.wall, new Location(this.x, this.y));
	}

	/**
	 * Tries continuing in direction, braking, and reversing, each from this state. A later
	 * candidate replaces the current best only when compareRank is strictly positive, so ties keep
	 * the earlier one. The reverse candidate is compared against whichever of the first two won.
	 */
	final OrbitSimulator findBestOrbit(RobotState robot, int direction) {
		OrbitSimulator sameWay = this.simulateOrbit(direction, false, robot);
		OrbitSimulator best = sameWay;
		ScoredTarget bestScore = best.bestScore;

		OrbitSimulator stop = this.simulateOrbit(direction, true, robot);
		if ( stop.bestScore.compareRank( bestScore ) > 0) {
			best = stop;
			bestScore = stop.bestScore;
		}
		OrbitSimulator otherWay = this.simulateOrbit(-direction, false, robot);

		if ( otherWay.bestScore.compareRank( bestScore ) > 0) {
			best = otherWay;
		}

		return best;
	}

}
