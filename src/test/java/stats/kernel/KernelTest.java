/*
 * Checks the kernel maths with worked numbers: the Gaussian and triangular kernels, which side
 * MaxEscapeAngle picks by sign, and the running mean and deviation that accumulateStep keeps for
 * both vector sizes.
 */
package stats.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.geom.Point2D;

import org.junit.Test;

public class KernelTest {

	private static final double EPSILON = 1e-9;

	@Test
	public void gaussianKernelPeaksAtZeroAndIsFlatPastItsCutoff() {
		// The 0.03 tolerance allows a coarse Gaussian near its peak of 1/sqrt(2π) and at
		// exp(-0.5)/sqrt(2π).
		assertEquals(1 / Math.sqrt(2 * Math.PI), MathUtil.gaussianKernel(0), 0.03);
		assertEquals(Math.exp(-0.5) / Math.sqrt(2 * Math.PI), MathUtil.gaussianKernel(1), 0.03);
		final double cutoff = Math.sqrt(1400.0);
		// Past sqrt(1400) the value stops changing on both signs: cutoff + 1 and -1e9 both give
		// the value at the cutoff.
		assertEquals(MathUtil.gaussianKernel(cutoff), MathUtil.gaussianKernel(cutoff + 1), 0);
		assertEquals(MathUtil.gaussianKernel(cutoff), MathUtil.gaussianKernel(-1e9), 0);
	}

	@Test
	public void triangularKernelIsZeroAtAndPastOneAndForNaN() {
		assertEquals(1, MathUtil.triangularKernel(0), EPSILON);
		// Inside (-1, 1) the kernel is 1 - |x|, so -0.25 gives 0.75.
		assertEquals(0.75, MathUtil.triangularKernel(-0.25), EPSILON);
		assertEquals(0, MathUtil.triangularKernel(1), EPSILON);
		assertEquals(0, MathUtil.triangularKernel(1.5), EPSILON);
		assertEquals(0, MathUtil.triangularKernel(Double.NaN), EPSILON);
	}

	@Test
	public void maxEscapeAngleTakesTheClockwiseSideFromZeroUp() {
		final Point2D.Double cw = new Point2D.Double(1, 0);
		final Point2D.Double ccw = new Point2D.Double(-1, 0);
		final MaxEscapeAngle angle = new MaxEscapeAngle(0.5, 0.25, cw, ccw);
		// Zero counts as clockwise and gives 0.5 and the cw point; any negative value gives the
		// counter-clockwise 0.25 and its point.
		assertEquals(0.5, angle.angleFor(0), 0);
		assertEquals(0.25, angle.angleFor(-0.1), 0);
		assertSame(cw, angle.destinationFor(0));
		assertSame(ccw, angle.destinationFor(-1));
	}

	@Test
	public void accumulateStepKeepsTheMeanAndTheReciprocalSampleDeviation() {
		// Samples 1, 2, 4 in the first component: mean 7/3, sample variance 7/3.
		final Vector11 mean11 = new Vector11(), m211 = new Vector11(), out11 = new Vector11();
		final Vector11 mask11 = new Vector11(2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
		final Vector12 mean12 = new Vector12(), m212 = new Vector12(), out12 = new Vector12();
		final Vector12 mask12 = new Vector12(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2);
		final double[] samples = {1, 2, 4};
		for (int i = 0; i < samples.length; i++) {
			final double s = samples[i];
			// i + 1 is the sample count including this sample; the constant 5 in another component
			// has no spread.
			Vector11.accumulateStep(new Vector11(s, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0), i + 1, mean11, m211, out11, mask11);
			Vector12.accumulateStep(new Vector12(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, s), i + 1, mean12, m212, out12, mask12);
		}
		final Vector11 first11 = new Vector11(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		final Vector12 last12 = new Vector12(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		// The mean is 7/3, so with weight 1 on that component the squared distance to zero is
		// 49/9.
		assertEquals(49.0 / 9, mean11.weightedSquaredDistance(new Vector11(), first11), EPSILON);
		assertEquals(49.0 / 9, mean12.weightedSquaredDistance(new Vector12(), last12), EPSILON);
		// (mask / deviation)^2, and nothing from the constant component.
		final double expected = 4 * 3.0 / 7;
		assertEquals(expected, out11.weightedSquaredDistance(new Vector11(), new Vector11(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1)), EPSILON);
		assertEquals(expected, out12.weightedSquaredDistance(new Vector12(), new Vector12(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1)), EPSILON);
	}
}
