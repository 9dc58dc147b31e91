/*
 * Monitor lock on a boolean: doLock waits until STATE is false and then sets it, while unLock
 * clears it and wakes every waiting thread.
 */
package jupiter.mass.log.updator.sync;

public abstract class Mutex implements SwitchingService {
    protected boolean STATE =  false;
    
    public synchronized void doLock() throws Exception {
        while(STATE) {
            wait();
        }
        STATE = true;
    }
    
    public synchronized void unLock() throws Exception {
        STATE = false;
        notifyAll();
    }
    
    public synchronized boolean isLock() {
        return this.STATE;
    }
}
