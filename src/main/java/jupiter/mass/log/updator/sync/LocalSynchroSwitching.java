/*
 * Mutex lock whose isRunningState answers true unconditionally.
 */
package jupiter.mass.log.updator.sync;

public class LocalSynchroSwitching extends Mutex {
	public boolean isRunningState() { return true; }

}
