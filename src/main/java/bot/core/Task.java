package bot.core;

/**
 * Task is a unit of work run by the controller.
 *
 */
public interface Task {
    /**
     * Runs the task.
     */
    void execute();
}
