package mn.history;

import app.bullet.wave.Location;

public final class HistoryEntry {

	private final Location point;
	private final double distance;
	private final double time;

	public HistoryEntry(final Location p, final double h, final double v, final double e) {
		point = p;
		distance = h;
		time = v;
	}

	public final Location getPoint() {
		return point;
	}

	public final double getDistance() {
		return distance;
	}

	public final double getTime() {
		return time;
	}

}
