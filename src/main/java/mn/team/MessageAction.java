/*
 * Applies one teammate broadcast to local state when executed. The payload goes to the wave
 * manager (hits, scans, waves, wave breaks, pending hits) and to the tracked teammates (position,
 * new firing, removal of firings the sender has consumed), after which the team color is adopted
 * if one was sent.
 */
package mn.team;

import java.awt.Color;
import java.util.Collection;

import robocode.MessageEvent;

import app.bullet.wave.Location;
import app.bullet.wave.WaveManager;
import bot.core.RobotController;
import bot.core.RobotState;
import bot.core.Task;
import mn.history.EnemyHistory;

public final class MessageAction implements Task {

	private final MessageEvent event;

	private final WaveManager waveManager;

	private final EnemyHistory history;

	private final TrackedRobots teammates;

	private final RobotController controller;

	public MessageAction(
		MessageEvent event,
		WaveManager waveManager,
		EnemyHistory history,
		RobotState robotState,
		TrackedRobots teammates,
		RobotController controller)
	{
		this.event = event;
		this.waveManager = waveManager;
		this.history = history;
		this.teammates = teammates;
		this.controller = controller;
	}

	public void execute() {
		// The cast throws ClassCastException for any message that is not a TeamMessage.
		TeamMessage message =
			(TeamMessage)event.getMessage();

		Collection hits = message.getHits();
		waveManager.recordWaves(hits);

		Collection events = message.getEvents();
		waveManager.addScans(events, history, teammates);

		Collection waves = message.getWaves();
		waveManager.addHitWaves(waves);

		String senderName = event.getSender();
		// The sender fills this with its surfing goal, not its current location.
		Location senderPosition = message.getPosition();
		teammates.updatePosition(senderName, senderPosition);

		// May be null; TrackedRobots.addFiring skips null.
		FiringRecord lastFiring = message.getLastFiring();
		teammates.addFiring(lastFiring);

		Collection firings = message.getFirings();
		teammates.removeFirings(firings);

		Collection waveFirings = message.getWaveFirings();
		// Breaks are registered before the same firings are dropped from the teammates' list.
		waveManager.registerBreaks(waveFirings);
		teammates.removeWaveFirings(waveFirings);

		Collection namedFirings = message.getNamedFirings();
		waveManager.addPendingHits(namedFirings);
		teammates.removeNamedFirings(namedFirings);

		Color teamColor = message.getColor();
		// The sender resets its color to null after each broadcast, so null means none was set
		// that turn and the current color is kept.
		if (teamColor != null) {
			controller.setTeamColor(teamColor);
		}
	}

}
