/*
 * Per-teammate record with a fixed name, a last reported position that is null until set, and an
 * alive flag that starts true and is only ever cleared.
 */
package mn.team;

import app.bullet.wave.Location;

public final class TrackedRobot {

	private final String name;

	private Location position;

	private boolean alive;

	public TrackedRobot(String name) {
		this.name = name;
		this.alive = true;
	}

	public String getName() {
		return name;
	}

	public void setPosition(Location position) {
		this.position = position;
	}

	public Location getPosition() {
		return position;
	}

	public boolean isAlive() {
		return alive;
	}

	public void deactivate() {
		this.alive = false;
	}

}
