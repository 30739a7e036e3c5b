/*
 * Pairs a name with a FiringRecord in one Serializable holder whose final fields are only read
 * through getters.
 */
package mn.team;

import java.io.Serializable;

public final class NamedFiring implements Serializable {

	private final String name;

	private final FiringRecord firing;

	public NamedFiring(String name, FiringRecord firing) {
		this.name = name;
		this.firing = firing;
	}

	public String getName() {
		return name;
	}

	public FiringRecord getFiring() {
		return firing;
	}

}
