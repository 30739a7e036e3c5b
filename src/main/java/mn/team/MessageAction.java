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

	private final WaveManager tracker;

	private final EnemyHistory history;

	private final TrackedRobots robots;

	private final RobotController controller;

	public MessageAction(
		MessageEvent event,
		WaveManager tracker,
		EnemyHistory history,
		RobotState robotState,
		TrackedRobots robots,
		RobotController controller)
	{
		this.event = event;
		this.tracker = tracker;
		this.history = history;
		this.robots = robots;
		this.controller = controller;
	}

	public void execute() {
		TeamMessage message =
			(TeamMessage)event.getMessage();

		Collection hits = message.getHits();
		tracker.recordWaves(hits);

		Collection events = message.getEvents();
		tracker.addScans(events, history, robots);

		Collection waves = message.getWaves();
		tracker.addHitWaves(waves);

		String senderName = event.getSender();
		Location senderPosition = message.getPosition();
		robots.updatePosition(senderName, senderPosition);

		FiringRecord lastFiring = message.getLastFiring();
		robots.addFiring(lastFiring);

		Collection firings = message.getFirings();
		robots.removeFirings(firings);

		Collection waveFirings = message.getWaveFirings();
		tracker.registerBreaks(waveFirings);
		robots.removeWaveFirings(waveFirings);

		Collection namedFirings = message.getNamedFirings();
		tracker.addPendingHits(namedFirings);
		robots.removeNamedFirings(namedFirings);

		Color teamColor = message.getColor();
		if (teamColor != null) {
			controller.setTeamColor(teamColor);
		}
	}

}
