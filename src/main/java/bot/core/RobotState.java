package bot.core;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import robocode.Bullet;
import robocode.Rules;
import robocode.TeamRobot;

/**
 * Robot State.
 * Caches the robot's state, refreshed each turn, and forwards commands to it.
 *
 */

public final class RobotState {
    /**
     * The parent robot.
     */
    private final TeamRobot robot;

    /**
     * Name of the robot.
     */
    private String name;

    /**
     * Body heading in radians.
     */
    private double heading;

    /**
     * Gun heading in radians.
     */
    private double gunHeading;

    /**
     * Radar heading in radians.
     */
    private double radarHeading;

    /**
     * Remaining gun turn in radians.
     */
    private double gunTurnRemaining;

    /**
     * Battlefield width.
     */
    private double battlefieldWidth;

    /**
     * Battlefield height.
     */
    private double battlefieldHeight;

    /**
     * X position.
     */
    private double posX;

    /**
     * Y position.
     */
    private double posY;

    /**
     * Gun heat.
     */
    private double gunHeat;

    /**
     * Gun cooling rate.
     */
    private double gunCoolingRate;

    /**
     * Number of other robots.
     */
    private int othersCount;

    /**
     * Current round number.
     */
    private int roundNum;

    /**
     * Game time.
     */
    private long time;

    /**
     * Velocity.
     */
    private double velocity;

    /**
     * Energy.
     */
    private double energy;

    /**
     * Names of the teammates.
     */
    private String[] teammates;

    /**
     * Data directory.
     */
    private File dataDirectory;

    /**
     * Remaining radar turn in radians.
     */
    private double radarTurnRemaining;

    /**
     * Construct a new state.
     * Note that fields are not initialized until refresh method is called.
     * @param robot handle to the parent robot
     */
    public RobotState(final TeamRobot robot) {
        // This only stores the robot; no getter returns real data until refreshState has run.
        this.robot = robot;
    }


    /**
     * Access to the parent robot.
     * @return parent robot
     */
    public TeamRobot getRobot() {
        return robot;
    }

    /**
     * Return my name.
     * @return botname
     */
    public String getName() {
        return name;
    }

    /**
     * Allow gun control to be independent of body rotation.
     * @param doGun gun rotation
     */
    public void enableGunAdjust(final boolean doGun) {
        robot.setAdjustGunForRobotTurn(true);
    }

    /**
     * Lets the radar turn independently of the gun.
     * @param doRadar radar and gun rotation
     */
    public void enableRadarAdjustForGunTurn(final boolean doRadar) {
        robot.setAdjustRadarForGunTurn(true);
    }

    /**
     * Test if robot is on my team.
     * @param name name of robot
     * @return yes if robot is teammate
     */
    public boolean isTeammate(final String name) {
        // Asks the robot live rather than using the cached teammates array.
        return robot.isTeammate(name);
    }

    /**
     * Get a list of all teammates.
     * @return list of teammates
     */
    public String[] getTeammates() {
        // The value is from the last refresh and is null when the robot has no team, which the
        // controller checks for.
        return teammates;
    }

    /**
     * Send a message to all teammates.
     * @param msg message
     */
    public void broadcast(final Serializable msg) {
        // IOException is wrapped unchecked so callers need not declare it; a failed send
        // propagates out of the running task and the loop.
        try {
            robot.broadcastMessage(msg);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Move robot by number of pixels.
     * @param distance How many pixels to travel.
     */
    public void setAhead(final double distance) {
        // set* calls only queue commands, which take effect at the next executeTurn.
        robot.setAhead(distance);
    }

    /**
     * Fire a bullet.
     * @param power bullet power
     * @return the fired bullet, or null
     */
    public Bullet fireBullet(final double power) {
        // Callers must handle null, which is returned when no bullet was fired.
        return robot.setFireBullet(power);
    }

    /**
     * Execute the current turn and refresh the cached state.
     */
    public void executeTurn() {
        // execute blocks until the next turn; refreshing afterwards makes every getter reflect
        // that new turn.
        robot.execute();
        // Now refresh...
        refreshState();
    }

    /** Refresh the state from the robot. */
    final void refreshState() {
        // This is package-private, so only bot.core can force a refresh. Getters return these
        // copies, so a set* call does not show in them until the next refresh.
        name = robot.getName();
        heading = robot.getHeadingRadians();
        gunHeading = robot.getGunHeadingRadians();
        radarHeading = robot.getRadarHeadingRadians();
        gunTurnRemaining = robot.getGunTurnRemainingRadians();
        battlefieldWidth = robot.getBattleFieldWidth();
        battlefieldHeight = robot.getBattleFieldHeight();
        posX = robot.getX();
        posY = robot.getY();
        gunHeat = robot.getGunHeat();
        gunCoolingRate = robot.getGunCoolingRate();
        othersCount = robot.getOthers();
        roundNum = robot.getRoundNum();
        time = robot.getTime();
        velocity = robot.getVelocity();
        energy = robot.getEnergy();
        teammates = robot.getTeammates();
        dataDirectory = robot.getDataDirectory();
        radarTurnRemaining = robot.getRadarTurnRemainingRadians();
    }

    /**
     * Sets the maximum velocity; always the rules' maximum.
     * @param maxVelocity requested velocity
     */
    public void setMaxVelocity(final double maxVelocity) {
        robot.setMaxVelocity(Rules.MAX_VELOCITY);
    }

    /** @return robot current heading */
    public double getHeading() {
        return heading;
    }

    /**
     * Turn the robot right.
     * @param radians Radians to turn right
     */
    public void turnRight(final double radians) {
        robot.setTurnRightRadians(radians);
    }

    /** @return gun heading in radians */
    public double getGunHeading() {
        return gunHeading;
    }

    /** @return radar heading in radians */
    public double getRadarHeading() {
        return radarHeading;
    }

    /**
     * Turn the gun right.
     * @param radians Radians to turn right
     */
    public void turnGunRight(final double radians) {
        robot.setTurnGunRightRadians(radians);
    }

    /**
     * Turn the radar right.
     * @param radians Radians to turn right
     */
    public void turnRadarRight(final double radians) {
        // Positive infinity keeps the radar turning, as used for the endless radar spin.
        robot.setTurnRadarRightRadians(radians);
    }

    /** @return radians remaining in current gun turn */
    public double getGunTurnRemaining() {
        return gunTurnRemaining;
    }

    /** @return radians remaining in current radar turn */
    public double getRadarTurnRemaining() {
        return radarTurnRemaining;
    }

    /** @return battlefield width in pixels */
    public double getBattlefieldWidth() {
        return battlefieldWidth;
    }

    /** @return battlefield height in pixels */
    public double getBattlefieldHeight() {
        return battlefieldHeight;
    }

    /** @return x */
    public double getX() {
        return posX;
    }

    /** @return y */
    public double getY() {
        return posY;
    }

    /** @return gunHeat */
    public double getGunHeat() {
        return gunHeat;
    }

    /** @return gunCoolingRate */
    public double getGunCoolingRate() {
        return gunCoolingRate;
    }

    /** @return number of remaining robots */
    public int getOthersCount() {
        return othersCount;
    }

    /** @return current round number */
    public int getRoundNum() {
        return roundNum;
    }

    /** @return game time in turns */
    public long getTime() {
        return time;
    }

    /** @return velocity in pixels/turn */
    public double getVelocity() {
        return velocity;
    }

    /** Set the colors of the bot. */
    public void setColors(final Color bodyColor, final Color gunColor,
            final Color radarColor,
            final Color bulletColor, final Color scanColor) {
        robot.setColors(bodyColor, gunColor, radarColor, bulletColor, scanColor);
    }

    /** @return energy remaining */
    public double getEnergy() {
        return energy;
    }

    /** @return data directory */
    public File getDataDirectory() {
        return dataDirectory;
    }
}
