/*
 * Bundles what GunController's scoring loops read for one target: its neighbour waves, bearing,
 * lateral direction, angular width and that width's reciprocal, escape range and match-distance
 * scale.
 */
package mn.targeting;

import java.util.ArrayList;

import stats.kernel.MaxEscapeAngle;
import app.bullet.wave.EnemyTracker;

public final class Candidate {

	final double bearing;
	/**
	 * The reciprocal lets the scoring loop turn an angle offset into robot widths with a
	 * multiplication.
	 */
	final double inverseWidth;
	final int direction;
	final ArrayList waves;
	final double scale;
	final double width;
	final MaxEscapeAngle escapeAngle;

	Candidate(
			final EnemyTracker tracker,
			final ArrayList waves,
			final double bearing,
			final int direction,
			final double width,
			final double inverseWidth,
			final MaxEscapeAngle escapeAngle,
			final double scale) {
		this.waves = waves;
		this.bearing = bearing;
		this.direction = direction;
		this.width = width;
		this.inverseWidth = inverseWidth;
		this.escapeAngle = escapeAngle;
		this.scale = scale;
	}

}
