/*
 * Immutable aiming result: the absolute gun angle, the bullet power, and whether a shot is
 * allowed. GunController builds one each time it aims and copies the power and fire flag back into
 * its own fields.
 */
package mn.targeting;

import app.movement.EnemyWave;

public final class FiringSolution {

	private final double angle;
	private final double power;
	private final boolean canFire;
	private final EnemyWave binSource;

	public FiringSolution(final double angle, final double power, final boolean canFire) {
		this.angle = angle;
		this.power = power;
		this.canFire = canFire;
		binSource = null;
	}

	public final double getAngle() {
		return angle;
	}

	public final double getPower() {
		return power;
	}

	public final boolean canFire() {
		return canFire;
	}

}
