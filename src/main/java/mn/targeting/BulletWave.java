/*
 * Extends a guess-factor wave with three things: the bullet fired along with it, the situation
 * vector describing the shot, and a flag that tells real shots from virtual ones. GunController
 * creates one for each active tracker on a tick it aims, passing the Bullet for a real shot and
 * null for a virtual one.
 */
package mn.targeting;

import java.awt.Color;
import java.awt.Graphics2D;

import bot.core.RobotState;
import stats.kernel.MaxEscapeAngle;
import stats.kernel.Vector12;
import app.bullet.wave.GuessFactorWave;
import app.bullet.wave.Location;
import app.bullet.wave.RoundTime;
import app.bullet.wave.WaveManager;

import robocode.Bullet;

public final class BulletWave extends GuessFactorWave {

    private final boolean virtual;

    private Bullet bullet;
    private final Vector12 info;

    public BulletWave(final String name, final Bullet bullet, final Location origin, final RoundTime fireTime, final double power, final double bearing, final int direction, final Vector12 info, final MaxEscapeAngle range, final boolean virtual) {
        super(name, origin, fireTime, power, bearing, direction, range);
        this.bullet = bullet;
        this.info = info;
        this.virtual = virtual;
    }

    public final Vector12 getInfo() {
        return info;
    }

    @Override
    public final boolean isVirtual() {
        return virtual;
    }

    public final Bullet getBullet() {
        return bullet;
    }

    /**
     * After this call, draw shows only the base wave and getBullet returns null.
     */
    public final void clearBullet() {
        bullet = null;
    }

    @Override
    public final void draw(final Graphics2D g, final RobotState self, final WaveManager waveManager) {
        super.draw(g, self, waveManager);
        if (bullet != null) {
            final long currentTime = self.getTime();
            // The bullet position is rebuilt from the wave origin, the bullet heading and the
            // wave's distance, so the line follows the wave. Sin gives x and cos gives y because
            // Robocode measures headings clockwise from north.
            final double distance = getDistanceTraveled(currentTime);
            final double bulletX = getOrigin().getX() + distance * Math.sin(bullet.getHeadingRadians());
            final double bulletY = getOrigin().getY() + distance * Math.cos(bullet.getHeadingRadians());

            // Distance one tick earlier, so the drawn segment spans exactly the distance the wave
            // covered in the last tick.
            final double oldDistance = getDistanceTraveled(currentTime - 1);
            final double oldX = getOrigin().getX() + oldDistance * Math.sin(bullet.getHeadingRadians());
            final double oldY = getOrigin().getY() + oldDistance * Math.cos(bullet.getHeadingRadians());

            // Draw the segment travelled by the bullet during the last tick.
            g.setColor(virtual ? safeColor : Color.GREEN);
            g.drawLine((int)Math.round(oldX), (int)Math.round(oldY), (int)Math.round(bulletX), (int)Math.round(bulletY));
        }
    }
}
