/*
 * Called from several actions during a turn to gather hits, surfed waves, scans and firing
 * details, which execute packs into one TeamMessage. Adders append and setters overwrite; nothing
 * is sent until execute runs.
 */
package mn.team;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;

import app.bullet.wave.Location;
import app.bullet.wave.ScanRecord;
import app.movement.EnemyWave;
import app.movement.SurfingMovement;
import bot.core.RobotState;
import bot.core.Task;
import mn.targeting.BulletWave;

/**
 * Collects data to share with teammates and broadcasts it when executed,
 * then starts collecting afresh.
 */
public final class RoundRecorder implements Task {

	private final RobotState robotState;

	private final SurfingMovement surfingMovement;

	/**
	 * BulletWave hits, sent as the message's hits.
	 */
	private final Collection hitWaves;

	/**
	 * Sent as the message's waves, which receivers pass to addHitWaves.
	 */
	private final Collection wavesSurfed;

	private final Collection scanEvents;

	private final Collection firingsDetected;

	private final Collection waveFirings;

	private final Collection namedFirings;

	/**
	 * Holds only the latest setLastFiring value; null when none was set since the last execute.
	 */
	private FiringRecord lastFiringRecord;

	private Color teamColor;

	public RoundRecorder(
		RobotState robotState,
		SurfingMovement surfingMovement)
	{
		this.robotState = robotState;
		this.surfingMovement = surfingMovement;
		this.hitWaves = new ArrayList();
		this.wavesSurfed = new ArrayList();
		this.scanEvents = new ArrayList();
		this.firingsDetected = new ArrayList();
		this.waveFirings = new ArrayList();
		this.namedFirings = new ArrayList();
	}

	public void execute() {
		// Without teammates nothing is broadcast, yet the buffers are still cleared below, so that
		// turn's data is dropped.
		if (this.robotState.getTeammates() != null) {
			// The surfing goal travels as the message's position.
			Location goal = surfingMovement.getGoal();

			TeamMessage message =
				new TeamMessage(
					goal,
					hitWaves,
					wavesSurfed,
					scanEvents,
					lastFiringRecord,
					firingsDetected,
					waveFirings,
					namedFirings,
					teamColor);

			robotState.broadcast(message);
		}
		// Clearing does not empty the sent message because TeamMessage copies each collection in
		// its constructor.
		hitWaves.clear();
		wavesSurfed.clear();
		scanEvents.clear();
		lastFiringRecord = null;
		firingsDetected.clear();
		waveFirings.clear();
		namedFirings.clear();
		teamColor = null;
	}

	public void addHit(BulletWave wave) {
		hitWaves.add(wave);
	}

	public void addWave(EnemyWave wave) {
		wavesSurfed.add(wave);
	}

	public void addEvent(ScanRecord record) {
		scanEvents.add(record);
	}

	public void setLastFiring(FiringRecord record) {
		lastFiringRecord = record;
	}

	public void addFiring(FiringRecord record) {
		firingsDetected.add(record);
	}

	public void addWaveFiring(EnemyWave wave, FiringRecord record) {
		// Receivers register the wave break and drop this firing from their teammate list.
		WaveFiringPair pair = new WaveFiringPair(wave, record);
		waveFirings.add(pair);
	}

	public void addNamedFiring(String name, FiringRecord record) {
		// Receivers queue this as a pending hit and drop the firing from their teammate list.
		NamedFiring namedFiring = new NamedFiring(name, record);
		namedFirings.add(namedFiring);
	}

	public void setColor(Color color) {
		teamColor = color;
	}

}
