/*
 * Takes spools from INNER_BUFFERED_BIN without waiting and sends each as one message to several
 * recipients of a single domain, returning once the bin is empty. Each spool is split by
 * splitRcptInfo into PARSED_RCPT_INFO and RCPT_ARRAY. Consecutive spools of the same domain reuse
 * the open connection after a successful step 99; otherwise the actor reconnects and sends step 3.
 * Steps then run in order: 4, then 5 for each recipient, then 6 and 7, ending in
 * all_success_process. A spool-level failure goes to all_error_process, which also fails the
 * following spools of that domain and leaves the first spool of another domain in RCPT_TO for the
 * next pass.
 */
package jupiter.mass.actor;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class StandardMultipleRcptBufferedCommunicationActor extends AbstractMultipleRcptCommunicationActor {
    private static final Logger log = LoggerFactory.getLogger(StandardMultipleRcptBufferedCommunicationActor.class);

    public StandardMultipleRcptBufferedCommunicationActor() throws Exception {
        super();
    }

    @Override
    protected void processBlanListHost(String toHost) {

    }

    @Override
    protected void work() throws Exception {
        // step codes: 3=HELO 4=MAIL FROM 5=RCPT TO 6=DATA 7=message body
        Object workElement = null;
        this.CURR_STEP = -1;
        // This flag carries across spools. Once step 99 fails, later spools of the same domain
        // skip step 99 and reconnect until the domain changes, which sets it true again.
        boolean __RSET_SUCCESS_FLAG__ = true;
        boolean __RECONNECT_FLAG__ = false;
        String __CURRENT_DOMAIN = "^^";
        int __RSET_SUCCESS_COUNT__ = 0;

        WHILE_SPOOL: while (true) {
            // A spool that all_error_process left in RCPT_TO is reused here instead of popping a
            // new one.
            if (this.RCPT_TO == null) {
                this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait();
            }
            if (this.RCPT_TO == null) {
                return;
            }
            if (log.isDebugEnabled()) {
                log("patch next spool:" + this.RCPT_TO.toString());
            }
            this.sendState.reset();
            String __NOW_DOMAIN = super.splitRcptInfo();
            // A spool that splits to no domain has nothing to send; the next one is taken.
            if (__NOW_DOMAIN == null) {
                continue;
            }
            if (__CURRENT_DOMAIN.equals(__NOW_DOMAIN)) {
                // Reuse is tried only when the previous spool got past step 3 and step 99 last
                // succeeded. A failure clears the success flag but leaves __RECONNECT_FLAG__ as it
                // was, and the check below still sends this spool down the reconnect path.
                if (this.CURR_STEP > 3 && this.sendState.getLogLevel() != 4 && __RSET_SUCCESS_FLAG__) {
                    this.step((short) 99, null, __NOW_DOMAIN, this.RCPT_ARRAY[9]);
                    if (this.sendState.isError()) {
                        __RSET_SUCCESS_FLAG__ = false;
                    } else {
                        __RSET_SUCCESS_FLAG__ = true;
                        __RECONNECT_FLAG__ = false;
                        ++__RSET_SUCCESS_COUNT__;
                    }
                } else {
                    __RECONNECT_FLAG__ = true;
                }
            } else {
                // A new domain always gets a fresh connection and HELO, which the next entry of
                // the domain may reuse with RSET.
                __CURRENT_DOMAIN = __NOW_DOMAIN;
                __RECONNECT_FLAG__ = true;
                __RSET_SUCCESS_FLAG__ = true;
            }
            if (!__RECONNECT_FLAG__ && __RSET_SUCCESS_FLAG__) {
                if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(__NOW_DOMAIN) > 0) {
                    this.step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0],
                        __NOW_DOMAIN, this.RCPT_ARRAY[9]);
                    if (this.sendState.isError()) {
                        this.all_error_process();
                        continue;
                    }
                    super.resetConnectionTime();
                } else {
                    super.resetConnectionTime();
                }
            } else {
                __RSET_SUCCESS_COUNT__ = 0;
                if (isConnect()) {
                    this.closeConnection();
                }
                if (log.isDebugEnabled()) {
                    log("step connect DOMAIN:" + __NOW_DOMAIN);
                }
                this.connect(__NOW_DOMAIN, this.RCPT_ARRAY[9]);
                if (this.sendState.isError()) {
                    this.all_error_process();
                    continue;
                }
                this.step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, this.RCPT_ARRAY[9]);
                if (this.sendState.isError()) {
                    this.all_error_process();
                    continue;
                }
            }
            // Step 97 runs only under eMsLocale.MGS_FLAG, and its error state is not inspected
            // before step 4.
            if (eMsLocale.MGS_FLAG) {
                this.step((short) 97, this.RCPT_ARRAY[6], this.RCPT_ARRAY[7],
                    this.RCPT_ARRAY[9]);
            }
            this.step((short) 4, this.RCPT_ARRAY[6], __NOW_DOMAIN, this.RCPT_ARRAY[9]);
            if (this.sendState.isError()) {
                this.all_error_process();
                continue;
            }
            // Each entry is parsed into RCPT_ARRAY and sent step 5. Entries that fail parsing or
            // are refused are removed, so PARSED_RCPT_INFO ends up holding only accepted
            // recipients.
            Iterator iter = this.PARSED_RCPT_INFO.iterator();
            while (iter.hasNext()) {
                workElement = iter.next();
                if (!parseMemberInfoOnly(workElement)) {
                    log("work.parseMemberInfoOnly fail spool:" + workElement);
                    iter.remove();
                    continue;
                }
                this.step((short) 5, this.RCPT_ARRAY[3], this.RCPT_ARRAY[7],
                    this.RCPT_ARRAY[9]);
                if (log.isDebugEnabled()) {
                    log("step rcpt done:" + this.RCPT_ARRAY[3]);
                }
                // Only log level 2 keeps the recipient in the list for the message.
                switch (this.sendState.getLogLevel()) {
                    case 2:
                        continue;
                    // Levels 4 and 6 fail the whole spool, and the next spool is taken. Any other
                    // level fails only this recipient.
                    case 4:
                    case 6:
                        this.all_error_process();
                        continue WHILE_SPOOL;
                    default:
                        this.error_process(this.RCPT_ARRAY);
                        iter.remove();
                        continue;
                }
            }
            // When every recipient was removed, the spool ends without steps 6 and 7 or
            // all_success_process.
            if (PARSED_RCPT_INFO.size() == 0) {
                continue;
            }
            this.step((short) 6, null, this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
            if (this.sendState.isError()) {
                this.all_error_process();
                continue;
            }

            this.step((short) 7, this.RCPT_ARRAY[4], this.RCPT_ARRAY[7],
                this.RCPT_ARRAY[9]);
            if (this.sendState.isError()) {
                this.all_error_process();
                continue;
            }

            this.all_success_process();
            if (log.isDebugEnabled()) {
                log("step success done:" + __NOW_DOMAIN);
            }
        }
    }

    /**
     * Fails the current spool, then keeps popping and failing spools while pickupDomain returns
     * the failing spool's domain, captured once from RCPT_ARRAY[7]. Example: after an a.com
     * failure with a.com, a.com, b.com queued, both a.com spools fail and the b.com spool stays in
     * RCPT_TO for work to pick up.
     */
    @Override
    protected void all_error_process() {
        super.all_error_process();
        String BASE_DOMAIN = this.RCPT_ARRAY[7];
        while ((this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait()) != null) {
            String spool = this.RCPT_TO.toString();
            String domain = null;
            try {
                domain = this.SPOOL_ANALYZER.pickupDomain(spool);
                if (!BASE_DOMAIN.equals(domain)) {
                    return;
                }
            } catch (Exception e) {
                // A spool whose domain cannot be read is logged and also stays in RCPT_TO.
                log.error(this.getName(), e);
                return;
            }
            domain = super.splitRcptInfo();
            // Spools that split to no domain are dropped without error processing.
            if (domain == null)
                continue;
            super.all_error_process();
        }
    }
}
