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

    private final boolean highlight;

    private Bullet bullet;
    private final Vector12 info;

    public BulletWave(final String name, final Bullet b, final Location o, final RoundTime s, final double p, final double ae, final int sd, final Vector12 i, final MaxEscapeAngle r, final boolean h) {
        super(name, o, s, p, ae, sd, r);
        bullet = b;
        info = i;
        highlight = h;
    }

    public final Vector12 getInfo() {
        return info;
    }

    @Override
    public final boolean isReal() {
        return highlight;
    }

    public final Bullet getBullet() {
        return bullet;
    }

    public final void clearBullet() {
        bullet = null;
    }

    @Override
    public final void draw(final Graphics2D g, final RobotState status, final WaveManager time) {
        super.draw(g, status, time);
        if (bullet != null) {
            final long currentTime = status.getTime();
            final double distance = getDistanceTraveled(currentTime);
            final double bulletX = getOrigin().a() + distance * Math.sin(bullet.getHeadingRadians());
            final double bulletY = getOrigin().b() + distance * Math.cos(bullet.getHeadingRadians());

            final double oldDistance = getDistanceTraveled(currentTime - 1);
            final double oldX = getOrigin().a() + oldDistance * Math.sin(bullet.getHeadingRadians());
            final double oldY = getOrigin().b() + oldDistance * Math.cos(bullet.getHeadingRadians());

            // Draw the segment travelled by the bullet during the last tick.
            g.setColor(highlight ? safeColor : Color.GREEN);
            g.drawLine((int)Math.round(oldX), (int)Math.round(oldY), (int)Math.round(bulletX), (int)Math.round(bulletY));
        }
    }
}
