/*
 * An enemy bullet wave that, on request, rebuilds three lists of WaveSegment objects giving places
 * the bullet may be and the damage each carries. computeSegments uses a selection of the given hit
 * waves, or a single copy of this wave at zero offset when there are none, plus a stored list of
 * neighbor waves, scaling each one's match distance before passing it to a kernel. The hit and
 * virtual lists receive the same segment objects, while shadow segments come from the neighbors.
 * draw paints these lists over the base wave, so computeSegments must run first for any segment to
 * show.
 */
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

	/**
	 * Cap passed to Geometry.selectBestWaves; static, so one value serves every wave.
	 */
	public static int maxSamples;

	/**
	 * Transient, so left out when the wave is serialized; may be null, in which case no shadow
	 * segments are built.
	 */
	private transient ArrayList neighbors;

	private final double distance;

	private transient Collection hitSegments;

	private transient Collection virtualSegments;

	private transient Collection shadowSegments;

	private final Vector11 binning;

	private final String targetName;

	public EnemyWave(
		String name,
		Location origin,
		RoundTime fireTime,
		double bulletPower,
		double bearing,
		int direction,
		Vector11 binning,
		double distance,
		ArrayList neighbors,
		MaxEscapeAngle profile,
		String targetName)
	{
		super(
			name,
			origin,
			fireTime,
			bulletPower,
			bearing,
			direction,
			profile);

		this.distance = distance;
		this.hitSegments = new ArrayList();
		this.virtualSegments = new ArrayList();
		this.shadowSegments = new ArrayList();
		this.neighbors = neighbors;
		this.binning = binning;
		this.targetName = targetName;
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

	public String getTargetName() {
		return targetName;
	}

	public void computeSegments(ArrayList hitWaves, Vector11 hitWeights, Vector11 visitWeights) {
		hitSegments.clear();
		virtualSegments.clear();
		shadowSegments.clear();

		// Starts at negative infinity so that with no neighbors the scale check below falls back
		// to 1.
		double maxDistance = Double.NEGATIVE_INFINITY;

		if (neighbors != null) {
			Geometry.scoreWaves(neighbors, binning, visitWeights);
			for (Iterator i = neighbors.iterator(); i.hasNext(); ) {
				EnemyWave wave = (EnemyWave)i.next();
				double matchDistance = wave.getMatchDistance();
				if (matchDistance > maxDistance) {
					maxDistance = matchDistance;
				}
			}
		}

		int neighborCount = (neighbors != null) ? neighbors.size() : 0;
		// Scales match distances so the farthest neighbor lands at n/(n+1): with 3 neighbors and a
		// largest distance of 2, scale is 3/(2*4)=0.375 and that neighbor maps to 0.75. A
		// non-positive largest distance gives scale 1.
		double neighborScale =
			(maxDistance > 0)
				? (neighborCount / (maxDistance * (neighborCount + 1))) : 1;

		// No hit waves: a copy of this wave with no neighbors or target name, offset reset to 0,
		// becomes the only hit and virtual segment and carries the full damage.
		if (hitWaves.size() == 0) {
			EnemyWave clone =
				new EnemyWave(
					getName(),
					getOrigin(),
					getFireTime(),
					getPower(),
					getBearing(),
					getDirection(),
					binning,
					distance,
					null,
					getProfile(),
					null);
			clone.resetOffset(0.0);
			// Robocode damage rule: power 2 gives 4*2+2*(2-1)=10.
			double damage = Rules.getBulletDamage(getPower());
			double density = MathUtil.triangularKernel(0.0);
			WaveSegment segment = new WaveSegment(clone, this, damage, density);
			virtualSegments.add(segment);
			hitSegments.add(segment);
			// Without hit waves the shadow segments carry the full bullet damage
			if (neighbors != null) {
				for (int i = neighbors.size() - 1; i >= 0; i--) {
					EnemyWave mark = (EnemyWave)neighbors.get(i);
					double theta = mark.getMatchDistance();
					double bias = MathUtil.triangularKernel(theta * neighborScale);
					WaveSegment shadow = new WaveSegment(mark, this, damage, bias);
					shadowSegments.add(shadow);
				}
			}
			// Returning here skips the zero-damage shadow loop at the end, which would otherwise
			// add every neighbor a second time.
			return;
		} else {
			List samples = Geometry.selectBestWaves(hitWaves, binning, hitWeights,
					maxSamples);
			// Reset so the scale reflects only the selected samples, not the neighbors.
			maxDistance = Double.NEGATIVE_INFINITY;
			for (Iterator i = samples.iterator(); i.hasNext(); ) {
				EnemyWave wave = (EnemyWave)i.next();
				double matchDistance = wave.getMatchDistance();
				if (matchDistance > maxDistance) {
					maxDistance = matchDistance;
				}
			}
			int sampleCount = samples.size();
			double sampleScale =
				(maxDistance > 0) ? (sampleCount / (maxDistance * (sampleCount + 1))) : 1;
			// Sum of kernel weights, used to split the bullet damage so the segment damages add up
			// to the full amount.
			double norm = 0;
			for (Iterator i = samples.iterator(); i.hasNext(); ) {
				EnemyWave selected = (EnemyWave)i.next();
				double theta = selected.getMatchDistance();
				double bias = MathUtil.triangularKernel(theta * sampleScale);
				norm += bias;
			}
			for (Iterator i = samples.iterator(); i.hasNext(); ) {
				EnemyWave mark = (EnemyWave)i.next();
				double theta = mark.getMatchDistance();
				double bias = MathUtil.triangularKernel(theta * sampleScale);
				double damage = Rules.getBulletDamage(getPower());
				// Example: power 3 gives damage 16; with biases 0.6 and 0.2, norm is 0.8 and the
				// shares are 12 and 4.
				damage = (damage * bias) / norm;
				WaveSegment segment = new WaveSegment(mark, this, damage, bias);
				hitSegments.add(segment);
				virtualSegments.add(segment);
			}
		}

		if (neighbors != null) {
			// Neighbors become shadow segments with zero damage here, since the hit samples
			// already carry it; built from the last neighbor down.
			for (int i = neighbors.size() - 1; i >= 0; i--) {
				EnemyWave mark = (EnemyWave)neighbors.get(i);
				double theta = mark.getMatchDistance();
				double bias = MathUtil.triangularKernel(theta * neighborScale);
				WaveSegment segment = new WaveSegment(mark, this, 0, bias);
				shadowSegments.add(segment);
			}
		}
	}

	@Override
	public void draw(Graphics2D graphics, RobotState robotState, WaveManager waveManager)
	{
		super.draw(graphics, robotState, waveManager);
		// Every hit segment is also in the virtual list, so it is drawn orange first and then over
		// in red.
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
