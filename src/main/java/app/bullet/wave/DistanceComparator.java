/*
 * Orders enemy trackers by the bearing from a fixed origin to each tracker's last position in one
 * round, not by how far away they are. The constructor fixes the round and origin, and compare
 * reads each tracker's position for that round on every call.
 */
package app.bullet.wave;

import java.util.Comparator;

import bot.core.Geometry;

public final class DistanceComparator implements Comparator {

    private final int round;
    private final Location origin;

    /**
     * Package-private, so only this package builds it. The round chooses which last position each
     * tracker reports, and the origin is where bearings are measured from.
     */
    DistanceComparator(final int round, final Location localBattlefieldOrigin) {
        this.round = round;
        origin = localBattlefieldOrigin;
    }

    /**
     * Both arguments must be EnemyTracker or the casts throw ClassCastException. Trackers at the
     * same bearing but different ranges compare as equal.
     */
    public final int compare(final Object a, final Object b) {
        final EnemyTracker infoA = (EnemyTracker) a;
        final EnemyTracker infoB = (EnemyTracker) b;
        final Location infoAPos = infoA.getLastPosition(round);
        final Location infoBPos = infoB.getLastPosition(round);
        final double relAngleA = Geometry.normalizeAbsoluteAngle(Geometry
                .absoluteBearing(origin.getX(), origin.getY(), infoAPos.getX(),
                        infoAPos.getY()));
        final double relAngleB = Geometry.normalizeAbsoluteAngle(Geometry
                .absoluteBearing(origin.getX(), origin.getY(), infoBPos.getX(),
                        infoBPos.getY()));
        if (relAngleA < relAngleB) {
            return -1;
        } else if (relAngleA > relAngleB) {
            return 1;
        } else {
            return 0;
        }
    }

}
