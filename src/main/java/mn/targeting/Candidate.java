package mn.targeting;

import java.util.ArrayList;

import stats.kernel.MaxEscapeAngle;
import app.bullet.wave.EnemyTracker;

public final class Candidate {

	final double baseScore;
	final double tolerateEscape;
	final int direction;
	final ArrayList waves;
	final double score;
	final double factor;
	final MaxEscapeAngle wallEscape;

	Candidate(
			final EnemyTracker e,
			final ArrayList w,
			final double s,
			final int d,
			final double f,
			final double q,
			final MaxEscapeAngle k,
			final double v) {
		waves = w;
		baseScore = s;
		direction = d;
		factor = f;
		tolerateEscape = q;
		wallEscape = k;
		score = v;
	}

}
