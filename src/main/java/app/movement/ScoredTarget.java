/*
 * Orders candidate target locations by whether they have a wall and then by score.
 */
package app.movement;

import app.bullet.wave.Location;

final class ScoredTarget implements Comparable {

    private final double score;

    private final Wall wall;

    private Location target;

    ScoredTarget(double score, Wall wall, Location target) {
        this.score = score;
        this.wall = wall;
        this.target = target;
    }

    /**
     * Example: two wall targets scored 3 and 5 give Double.compare(5,3)=1, so the 3 sorts after
     * the 5; when both are Wall.NONE, score decides.
     */
    public int compareRank(ScoredTarget r) {

        // Targets without a wall sort after those with one

        if (wall == Wall.NONE && r.wall != Wall.NONE) return 1;

        if (wall != Wall.NONE && r.wall == Wall.NONE) return -1;

        // Otherwise sort descending by score

        return Double.compare(r.score, score);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the rank ties, meaning same wall grouping and same score; the target location
        // is ignored.
        return ((o instanceof ScoredTarget)
                && (compareRank((ScoredTarget)o) == 0));
    }

    public Location getTarget() {
        return target;
    }

    public double getScore() {
        return score;
    }

    public int compareTo(Object o) {
        // Casts, so another type throws ClassCastException.
        return compareRank((ScoredTarget)o);
    }
}
