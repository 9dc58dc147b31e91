/*
 * Lock contract implemented by Mutex and SynchroSwitching in this package.
 */
package jupiter.mass.log.updator.sync;

public interface SwitchingService {
    public void doLock() throws Exception;

    public void unLock() throws Exception;

    public boolean isLock();
}
