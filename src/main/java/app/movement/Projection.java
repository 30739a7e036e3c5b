/*
 * Mutable holder grouping a robot state, an x, y position and points.
 */
package app.movement;

import java.util.ArrayList;
import java.util.Collection;

import bot.core.RobotState;

public final class Projection {
	public RobotState robot;
	public double x;
	public double y;
	public Collection points;

	public Projection() {
		// Starts empty, so callers can add points without a null check.
		this.points = new ArrayList();
	}
}
