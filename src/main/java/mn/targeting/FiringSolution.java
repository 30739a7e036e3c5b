package mn.targeting;

import app.movement.EnemyWave;

public final class FiringSolution {

	private final double angle;
	private final double power;
	private final boolean clockwise;
	private final EnemyWave binSource;

	public FiringSolution(final double a, final double p, final boolean w) {
		angle = a;
		power = p;
		clockwise = w;
		binSource = null;
	}

	public final double getAngle() {
		return angle;
	}

	public final double getPower() {
		return power;
	}

	public final boolean isClockwise() {
		return clockwise;
	}

}
