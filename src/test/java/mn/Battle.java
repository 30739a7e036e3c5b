package mn;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import net.sf.robocode.battle.IBattleManager;
import net.sf.robocode.battle.snapshot.RobotSnapshot;
import net.sf.robocode.core.Container;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Fights a shipped battle file through Debian's Robocode engine, in the
 * robocode home that the build lays out under target/, and records what
 * every mn.Combat did.
 */
final class Battle extends BattleAdaptor {

	/**
	 * The engine is created once and reused by every fight in the JVM, which needs the
	 * robocode.home system property set.
	 */
	private static RobocodeEngine engine;

	/** What the mn.Combat robots printed. */
	final StringBuilder output = new StringBuilder();

	/** Per round, the body colours the mn.Combat robots wore on its last turn. */
	final List<Set<Integer>> bodyColors = new ArrayList<>();

	/** Turns on which drawing was recorded for an mn.Combat robot. */
	int paintedTurns;

	BattleResults[] results;

	private final boolean paint;

	private Battle(final boolean paint) {
		this.paint = paint;
	}

	static Battle fight(final String battleFile, final boolean paint) throws IOException {
		if (engine == null) {
			RobocodeEngine.setLogMessagesEnabled(false);
			engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
		}
		final Properties battle = new Properties();
		// Battle files are read from a "battles" directory relative to the working directory.
		try (Reader in = new FileReader(new File("battles", battleFile))) {
			battle.load(in);
		}
		final Battle listener = new Battle(paint);
		engine.addBattleListener(listener);
		try {
			engine.runBattle(new BattleSpecification(
					Integer.parseInt(battle.getProperty("robocode.battle.numRounds")),
					new BattlefieldSpecification(
							Integer.parseInt(battle.getProperty("robocode.battleField.width")),
							Integer.parseInt(battle.getProperty("robocode.battleField.height"))),
					engine.getLocalRepository(battle.getProperty("robocode.battle.selectedRobots"))),
					true);
		} finally {
			// Removed even when the run throws, so a listener from one fight never receives the
			// events of the next.
			engine.removeBattleListener(listener);
		}
		return listener;
	}

	@Override
	public void onRoundStarted(final RoundStartedEvent e) {
		// onTurnEnded writes to the last set, so a round must have started before any turn ends.
		bodyColors.add(new HashSet<>());
	}

	@Override
	public void onTurnEnded(final TurnEndedEvent e) {
		final Set<Integer> colors = bodyColors.get(bodyColors.size() - 1);
		// Cleared on every turn, so each round keeps only the colours of its last turn.
		colors.clear();
		for (final IRobotSnapshot robot : e.getTurnSnapshot().getRobots()) {
			if (robot.getName().startsWith("mn.Combat")) {
				output.append(robot.getOutputStreamSnapshot());
				colors.add(robot.getBodyColor());
				if (((RobotSnapshot) robot).getGraphicsCalls() != null) {
					paintedTurns++;
				}
				// Painting is switched on only when asked for and not already on, through the
				// engine's battle manager.
				if (paint && !robot.isPaintEnabled()) {
					Container.getComponent(IBattleManager.class).setPaintEnabled(robot.getRobotIndex(), true);
				}
			}
		}
	}

	@Override
	public void onBattleCompleted(final BattleCompletedEvent e) {
		// Stays null until the battle completes; combat() cannot be called before then.
		results = e.getIndexedResults();
	}

	/** @return the results of mn.Combat, or of the team it fights in */
	BattleResults combat() {
		for (final BattleResults result : results) {
			// A prefix match also finds names that carry a suffix after mn.Combat.
			if (result.getTeamLeaderName().startsWith("mn.Combat")) {
				return result;
			}
		}
		throw new AssertionError("mn.Combat is not in the results");
	}
}
