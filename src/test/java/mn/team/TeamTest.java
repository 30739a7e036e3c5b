/*
 * Checks the team roster: the alive count after a death, and that each of three removal methods
 * takes out the firing it is given.
 */
package mn.team;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import app.bullet.wave.Location;

public class TeamTest {

	private static FiringRecord firing(final long time) {
		// Firings differ only in their time, so the removals rely on two firing(t) built
		// separately comparing equal.
		return new FiringRecord("mn.Combat* (1)", new Location(100, 100), 0, time, 0, 2);
	}

	@Test
	public void deadTeammatesAreNotCountedAlive() {
		final TrackedRobots robots = new TrackedRobots();
		robots.updatePosition("mn.Combat* (2)", new Location(100, 100));
		robots.updatePosition("mn.Combat* (3)", new Location(200, 100));
		assertEquals(2, robots.countAlive());
		// Marking one of the two tracked teammates dead drops the count from 2 to 1.
		robots.markDead("mn.Combat* (3)");
		assertEquals(1, robots.countAlive());
	}

	@Test
	public void firingsAreRemovedByTheRecordsTeammatesSend() {
		final TrackedRobots robots = new TrackedRobots();
		for (long time = 1; time <= 4; time++) {
			robots.addFiring(firing(time));
		}
		robots.removeFirings(Collections.singletonList(firing(1)));
		robots.removeWaveFirings(Collections.singletonList(new WaveFiringPair(null, firing(2))));
		robots.removeNamedFirings(Collections.singletonList(new NamedFiring("sample.SpinBot", firing(3))));
		// Each method removes one firing, which leaves only the one at time 4.
		assertEquals(Arrays.asList(firing(4)), robots.getFirings());
	}
}
