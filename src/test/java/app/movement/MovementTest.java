/*
 * Checks that an enemy wave splits its bullet damage across hit segments without losing any of it,
 * and how scored movement targets rank by wall contact and danger.
 */
package app.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;

import org.junit.Test;

import app.bullet.wave.Location;
import app.bullet.wave.RoundTime;
import robocode.Rules;
import stats.kernel.Vector11;

public class MovementTest {

	/**
	 * The waves differ only in the first component of their Vector11; each has its source at (0,
	 * 0) and power 2.
	 */
	private static EnemyWave wave(final double binned) {
		return new EnemyWave("e", new Location(0, 0), new RoundTime(0, 0), 2, 0, 1,
				new Vector11(binned, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), 0, null, null, "mn.Combat*");
	}

	private static double damage(final Collection segments) {
		double sum = 0;
		for (final Object segment : segments) {
			sum += ((WaveSegment) segment).getDamage();
		}
		return sum;
	}

	@Test
	public void segmentsCarryTheBulletDamage() {
		final Vector11 weights = new Vector11(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		final EnemyWave alone = wave(0);
		// With no other waves to match, the test expects one segment that holds the full power 2
		// damage, which Rules.getBulletDamage gives as 4 * 2 + 2 * (2 - 1) = 10.
		alone.computeSegments(new ArrayList(), weights, weights);
		assertEquals(1, alone.getHitSegments().size());
		assertEquals(Rules.getBulletDamage(2), damage(alone.getHitSegments()), 1e-9);

		// maxSamples is static, so this value stays set for any later test in the same run.
		EnemyWave.maxSamples = 17;
		final ArrayList marks = new ArrayList();
		for (final double binned : new double[] {1, 2, 3}) {
			marks.add(wave(binned));
		}
		final EnemyWave marked = wave(0);
		marked.computeSegments(marks, weights, weights);
		// Three marked waves give three segments, and their damage still sums to 10.
		assertEquals(3, marked.getHitSegments().size());
		assertEquals(Rules.getBulletDamage(2), damage(marked.getHitSegments()), 1e-9);
	}

	@Test
	public void aWallFreeTargetRanksAboveOneAtAWallThenTheLowerDanger() {
		final Location here = new Location(0, 0);
		// A wall-free target ranks above one at a wall even at danger 5 against 1; with no wall on
		// either side, danger 1 ranks above danger 5.
		assertTrue(new ScoredTarget(5, Wall.NONE, here).compareRank(new ScoredTarget(1, Wall.LEFT, here)) > 0);
		assertTrue(new ScoredTarget(1, Wall.TOP, here).compareRank(new ScoredTarget(5, Wall.NONE, here)) < 0);
		assertTrue(new ScoredTarget(1, Wall.NONE, here).compareRank(new ScoredTarget(5, Wall.NONE, here)) > 0);
	}
}
