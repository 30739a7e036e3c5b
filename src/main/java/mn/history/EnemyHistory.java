/*
 * Builds a HistoryEntry from the position, heading, velocity and energy of each RobotState passed
 * to addEntry, appending it to a list. Separately, update keeps the time and gun heat of the last
 * state it was given. The three latest accessors read back from the end of the list.
 */
package mn.history;

import java.util.ArrayList;
import java.util.List;

import bot.core.RobotState;
import app.bullet.wave.Location;

/*
 * Keeps a list of recorded robot states.
 */
public final class EnemyHistory {

	private final List entries = new ArrayList();

	private long timestamp;
	private double gunHeat;

	public final void update(final RobotState s) {
		timestamp = s.getTime();
		gunHeat = s.getGunHeat();
	}

	public final long getTimestamp() {
		return timestamp;
	}

	public final double getGunHeat() {
		return gunHeat;
	}

	public final void addEntry(final RobotState state) {
		final double h = state.getX();
		final double v = state.getY();
		final Location loc = new Location(h, v);
		final double heading = state.getHeading();
		final double vel = state.getVelocity();
		final double nrg = state.getEnergy();
		final HistoryEntry next = new HistoryEntry(loc, heading, vel, nrg);
		entries.add(next);
	}

	/**
	 * Throws IndexOutOfBoundsException when no entry has been added yet; secondLatest needs two
	 * entries and thirdLatest needs three.
	 */
	public final HistoryEntry latest() {
		return (HistoryEntry)entries.get(entries.size() - 1);
	}

	public final HistoryEntry secondLatest() {
		return (HistoryEntry)entries.get(entries.size() - 1 - 1);
	}

	public final HistoryEntry thirdLatest() {
		return (HistoryEntry)entries.get(entries.size() - 1 - 2);
	}

}
