/*
 * Lets unit tests build a RobotState with no running battle: a test sets the public fields, then
 * calls state to get a RobotState refreshed from the overridden getters.
 */
package bot.core;

import java.io.File;

import robocode.TeamRobot;

/**
 * A TeamRobot with no battle behind it: it answers the getters that
 * RobotState reads from its public fields.
 */
public class TestRobot extends TeamRobot {

	/**
	 * The defaults place the robot at the centre of the 800 by 600 field, with full energy and one
	 * other robot.
	 */
	public double x = 400, y = 300, heading, velocity, gunHeat, energy = 100;
	public long time;
	public int others = 1, round;

	/** @return a RobotState refreshed from the fields as they are now */
	public RobotState state() {
		final RobotState state = new RobotState(this);
		// The RobotState is refreshed before it is returned, so each call reflects any field
		// changes made since the last call.
		state.refreshState();
		return state;
	}

	/**
	 * This name equals the owner name that WaveTrackingTest gives its own Bullet.
	 */
	@Override public String getName() { return "mn.Combat*"; }
	@Override public double getHeadingRadians() { return heading; }
	@Override public double getGunHeadingRadians() { return 0; }
	@Override public double getRadarHeadingRadians() { return 0; }
	@Override public double getGunTurnRemainingRadians() { return 0; }
	@Override public double getRadarTurnRemainingRadians() { return 0; }
	@Override public double getBattleFieldWidth() { return 800; }
	@Override public double getBattleFieldHeight() { return 600; }
	@Override public double getX() { return x; }
	@Override public double getY() { return y; }
	@Override public double getGunHeat() { return gunHeat; }
	/**
	 * The cooling rate is fixed at 0.1 per tick, the Robocode default.
	 */
	@Override public double getGunCoolingRate() { return 0.1; }
	@Override public int getOthers() { return others; }
	@Override public int getRoundNum() { return round; }
	@Override public long getTime() { return time; }
	@Override public double getVelocity() { return velocity; }
	@Override public double getEnergy() { return energy; }
	@Override public String[] getTeammates() { return null; }
	@Override public File getDataDirectory() { return null; }
}
