/*
 * Stores an 11-component point and offers two per-component computations over such points: a
 * weighted squared distance, and one step of Welford's running mean and variance update.
 * accumulateStep mutates the caller-owned runningMean and runningM2 across calls and writes a
 * mask-scaled reciprocal sample standard deviation per component into denseOutput. That output can
 * be passed as the weights argument of weightedSquaredDistance, so each difference is measured
 * against its component's spread. Callers pass the count including the current sample.
 */
package stats.kernel;

import java.io.Serializable;

/**
 * Mutable 11-dimensional point used for weighted distances and running statistics.
 */
public final class Vector11 implements Serializable {
    /**
     * The components are separate private fields rather than an array, so only this class's
     * methods touch them, including on other instances passed in.
     */
    private double v0, v1, v2, v3, v4, v5, v6, v7, v8, v9, v10;

    public Vector11() {
        v0 = v1 = v2 = v3 = v4 = v5 = v6 = v7 = v8 = v9 = v10 = 0.0;
    }

    public Vector11(double a0, double a1, double a2, double a3, double a4, double a5, double a6, double a7, double a8, double a9, double a10) {
        this.v0 = a0;
        this.v1 = a1;
        this.v2 = a2;
        this.v3 = a3;
        this.v4 = a4;
        this.v5 = a5;
        this.v6 = a6;
        this.v7 = a7;
        this.v8 = a8;
        this.v9 = a9;
        this.v10 = a10;
    }

    /**
     * Sum over all components of ((this - left) * right)^2, with right acting as per-component weights.
     */
    public final double weightedSquaredDistance(final Vector11 left, final Vector11 right) {
        // Each difference is multiplied by its weight before squaring, so a zero weight drops that
        // component. For example, this.v0 = 5, left.v0 = 3 and right.v0 = 0.5 add (2 * 0.5)^2 = 1.
        double distance = 0.0;
        final double scaledDifference0 = (this.v0 - left.v0) * right.v0;
        distance += scaledDifference0 * scaledDifference0;
        final double scaledDifference1 = (this.v1 - left.v1) * right.v1;
        distance += scaledDifference1 * scaledDifference1;
        final double scaledDifference2 = (this.v2 - left.v2) * right.v2;
        distance += scaledDifference2 * scaledDifference2;
        final double scaledDifference3 = (this.v3 - left.v3) * right.v3;
        distance += scaledDifference3 * scaledDifference3;
        final double scaledDifference4 = (this.v4 - left.v4) * right.v4;
        distance += scaledDifference4 * scaledDifference4;
        final double scaledDifference5 = (this.v5 - left.v5) * right.v5;
        distance += scaledDifference5 * scaledDifference5;
        final double scaledDifference6 = (this.v6 - left.v6) * right.v6;
        distance += scaledDifference6 * scaledDifference6;
        final double scaledDifference7 = (this.v7 - left.v7) * right.v7;
        distance += scaledDifference7 * scaledDifference7;
        final double scaledDifference8 = (this.v8 - left.v8) * right.v8;
        distance += scaledDifference8 * scaledDifference8;
        final double scaledDifference9 = (this.v9 - left.v9) * right.v9;
        distance += scaledDifference9 * scaledDifference9;
        final double scaledDifference10 = (this.v10 - left.v10) * right.v10;
        distance += scaledDifference10 * scaledDifference10;
        // No square root is taken; the ordering of distances is the same as for the rooted value.
        return distance;
    }

    /**
     * Adds one sample to a running Welford mean/M2 pair and writes, per component,
     * the mask-weighted reciprocal sample standard deviation into denseOutput.
     */
    public static void accumulateStep(final Vector11 incomingVector, final int incomingCount,
                                      final Vector11 runningMean, final Vector11 runningM2,
                                      final Vector11 denseOutput, final Vector11 mask) {
        // Old means are copied first because runningMean is overwritten in place below and the M2
        // step needs both the mean before and after this sample.
        final double meanBefore0 = runningMean.v0;
        final double meanBefore1 = runningMean.v1;
        final double meanBefore2 = runningMean.v2;
        final double meanBefore3 = runningMean.v3;
        final double meanBefore4 = runningMean.v4;
        final double meanBefore5 = runningMean.v5;
        final double meanBefore6 = runningMean.v6;
        final double meanBefore7 = runningMean.v7;
        final double meanBefore8 = runningMean.v8;
        final double meanBefore9 = runningMean.v9;
        final double meanBefore10 = runningMean.v10;
        // Welford mean update: mean += (x - mean) / n, with n counting this sample, so n must be
        // at least 1. With a first sample 2 at n = 1 the mean becomes exactly 2, whatever
        // runningMean held.
        runningMean.v0 += (incomingVector.v0 - meanBefore0) / incomingCount;
        runningMean.v1 += (incomingVector.v1 - meanBefore1) / incomingCount;
        runningMean.v2 += (incomingVector.v2 - meanBefore2) / incomingCount;
        runningMean.v3 += (incomingVector.v3 - meanBefore3) / incomingCount;
        runningMean.v4 += (incomingVector.v4 - meanBefore4) / incomingCount;
        runningMean.v5 += (incomingVector.v5 - meanBefore5) / incomingCount;
        runningMean.v6 += (incomingVector.v6 - meanBefore6) / incomingCount;
        runningMean.v7 += (incomingVector.v7 - meanBefore7) / incomingCount;
        runningMean.v8 += (incomingVector.v8 - meanBefore8) / incomingCount;
        runningMean.v9 += (incomingVector.v9 - meanBefore9) / incomingCount;
        runningMean.v10 += (incomingVector.v10 - meanBefore10) / incomingCount;
        // Must run after the mean update, since each term is (x - oldMean) * (x - newMean). A
        // first sample 2 adds (2 - 0) * (2 - 2) = 0; a second sample 4 at n = 2 moves the mean to
        // 3 and adds (4 - 2) * (4 - 3) = 2, the squared-deviation sum of {2, 4}.
        runningM2.v0 += deviationProduct(incomingVector.v0, meanBefore0, runningMean.v0);
        runningM2.v1 += deviationProduct(incomingVector.v1, meanBefore1, runningMean.v1);
        runningM2.v2 += deviationProduct(incomingVector.v2, meanBefore2, runningMean.v2);
        runningM2.v3 += deviationProduct(incomingVector.v3, meanBefore3, runningMean.v3);
        runningM2.v4 += deviationProduct(incomingVector.v4, meanBefore4, runningMean.v4);
        runningM2.v5 += deviationProduct(incomingVector.v5, meanBefore5, runningMean.v5);
        runningM2.v6 += deviationProduct(incomingVector.v6, meanBefore6, runningMean.v6);
        runningM2.v7 += deviationProduct(incomingVector.v7, meanBefore7, runningMean.v7);
        runningM2.v8 += deviationProduct(incomingVector.v8, meanBefore8, runningMean.v8);
        runningM2.v9 += deviationProduct(incomingVector.v9, meanBefore9, runningMean.v9);
        runningM2.v10 += deviationProduct(incomingVector.v10, meanBefore10, runningMean.v10);
        // Each output is 1 / sqrt(M2 / (n - 1)) times its mask entry, so a mask of 0 removes a
        // component. In the example, n = 2 and M2 = 2 give variance 2 and about 0.707.
        denseOutput.v0 = inverseScale(incomingCount, runningM2.v0) * mask.v0;
        denseOutput.v1 = inverseScale(incomingCount, runningM2.v1) * mask.v1;
        denseOutput.v2 = inverseScale(incomingCount, runningM2.v2) * mask.v2;
        denseOutput.v3 = inverseScale(incomingCount, runningM2.v3) * mask.v3;
        denseOutput.v4 = inverseScale(incomingCount, runningM2.v4) * mask.v4;
        denseOutput.v5 = inverseScale(incomingCount, runningM2.v5) * mask.v5;
        denseOutput.v6 = inverseScale(incomingCount, runningM2.v6) * mask.v6;
        denseOutput.v7 = inverseScale(incomingCount, runningM2.v7) * mask.v7;
        denseOutput.v8 = inverseScale(incomingCount, runningM2.v8) * mask.v8;
        denseOutput.v9 = inverseScale(incomingCount, runningM2.v9) * mask.v9;
        denseOutput.v10 = inverseScale(incomingCount, runningM2.v10) * mask.v10;
    }

    /**
     * Welford's increment to the sum of squared deviations; it is 0 when n is 1 because the new
     * mean equals the sample.
     */
    private static double deviationProduct(final double current, final double meanBefore,
                                       final double meanAfter) {
        return (current - meanBefore) * (current - meanAfter);
    }

    private static double inverseScale(final int sampleCount, final double varianceAccumulator) {
        // Fewer than two samples, a zero spread or a NaN accumulator all fail this test and yield
        // 0 instead of a division by zero or an infinite reciprocal.
        if (!(varianceAccumulator > 0.0D && sampleCount > 1)) return 0.0D;
        final double sampleVariance = varianceAccumulator / (sampleCount - 1);
        return 1.0D / Math.sqrt(sampleVariance);
    }
}
