package pluto.schedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each task on a thread of its own and keeps the running ones, so that the start can wait
 * for all of them, those that tasks launch included.
 */
public class TaskManager {
	private static final List<Thread> RUNNING = new ArrayList<Thread>();

	public static void executeTask(Task task) {
		Thread thread = new Thread(task, task.getName());
		synchronized (RUNNING) {
			RUNNING.add(thread);
			thread.start();
		}
	}

	public static void waitAll() throws InterruptedException {
		while (true) {
			Thread next;
			synchronized (RUNNING) {
				RUNNING.removeIf(t -> !t.isAlive());
				if (RUNNING.isEmpty()) {
					return;
				}
				next = RUNNING.get(0);
			}
			next.join();
		}
	}
}
