/*
 * Throwables from setup go to execute_initiateError and end the run; any later throwable is logged
 * under the task's name, and release_Resource runs in every case.
 */
package pluto.schedule;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named unit of work that TaskManager runs on its own thread: execute_initiate(), then
 * execute(), or execute_initiateError() when the first fails; release_Resource() at the end.
 */
public abstract class Task implements Runnable {
	private static final Logger log = LoggerFactory.getLogger(Task.class);

	protected Properties TASK_PROPERTY = null;
	/**
	 * Stays 1 unless the short constructor sets another type.
	 */
	protected short TASK_TYPE = 1;
	private String name = getClass().getName();
	private String taskID = null;

	protected Task() {
	}

	protected Task(short type) {
		TASK_TYPE = type;
	}

	public void setTaskProperty(Properties prop) {
		TASK_PROPERTY = prop;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTaskID(String id) {
		taskID = id;
	}

	protected void execute_initiate() throws Exception {
	}

	protected void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	protected abstract void execute() throws Exception;

	protected void release_Resource() {
	}

	public void run() {
		try {
			try {
				execute_initiate();
			} catch (Throwable thw) {
				execute_initiateError(thw);
				// Returning here skips execute(), yet the outer finally still calls
				// release_Resource().
				return;
			}
			execute();
		} catch (Throwable thw) {
			// Errors from execute() are logged here and not rethrown, so they never escape the
			// thread.
			log.error(getName(), thw);
		} finally {
			release_Resource();
		}
	}
}
