/*
 * Pool that groups incoming spools by recipient domain before handing them to workers. registSpool
 * adds each spool to a shared MultiRcptDomainGroupingManager and pushes a group's result into the
 * inherited buffer as soon as one is ready. When the manager is full, ready groups are pushed,
 * groups without a result are dropped, and the spool is retried. flush pushes every ready group,
 * then waits for the buffer to drain.
 */
package jupiter.common.pool;

import java.util.Enumeration;

import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;

public class MultipleDomainBufferedAgentPool extends BufferedAgentPool {

    protected MultiRcptDomainGroupingManager __INNER_GROUPING_MANAGER__ = null;

    public MultipleDomainBufferedAgentPool() {
        __INNER_GROUPING_MANAGER__ = new MultiRcptDomainGroupingManager();
    }

//-------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------ FLUSH
//-------------------------------------------------------------------------------------------------
    protected void flush() throws Exception {
        // A second flush returns immediately while FLUSH_LOCKING_FLAG shows one is already
        // running.
        if (FLUSH_LOCKING_FLAG) {
            return;
        }
        FLUSH_LOCKING_FLAG = true;

        String result = null;
        MultiRcptInfo _RCPT_TARGET_LIST_ = null;

        synchronized (__INNER_GROUPING_MANAGER__) {
            for (Enumeration myEnum = __INNER_GROUPING_MANAGER__.elements();
                 myEnum.hasMoreElements(); ) {
                _RCPT_TARGET_LIST_ = (MultiRcptInfo) myEnum.nextElement();
                if ( (result = _RCPT_TARGET_LIST_.getResult()) != null) {
                    super.push(result);
                }
            }
        }
        inner_flush();

        FLUSH_LOCKING_FLAG = false;
    }

    @Override
    public void registSpool(String domain, String spool) {
        // Set before adding, so inner_flush keeps waiting while spools are still arriving.
        BUFFER_IS_MODIFIED = true;

        MultiRcptInfo _RCPT_TARGET_LIST_ = null;
        try {
            _RCPT_TARGET_LIST_ = __INNER_GROUPING_MANAGER__.addSingleRcptElement(spool, domain, RESET_SIZE);
            String result = null;
            if (_RCPT_TARGET_LIST_ != null && (result = _RCPT_TARGET_LIST_.getResult()) != null) {
                super.push(result);
                return;
            }

            // LAST_TOUCH_TIME is updated only when the spool stayed in a group, not when a result
            // was pushed.
            LAST_TOUCH_TIME = System.currentTimeMillis();
        }
        catch (DomainFullException e) {
            synchronized (__INNER_GROUPING_MANAGER__) {
                String result = null;
                for (Enumeration myEnum = __INNER_GROUPING_MANAGER__.elements();
                    myEnum.hasMoreElements(); ) {
                    _RCPT_TARGET_LIST_ = (MultiRcptInfo)myEnum.nextElement();
                    // Groups without a result are removed from the manager, freeing room before
                    // the retry below.
                    if ( (result = _RCPT_TARGET_LIST_.getResult()) == null) {
                        __INNER_GROUPING_MANAGER__.remove(_RCPT_TARGET_LIST_.getDomain());
                    }
                    else {
                        super.push(result);
                    }
                }
            }
            // Retried after the drain; if the manager is still full, the exception path runs and
            // recurses again.
            this.registSpool(domain, spool);
        }
    }
}
