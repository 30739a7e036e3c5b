/*
 * Holds one immutable battlefield point: both coordinates are final, set once by the constructor
 * and only read afterwards.
 */
package app.bullet.wave;

import java.io.Serializable;

/**
 * A point on the battlefield.
 */
public final class Location implements Serializable {

    private final double x;
    private final double y;

    public Location(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

}
