/*
 * Pairs an EnemyWave with a FiringRecord in one Serializable holder; both references are final and
 * set once by the constructor.
 */
package mn.team;

import java.io.Serializable;

import app.movement.EnemyWave;

public final class WaveFiringPair implements Serializable {

	private final EnemyWave wave;

	private final FiringRecord firing;

	public WaveFiringPair(EnemyWave wave, FiringRecord firing) {
		this.wave = wave;
		this.firing = firing;
	}

	public EnemyWave getWave() {
		return wave;
	}

	public FiringRecord getFiring() {
		return firing;
	}

}
