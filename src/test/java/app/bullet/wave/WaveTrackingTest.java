/*
 * Drives enemy tracking with scans built by hand and checks the results: filling the ticks between
 * two scans, when an energy drop becomes an enemy wave, reads of the robot's history, when a wave
 * reaches a point, RoundTime order and the bearing order of trackers. The instance fields give
 * each test one robot, one history and one team roster. JUnit builds a new test instance for each
 * test method, so their contents do not carry over between tests.
 */
package app.bullet.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

import bot.core.Geometry;
import bot.core.RobotState;
import bot.core.TestRobot;
import bot.trig.TrigTables;
import mn.history.EnemyHistory;
import mn.targeting.BulletWave;
import mn.team.TrackedRobots;
import robocode.Bullet;

public class WaveTrackingTest {

	private final TestRobot robot = new TestRobot();
	private final EnemyHistory history = new EnemyHistory();
	private final TrackedRobots team = new TrackedRobots();

	/**
	 * Runs once before any test, so the trig lookup tables are filled before the code under test
	 * reads them.
	 */
	@BeforeClass
	public static void fillTables() {
		TrigTables.fillTables();
	}

	/**
	 * Every scan built here sits at y = 100 in round 0, so only its x, its tick and its energy
	 * vary between calls.
	 */
	private static ScanRecord scan(final String name, final long time, final double x, final double energy) {
		return new ScanRecord(name, new Location(x, 100), new RoundTime(0, time), energy, 0, 0, 0, 200);
	}

	/** Our history at (400, 300), with the enemy's gun heat as given at time 0. */
	private RobotState state(final double gunHeat) {
		robot.gunHeat = gunHeat;
		robot.time = 0;
		history.update(robot.state());
		// Four more entries of the same time-0 state follow the update, so later reads of earlier
		// history entries have states to return.
		for (int i = 0; i < 4; i++) {
			history.addEntry(robot.state());
		}
		// Only the returned state moves on to time 3, the tick of the last scan in wavesForDrop;
		// the history keeps its time-0 entries.
		robot.time = 3;
		return robot.state();
	}

	/** The enemy turns through north, from 0.2 left of it to 0.2 right of it. */
	@Test
	public void addScanFillsTheTicksBetweenTwoScans() {
		final WaveManager manager = new WaveManager(new Random(1), state(3));
		final double left = 2 * Math.PI - 0.2;
		manager.addScan(new ScanRecord("filled", new Location(100, 100), new RoundTime(0, 10), 100, left, 0, left, 200),
				history, team);
		manager.addScan(new ScanRecord("filled", new Location(140, 100), new RoundTime(0, 14), 100, 0.2, 0, 0.2, 200),
				history, team);
		// getAllTrackers is called on the class, so the list is searched by name rather than
		// assumed to hold only this tracker.
		for (final Object tracker : WaveManager.getAllTrackers()) {
			if (((EnemyTracker) tracker).getName().equals("filled")) {
				// Traced: scans at ticks 10 and 14, at x 100 and 140, leave a filled scan at tick
				// 13, three quarters of the way between them, so x is 100 + 0.75 * 40 = 130 and
				// heading and bearing are -0.2 + 0.75 * 0.4 = 0.1 across north.
				final ScanRecord previous = ((EnemyTracker) tracker).getPreviousScan(0);
				assertEquals(13, previous.getTime().getTime());
				assertEquals(130, previous.getPosition().getX(), 1e-9);
				// Normalizing first lets the check pass whether the angle is stored as 0.1 or as
				// 0.1 plus a full turn.
				assertEquals(0.1, Geometry.normalizeRelativeAngle(previous.getHeading()), 1e-9);
				assertEquals(0.1, Geometry.normalizeRelativeAngle(previous.getBearing()), 1e-9);
				return;
			}
		}
		throw new AssertionError("no tracker");
	}

	/** @return the enemy waves made by an energy drop seen at time 3 */
	private int wavesForDrop(final double gunHeat, final double drop, final Bullet ourBullet) {
		final RobotState self = state(gunHeat);
		// A teammate at (700, 500) is on the roster while the shooter is scanned.
		team.updatePosition("mate", new Location(700, 500));
		final EnemyTracker tracker = new EnemyTracker("shooter", history);
		if (ourBullet != null) {
			tracker.addBulletInFlight(ourBullet);
		}
		// Energy is 100 at ticks 1 and 2, then 100 minus drop at tick 3, so the drop is the only
		// change the tracker can react to.
		tracker.recordScan(scan("shooter", 1, 100, 100), history, self, team, null, null);
		tracker.recordScan(scan("shooter", 2, 100, 100), history, self, team, null, null);
		tracker.recordScan(scan("shooter", 3, 100, 100 - drop), history, self, team, null, null);
		return tracker.getActiveWaves().size();
	}

	@Test
	public void anEnergyDropMakesAWaveOnlyFromACoolGunAndWhenOurBulletDoesNotExplainIt() {
		// There are four cases: a drop of 2 from a cool gun makes a wave; a drop of 3.5 exceeds
		// Robocode's largest bullet power of 3; gun heat 3 rules out a shot; our own 0.5 power
		// bullet, whose Robocode damage is 4 * 0.5 = 2, matches the whole drop of 2.
		assertEquals(1, wavesForDrop(0, 2, null));
		assertEquals(0, wavesForDrop(0, 3.5, null));
		assertEquals(0, wavesForDrop(3, 2, null));
		assertEquals(0, wavesForDrop(0, 2, new Bullet(0, 100, 100, 0.5, "mn.Combat*", "shooter", false, 1)));
	}

	@Test
	public void aShotIsSeenWhileAnotherEnemyIsNotYetScannedThisRound() {
		final RobotState self = state(0);
		// Scanned in round 1 only, so it has no position in round 0.
		new WaveManager(new Random(1), self).addScan(
				new ScanRecord("unseen", new Location(700, 500), new RoundTime(1, 1), 100, 0, 0, 0, 200), history, team);
		final EnemyTracker tracker = new EnemyTracker("shooter", history);
		for (long time = 1; time <= 3; time++) {
			// Energy stays at 100 for ticks 1 and 2 and falls to 98 at tick 3. This is the same
			// drop of 2 that makes one wave in the test above.
			tracker.recordScan(scan("shooter", time, 100, time < 3 ? 100 : 98), history, self, team, null, null);
		}
		assertEquals(1, tracker.getActiveWaves().size());
	}

	@Test
	public void ourHistoryReadsItsSecondAndThirdLatestStates() {
		// Entries x = 1 to 4 are added in order, so the latest is x = 4, the second latest x = 3
		// and the third latest x = 2.
		for (int x = 1; x <= 4; x++) {
			robot.x = x;
			history.addEntry(robot.state());
		}
		assertEquals(3, history.secondLatest().getPoint().getX(), 0);
		assertEquals(2, history.thirdLatest().getPoint().getX(), 0);
	}

	@Test
	public void aWaveReachesItsCentreBeforeItLeavesTheWholeRobot() {
		// Power 3 flies 11 a tick: 110 at time 10.
		final Wave wave = new BulletWave("e", null, new Location(100, 100), new RoundTime(0, 0), 3, 0, 1, null, null, false);
		// The radius at tick 10 is 110, so a centre 100 away has been reached and one 120 away has
		// not.
		assertTrue(wave.hasReached(200, 100, 10));
		assertFalse(wave.hasReached(220, 100, 10));
		// In range holds for a centre 10 inside the radius but not for one 80 away, 30 inside it.
		assertTrue(wave.isInRange(200, 100, 10));
		assertFalse(wave.isInRange(180, 100, 10));
	}

	@Test
	public void roundTimesOrderByRoundThenTime() {
		// The round decides first, so tick 50 of round 1 comes before tick 0 of round 2; the tick
		// decides only within a round.
		assertTrue(new RoundTime(1, 50).compareTo(new RoundTime(2, 0)) < 0);
		assertTrue(new RoundTime(1, 5).compareTo(new RoundTime(1, 4)) > 0);
		assertEquals(0, new RoundTime(1, 5).compareTo(new RoundTime(1, 5)));
	}

	@Test
	public void trackersOrderByAbsoluteBearingFromTheOrigin() {
		final EnemyTracker west = tracker("west", 100, 300);
		final EnemyTracker south = tracker("south", 400, 100);
		final EnemyTracker northEast = tracker("northEast", 500, 400);
		final List<EnemyTracker> trackers = new ArrayList<>(Arrays.asList(south, west, northEast));
		// Measured clockwise from north, as in Robocode, the bearings from (400, 300) are π/4 to
		// (500, 400), π to (400, 100) and 3π/2 to (100, 300), which is the order the assert
		// expects.
		trackers.sort(new DistanceComparator(0, new Location(400, 300)));
		assertEquals(Arrays.asList(northEast, south, west), trackers);
	}

	private EnemyTracker tracker(final String name, final double x, final double y) {
		// A single scan at tick 1 of round 0 gives the tracker its position at (x, y).
		final EnemyTracker tracker = new EnemyTracker(name, history);
		tracker.recordScan(new ScanRecord(name, new Location(x, y), new RoundTime(0, 1), 100, 0, 0, 0, 0),
				history, robot.state(), team, null, null);
		return tracker;
	}
}
