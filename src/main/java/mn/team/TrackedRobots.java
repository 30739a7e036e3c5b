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

	private TrackedRobot getOrCreate(String robotName) {
		TrackedRobot enemy = (TrackedRobot)byName.get(robotName);
		if (enemy == null) {
			enemy = new TrackedRobot(robotName);
			byName.put(robotName, enemy);
		}
		return enemy;
	}

	public void updateRobot(String robotName, Location robot) {
		TrackedRobot enemy = getOrCreate(robotName);
		enemy.setRobot(robot);
	}

	public Collection getRobots() {
		return byName.values();
	}

	public void markDead(String robotName) {
		TrackedRobot enemy = getOrCreate(robotName);
		enemy.deactivate();
	}

	public void addFiring(FiringRecord firing) {
		if (firing != null) {
			firings.add(firing);
		}
	}

	public Collection getFirings() {
		return firings;
	}

	public void removeFirings(Collection takenFirings1) {
		firings.removeAll(takenFirings1);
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
		int count = 0;
		Iterator i = byName.values().iterator();
		while (i.hasNext()) {
			TrackedRobot enemy = (TrackedRobot)i.next();
			if (enemy.isAlive()) {
				count++;
			}
		}
		return count;
	}

}
