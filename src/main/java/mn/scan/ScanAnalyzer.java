/*
 * Prints one line per scan event, giving its time, name, energy and distance, through the output
 * stream of the robot passed to the constructor.
 */
package mn.scan;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;

/**
 * Writes each scan to the robot's output stream.
 */
public final class ScanAnalyzer {

	private final AdvancedRobot robot;

	public ScanAnalyzer(final AdvancedRobot robot) {
		this.robot = robot;
	}

	/**
	 * Each call prints exactly one line.
	 */
	public final void analyze(final ScannedRobotEvent e) {
		robot.out.println("scan time=" + e.getTime() + " name=" + e.getName()
			+ " energy=" + e.getEnergy() + " distance=" + e.getDistance());
	}

}
