package app.movement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.bullet.wave.GuessFactorWave;
import app.bullet.wave.Location;
import app.bullet.wave.RoundTime;
import app.bullet.wave.WaveManager;
import bot.core.Geometry;
import bot.core.RobotState;
import robocode.Rules;
import stats.kernel.MathUtil;
import stats.kernel.MaxEscapeAngle;
import stats.kernel.Vector11;

public final class EnemyWave extends GuessFactorWave {

	public static int maxSamples;

	private transient ArrayList history;

	private final double gunBearing;

	private transient Collection hitSegments;

	private transient Collection virtualSegments;

	private transient Collection shadowSegments;

	private final Vector11 binning;

	private final String label;

	public EnemyWave(
		String name,
		Location origin,
		RoundTime fireTime,
		double bulletPower,
		double bulletSpeed,
		int direction,
		Vector11 binning,
		double gunBearing,
		ArrayList history,
		MaxEscapeAngle profile,
		String label)
	{
		super(
			name,
			origin,
			fireTime,
			bulletPower,
			bulletSpeed,
			direction,
			profile);

		this.gunBearing = gunBearing;
		this.hitSegments = new ArrayList();
		this.virtualSegments = new ArrayList();
		this.shadowSegments = new ArrayList();
		this.history = history;
		this.binning = binning;
		this.label = label;
	}

	@Override
	public boolean isVirtual() {
		return false;
	}

	public void setActive(boolean active) {
	}

	public Vector11 getBinning() {
		return binning;
	}

	public Collection getVirtualSegments() {
		return virtualSegments;
	}

	public Collection getShadowSegments() {
		return shadowSegments;
	}

	public Collection getHitSegments() {
		return hitSegments;
	}

	public String getLabel() {
		return label;
	}

	public void computeSegments(ArrayList marks, Vector11 prior, Vector11 post) {
		hitSegments.clear();
		virtualSegments.clear();
		shadowSegments.clear();

		double epsilon = Double.NEGATIVE_INFINITY;

		if (history != null) {
			ArrayList marks2 = history;
			Geometry.updateWaves(marks2, binning, post);
			for (Iterator i = history.iterator(); i.hasNext(); ) {
				EnemyWave wave = (EnemyWave)i.next();
				double rightEscape = wave.getRightEscape();
				if (rightEscape > epsilon) {
					epsilon = rightEscape;
				}
			}
		}

		int shadowSize = (history != null) ? history.size() : 0;
		double originRightEscape =
			(epsilon > 0)
				? (shadowSize / (epsilon * (shadowSize + 1))) : 1;

		if (marks.size() == 0) {
			EnemyWave clone =
				new EnemyWave(
					getName(),
					getOrigin(),
					getFireTime(),
					getPower(),
					getBearing(),
					getDirection(),
					binning,
					gunBearing,
					null,
					getProfile(),
					null);
			clone.resetOffset(0.0);
			double power = Rules.getBulletDamage(getPower());
			double density = MathUtil.triangularKernel(0.0);
			WaveSegment segment = new WaveSegment(clone, this, power, density);
			virtualSegments.add(segment);
			hitSegments.add(segment);
			// Without marks the shadow segments carry the full bullet damage
			if (history != null) {
				for (int i = history.size() - 1; i >= 0; i--) {
					EnemyWave mark = (EnemyWave)history.get(i);
					double theta = mark.getRightEscape();
					double bias = MathUtil.triangularKernel(theta * originRightEscape);
					WaveSegment shadow = new WaveSegment(mark, this, power, bias);
					shadowSegments.add(shadow);
				}
			}
			return;
		} else {
			List samples = Geometry.selectBestWaves(marks, binning, prior,
					maxSamples);
			epsilon = Double.NEGATIVE_INFINITY;
			for (Iterator i = samples.iterator(); i.hasNext(); ) {
				EnemyWave wave = (EnemyWave)i.next();
				double rightEscape = wave.getRightEscape();
				if (rightEscape > epsilon) {
					epsilon = rightEscape;
				}
			}
			int historySize = samples.size();
			double rightEscape =
				(epsilon > 0) ? (historySize / (epsilon * (historySize + 1))) : 1;
			double norm = 0;
			for (Iterator i = samples.iterator(); i.hasNext(); ) {
				EnemyWave selected = (EnemyWave)i.next();
				double theta = selected.getRightEscape();
				double bias = MathUtil.triangularKernel(theta * rightEscape);
				norm += bias;
			}
			for (Iterator i = samples.iterator(); i.hasNext(); ) {
				EnemyWave mark = (EnemyWave)i.next();
				double theta = mark.getRightEscape();
				double bias = MathUtil.triangularKernel(theta * rightEscape);
				double power = Rules.getBulletDamage(getPower());
				power = (power * bias) / norm;
				WaveSegment segment = new WaveSegment(mark, this, power, bias);
				hitSegments.add(segment);
				virtualSegments.add(segment);
			}
		}

		if (history != null) {
			for (int i = history.size() - 1; i >= 0; i--) {
				EnemyWave mark = (EnemyWave)history.get(i);
				double theta = mark.getRightEscape();
				double bias = MathUtil.triangularKernel(theta * originRightEscape);
				WaveSegment segment = new WaveSegment(mark, this, 0, bias);
				shadowSegments.add(segment);
			}
		}
	}

	@Override
	public void draw(Graphics2D graphics, RobotState robotState, WaveManager tracker)
	{
		super.draw(graphics, robotState, tracker);
		for (Iterator i = virtualSegments.iterator(); i.hasNext(); ) {
			WaveSegment segment = (WaveSegment)i.next();
			segment.draw(graphics, robotState, Color.ORANGE);
		}
		for (Iterator i = hitSegments.iterator(); i.hasNext(); ) {
			WaveSegment segment = (WaveSegment)i.next();
			segment.draw(graphics, robotState, Color.RED);
		}
	}
}
