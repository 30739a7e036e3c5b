package mn.team;

import app.bullet.wave.Location;

public final class TrackedRobot {

	private final String name;

	private Location robot;

	private boolean alive;

	public TrackedRobot(String name) {
		this.name = name;
		this.alive = true;
	}

	public String getName() {
		return name;
	}

	public void setRobot(Location robot) {
		this.robot = robot;
	}

	public Location getRobot() {
		return robot;
	}

	public boolean isAlive() {
		return alive;
	}

	public void deactivate() {
		this.alive = false;
	}

}
