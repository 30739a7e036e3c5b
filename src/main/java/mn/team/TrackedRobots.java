/*
 * Registry of teammates keyed by name, plus a shared list of firing records reported by teammates.
 * Entries appear on first mention by position update or death, and firings leave the list when a
 * teammate reports having consumed them.
 */
package mn.team;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.bullet.wave.Location;

public final class TrackedRobots {

	private final Map byName;

	private final Collection firings;

	public TrackedRobots() {
		this.byName = new HashMap();
		this.firings = new ArrayList();
	}

	/**
	 * Both updatePosition and markDead go through here, so a death reported for an unseen name
	 * creates an entry that is already dead.
	 */
	private TrackedRobot getOrCreate(String robotName) {
		TrackedRobot robot = (TrackedRobot)byName.get(robotName);
		if (robot == null) {
			robot = new TrackedRobot(robotName);
			byName.put(robotName, robot);
		}
		return robot;
	}

	public void updatePosition(String robotName, Location position) {
		TrackedRobot robot = getOrCreate(robotName);
		robot.setPosition(position);
	}

	public Collection getRobots() {
		// Live view of the map values; later additions show up in it.
		return byName.values();
	}

	public void markDead(String robotName) {
		TrackedRobot robot = getOrCreate(robotName);
		robot.deactivate();
	}

	public void addFiring(FiringRecord firing) {
		// Null is ignored, since messages may carry no last firing.
		if (firing != null) {
			firings.add(firing);
		}
	}

	public Collection getFirings() {
		return firings;
	}

	public void removeFirings(Collection takenFirings) {
		// Matching uses FiringRecord.equals (name, round, time), so a received copy removes the
		// local record; removeAll drops every equal entry, while the single remove calls below
		// drop one each.
		firings.removeAll(takenFirings);
	}

	public void removeWaveFirings(Collection takenWaveFirings) {
		Iterator i = takenWaveFirings.iterator();
		while (i.hasNext()) {
			WaveFiringPair taken =
				(WaveFiringPair)i.next();

			firings.remove(taken.getFiring());
		}
	}

	public void removeNamedFirings(Collection takenNamedFirings) {
		Iterator i = takenNamedFirings.iterator();
		while (i.hasNext()) {
			NamedFiring taken =
				(NamedFiring)i.next();

			firings.remove(taken.getFiring());
		}
	}

	public int countAlive() {
		// Counts only entries whose flag is still set; names never mentioned are not counted.
		int count = 0;
		Iterator i = byName.values().iterator();
		while (i.hasNext()) {
			TrackedRobot robot = (TrackedRobot)i.next();
			if (robot.isAlive()) {
				count++;
			}
		}
		return count;
	}

}
