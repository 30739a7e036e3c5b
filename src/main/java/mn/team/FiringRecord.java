package mn.team;

import java.io.Serializable;

import app.bullet.wave.Location;

/**
 * A fired bullet, identified by robot name, bullet id and time.
 */
public final class FiringRecord implements Serializable {

	private final String robotName;

	private final Location robot;

	private final int bulletId;

	private final long time;

	private final double power;

	private final double speed;

	public FiringRecord(
		String robotName,
		Location robot,
		int bulletId,
		long time,
		double power,
		double speed)
	{
		this.robotName = robotName;
		this.robot = robot;
		this.bulletId = bulletId;
		this.time = time;
		this.power = power;
		this.speed = speed;
	}

	public Location getRobot() {
		return robot;
	}

	public double getHeading() {
		return power;
	}

	public double getSpeed() {
		return speed;
	}

	public long getTime() {
		return time;
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object o) {
		FiringRecord r = (FiringRecord)o;
		return (this.time == r.time
			&& this.bulletId == r.bulletId
			&& this.robotName.equals(r.robotName));
	}

	@Override
	public String toString() {
		return Integer.toString(super.hashCode());
	}

}
