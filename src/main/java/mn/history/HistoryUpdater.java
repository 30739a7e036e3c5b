/*
 * Appends the held robot state to an enemy history each time this task executes.
 */
package mn.history;

import bot.core.RobotState;
import bot.core.Task;

public final class HistoryUpdater implements Task {

	private final RobotState status;
	private final EnemyHistory history;

	/**
	 * Both objects are kept as given, not copied.
	 */
	public HistoryUpdater(final RobotState s, final EnemyHistory h) {
		status = s;
		history = h;
	}

	@Override
	public final void execute() {
		history.addEntry(status);
	}

}
