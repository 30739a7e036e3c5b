/*
 * Handles a missed bullet as a task: the constructor keeps the event's bullet and time, and
 * execute asks the gun for the closest matching firing and adds it to the recorder's detected
 * firings for the next team broadcast.
 */
package mn.team;

import robocode.Bullet;
import robocode.BulletMissedEvent;

import bot.core.Task;
import mn.targeting.GunController;

public final class BulletMissedAction implements Task {

	private final Bullet bullet;

	private final long time;

	private final GunController gun;

	private final RoundRecorder recorder;

	public BulletMissedAction(
		BulletMissedEvent event,
		GunController gun,
		RoundRecorder recorder)
	{
		this.bullet = event.getBullet();
		this.time = event.getTime();
		this.gun = gun;
		this.recorder = recorder;
	}

	public void execute() {
		FiringRecord record = this.gun.findClosestFiring(this.bullet, this.time);
		recorder.addFiring(record);
	}

}
