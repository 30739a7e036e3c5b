/*
 * Immutable firing data carried in team messages, where receivers match copies against their own
 * lists through equals.
 */
package mn.team;

import java.io.Serializable;

import app.bullet.wave.Location;

/**
 * A fired bullet, identified by robot name, round and time.
 */
public final class FiringRecord implements Serializable {

	private final String robotName;

	private final Location origin;

	private final int round;

	private final long time;

	private final double heading;

	private final double power;

	public FiringRecord(
		String robotName,
		Location origin,
		int round,
		long time,
		double heading,
		double power)
	{
		this.robotName = robotName;
		this.origin = origin;
		this.round = round;
		this.time = time;
		this.heading = heading;
		this.power = power;
	}

	public Location getOrigin() {
		return origin;
	}

	public double getHeading() {
		return heading;
	}

	public double getPower() {
		return power;
	}

	public long getTime() {
		return time;
	}

	@Override
	public int hashCode() {
		// Always throws, so records cannot act as keys in hash-based maps or sets; list lookups
		// use only equals.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean equals(Object o) {
		// Origin, heading and power are ignored; an argument of another type throws
		// ClassCastException and null throws NullPointerException.
		FiringRecord r = (FiringRecord)o;
		return (this.time == r.time
			&& this.round == r.round
			&& this.robotName.equals(r.robotName));
	}

	@Override
	public String toString() {
		// super.hashCode() is Object's identity hash, so toString works even though the override
		// throws.
		return Integer.toString(super.hashCode());
	}

}
