/*
 * Marks a point in battle time and orders points first by round, then by tick within the round.
 * Both fields are final, and equals and hashCode use both, so a value can serve as a key in hashed
 * collections and be serialized.
 */
package app.bullet.wave;

import java.io.Serializable;

/**
 * A point in battle time: the round number plus the tick within that round.
 */
public final class RoundTime implements Serializable, Comparable {

    private final int round;
    private final long time;

    public RoundTime(final int round, final long time) {
        this.round = round;
        this.time = time;
    }

    public final int getRound() {
        return round;
    }

    public final long getTime() {
        return time;
    }

    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + round;
        // Folds the 64-bit tick into an int by XORing its high and low halves, then mixes it with
        // the round using the usual multiply-by-31 scheme.
        result = prime * result + (int) (time ^ (time >>> 32));
        return result;
    }

    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final RoundTime other = (RoundTime) obj;
        if (round != other.round) return false;
        if (time != other.time) return false;
        return true;
    }

    public final int compareTo(final Object o) {
        final RoundTime a = this;
        final RoundTime b = (RoundTime) o;
        // The round difference alone decides when rounds differ, so round 2 against round 5
        // returns -3, not just -1. Ticks are then compared explicitly, since a long difference
        // could not be returned as an int.
        final int diff = a.round - b.round;
        if (diff != 0) return diff;
        if (a.time < b.time) return -1;
        else if (a.time > b.time) return 1;
        return 0;
    }

}
