/*
 * Holds one fixed snapshot of a robot's location, heading and velocity, set once in the
 * constructor and read back through getters.
 */
package mn.history;

import app.bullet.wave.Location;

public final class HistoryEntry {

	private final Location point;
	private final double heading;
	private final double velocity;

	public HistoryEntry(final Location p, final double h, final double v, final double e) {
		point = p;
		heading = h;
		velocity = v;
	}

	public final Location getPoint() {
		return point;
	}

	public final double getHeading() {
		return heading;
	}

	public final double getVelocity() {
		return velocity;
	}

}
