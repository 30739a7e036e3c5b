/*
 * Keeps one wave with a damage and a probability value, and takes its angle from a second wave's
 * getFactor. draw uses that second wave's origin and travel to place the segment.
 */
package app.movement;

import java.awt.Color;
import java.awt.Graphics2D;

import bot.core.RobotState;

public final class WaveSegment {

	private final EnemyWave wave;

	private final double damage;

	private final double probability;

	private final EnemyWave enemyWave;
	
	public WaveSegment(
		EnemyWave wave,
		EnemyWave enemyWave,
		double damage,
		double probability)
	{
		this.wave = wave;
		this.enemyWave = enemyWave;
		this.damage = damage;
		this.probability = probability;
	}

	EnemyWave getWave() {
		return wave;
	}

	/**
	 * The angle is not stored; each call recomputes it by passing wave to enemyWave.getFactor.
	 */
	double getAngle() {
		return enemyWave.getFactor(wave);
	}

	double getDamage() {
		return damage;
	}

	double getProbability() {
		return probability;
	}

	public void draw(Graphics2D g, RobotState robotState, Color color) {
		long time = robotState.getTime();

		double x1, y1, x2, y2;

		// Both ends lie on the ray at getAngle() from the origin, one tick apart, so the line
		// spans the last tick of wave travel; sine gives x and cosine gives y, so angle zero
		// points along +y.
		double d = enemyWave.getDistanceTraveled(time);
		x1 = enemyWave.getOrigin().getX() + d * Math.sin(getAngle());
		y1 = enemyWave.getOrigin().getY() + d * Math.cos(getAngle());

		d = enemyWave.getDistanceTraveled(time - 1);
		x2 = enemyWave.getOrigin().getX() + d * Math.sin(getAngle());
		y2 = enemyWave.getOrigin().getY() + d * Math.cos(getAngle());

		g.setColor(color);
		g.drawLine(
			(int)Math.round(x2),
			(int)Math.round(y2),
			(int)Math.round(x1),
			(int)Math.round(y1));
	}

}
