/*
 * Runs each shipped battle file through Battle and checks what it recorded: the printed output,
 * the results, the body colours or the painted turns.
 */
package mn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

/**
 * Fights the shipped battles through Debian's Robocode engine.
 */
public class BattleTest {

	private static void assertNoException(final Battle battle) {
		final String output = battle.output.toString();
		// (?s) lets the dot span line breaks, so any word ending in Exception or Error anywhere in
		// the printed output fails the test, and the output becomes the failure message.
		assertFalse(output, output.matches("(?s).*(Exception|Error)\\b.*"));
	}

	@Test
	public void duelIsWonWithBulletDamage() throws Exception {
		final Battle battle = Battle.fight("duel.battle", false);
		assertNoException(battle);
		// Rank 1 means mn.Combat placed first in the duel.
		assertEquals(1, battle.combat().getRank());
		assertTrue(battle.combat().getBulletDamage() > 0);
	}

	@Test
	public void meleeDealsBulletDamage() throws Exception {
		final Battle battle = Battle.fight("melee.battle", false);
		assertNoException(battle);
		assertTrue(battle.combat().getBulletDamage() > 0);
	}

	@Test
	public void teamSharesWithoutExceptionAndWearsOneColour() throws Exception {
		final Battle battle = Battle.fight("team.battle", false);
		assertNoException(battle);
		// Five sets mean five rounds started. Each set holds only the colours from the last turn,
		// so a size of one means every mn.Combat robot wore the same colour.
		assertEquals(5, battle.bodyColors.size());
		for (final Set<Integer> colors : battle.bodyColors) {
			assertEquals(colors.toString(), 1, colors.size());
		}
	}

	@Test
	public void wavesArePaintedWhilePaintingIsOn() throws Exception {
		final Battle battle = Battle.fight("duel.battle", true);
		assertNoException(battle);
		assertTrue(battle.paintedTurns > 0);
	}
}
