/*
 * Checks the geometry helpers against fixed numbers: escape angles in the open and near a wall,
 * the wall escape angle, angle normalization at and past its bounds, the side chosen perpendicular
 * to a wave, and selection of the k nearest waves. Each call reads the same TestRobot state, an
 * 800 by 600 field with our robot at (400, 300) unless a test moves it. The trig tables are filled
 * once, before any test runs.
 */
package bot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import app.bullet.wave.Location;
import app.bullet.wave.RoundTime;
import app.movement.EnemyWave;
import bot.trig.TrigTables;
import mn.targeting.BulletWave;
import stats.kernel.MaxEscapeAngle;
import stats.kernel.Vector11;
import stats.kernel.Vector12;

public class GeometryTest {

	private static final double EPSILON = 1e-9;

	private final TestRobot robot = new TestRobot();

	@BeforeClass
	public static void fillTables() {
		TrigTables.fillTables();
	}

	@Test
	public void escapeAnglesAreEqualInTheOpenFieldAndCutShortTowardAWall() {
		// Fired from (400, 300) toward (400, 400) at power 2, both sides come out positive and
		// equal within 1e-9.
		final MaxEscapeAngle open = Geometry.computeAngleRange(new Point2D.Double(400, 300),
				new Point2D.Double(400, 400), 2, robot.state());
		assertTrue(open.angleFor(1) > 0);
		assertEquals(open.angleFor(1), open.angleFor(-1), EPSILON);

		// Fired westward along y = 150: counter-clockwise is toward the bottom wall.
		final MaxEscapeAngle wall = Geometry.computeAngleRange(new Point2D.Double(400, 150),
				new Point2D.Double(100, 150), 2, robot.state());
		// Only the counter-clockwise side is expected to shrink, by more than 0.05; the clockwise
		// side still matches the open field within 1e-4.
		assertEquals(open.angleFor(1), wall.angleFor(1), 1e-4);
		assertTrue(wall.angleFor(-1) > 0);
		assertTrue(wall.angleFor(-1) < wall.angleFor(1) - 0.05);
	}

	@Test
	public void wallEscapeAngleIsInfiniteOnlyWithNoWallInReach() {
		// From (400, 300) every wall is at least 300 away, beyond a reach of 100, so the angle is
		// infinite. From (400, 50) the bottom wall is 50 away, so the angle is finite.
		assertEquals(Double.POSITIVE_INFINITY,
				Geometry.wallEscapeAngle(new Point2D.Double(400, 300), 100, 0, 1, robot.state()), 0);
		assertFalse(Double.isInfinite(
				Geometry.wallEscapeAngle(new Point2D.Double(400, 50), 100, 0, 1, robot.state())));
	}

	@Test
	public void anglesAreNormalizedAtAndPastTheirBounds() {
		// The relative range keeps both π and -π as given, while 1.5π and -1.5π wrap by one turn
		// to -π/2 and π/2.
		assertEquals(Math.PI, Geometry.normalizeRelativeAngle(Math.PI), EPSILON);
		assertEquals(-Math.PI, Geometry.normalizeRelativeAngle(-Math.PI), EPSILON);
		assertEquals(-Math.PI / 2, Geometry.normalizeRelativeAngle(1.5 * Math.PI), EPSILON);
		assertEquals(Math.PI / 2, Geometry.normalizeRelativeAngle(-1.5 * Math.PI), EPSILON);
		// The absolute range includes 0 but not 2π, which maps to 0; -0.5 wraps up to 2π - 0.5,
		// and 4π + 1 wraps down two turns to 1.
		assertEquals(0, Geometry.normalizeAbsoluteAngle(0), EPSILON);
		assertEquals(0, Geometry.normalizeAbsoluteAngle(2 * Math.PI), EPSILON);
		assertEquals(2 * Math.PI - 0.5, Geometry.normalizeAbsoluteAngle(-0.5), EPSILON);
		assertEquals(1, Geometry.normalizeAbsoluteAngle(4 * Math.PI + 1), EPSILON);
	}

	@Test
	public void directionIsPerpendicularToTheWaveAndTowardTheCentreNearAWall() {
		// Open field: the side is the one away from the wave's ray.
		assertEquals(0.1 - Math.PI / 2,
				Geometry.chooseDirection(new Location(400, 100), 0.1, robot.state()), EPSILON);
		// Flipping the sign of the wave angle flips the chosen side, from 0.1 - π/2 to -0.1 + π/2.
		assertEquals(-0.1 + Math.PI / 2,
				Geometry.chooseDirection(new Location(400, 100), -0.1, robot.state()), EPSILON);
		// On the ray, next to the left wall: east; next to the right wall: west.
		robot.x = 30;
		assertEquals(Math.PI / 2, Geometry.chooseDirection(new Location(30, 100), 0, robot.state()), EPSILON);
		robot.x = 770;
		assertEquals(-Math.PI / 2, Geometry.chooseDirection(new Location(770, 100), 0, robot.state()), EPSILON);
	}

	@Test
	public void bestWavesAreTheKNearestScoredWithTheSquareRoot() {
		final ArrayList<EnemyWave> enemyWaves = new ArrayList<>();
		final ArrayList<BulletWave> bulletWaves = new ArrayList<>();
		// From the zero query with unit weights, the distances are 3, 1, 4 and 2, so with k = 2
		// the picks are indices 1 and 3. The sets are compared because the test does not fix their
		// order.
		for (final double d : new double[] {3, 1, 4, 2}) {
			enemyWaves.add(new EnemyWave("e", new Location(0, 0), new RoundTime(0, 0), 2, 0, 1,
					new Vector11(d, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 0, null, null, null));
			bulletWaves.add(new BulletWave("e", null, new Location(0, 0), new RoundTime(0, 0), 2, 0, 1,
					new Vector12(d, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), null, false));
		}
		final ArrayList<EnemyWave> nearEnemyWaves = Geometry.selectBestWaves(enemyWaves, new Vector11(),
				new Vector11(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), 2);
		assertEquals(new HashSet<>(Arrays.asList(enemyWaves.get(1), enemyWaves.get(3))),
				new HashSet<>(nearEnemyWaves));
		// The match distance is the square root of the squared distance: sqrt(2 * 2) = 2.
		assertEquals(2, enemyWaves.get(3).getMatchDistance(), EPSILON);

		final ArrayList<BulletWave> nearBulletWaves = Geometry.selectBestWaveSet(bulletWaves, new Vector12(),
				new Vector12(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1), 2);
		assertEquals(new HashSet<>(Arrays.asList(bulletWaves.get(1), bulletWaves.get(3))),
				new HashSet<>(nearBulletWaves));
		assertEquals(2, bulletWaves.get(3).getMatchDistance(), EPSILON);
	}
}
