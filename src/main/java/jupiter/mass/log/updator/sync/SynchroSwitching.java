package jupiter.mass.log.updator.sync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SynchroSwitching implements SwitchingService {
    private static final Logger log = LoggerFactory.getLogger(SynchroSwitching.class);
    
    private volatile boolean STATE = false;
    
    /**
     * Sleeping keeps the monitor, so while isRunningState is false, unLock and other callers stay
     * blocked. Any exception, an interrupt too, is logged and rethrown, so the caller never goes on
     * without the lock.
     */
    public void doLock() throws Exception {
        synchronized(this) {
            try {
                while(STATE) {
                    wait();
                }
                
                while(!isRunningState()) {
                    Thread.sleep(5000);
                }
                takingState();
                
                STATE = true;
            }catch (Exception e) {
                log.error("doLock", e);
                throw e;
            }
        }
    }

    /**
     * freeState runs before waiting threads are woken.
     */
    public synchronized void unLock() throws Exception {
        STATE = false;
        freeState();
        
        notifyAll();
    }

    public boolean isLock() {
        return this.STATE;
    }
    
    
    public abstract boolean isRunningState();
    public abstract void takingState();
    public abstract void freeState();
}
