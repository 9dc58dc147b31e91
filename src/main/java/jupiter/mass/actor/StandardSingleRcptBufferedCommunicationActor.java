/*
 * Takes spools from INNER_BUFFERED_BIN without waiting and sends one message per recipient,
 * returning once the bin is empty. Each spool is split into PARSED_RCPT_INFO, and every entry is
 * parsed into RCPT_ARRAY, whose index 7 is passed as the domain to connect and to each step. A
 * recipient goes through connect, step 3, an optional step 97, then steps 4 to 7, ending in
 * success_process. Failures up to step 4 go to _error_process and later ones to error_process, and
 * either way the next entry follows.
 */
package jupiter.mass.actor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class StandardSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
    private static final Logger log = LoggerFactory.getLogger(StandardSingleRcptBufferedCommunicationActor.class);

    public StandardSingleRcptBufferedCommunicationActor() throws Exception {
        super();
    }

    @Override
	protected void work() throws Exception {
        this.CURR_STEP = -1;
        boolean __RSET_SUCCESS_FLAG__ = true;
        boolean __RECONNECT_FLAG__ = false;
        String __CURRENT_DOMAIN = "^^";
        int __RSET_SUCCESS_COUNT__ = 0;

        while (true) {
            if (this.RCPT_TO == null) {
                this.RCPT_TO = this.INNER_BUFFERED_BIN.popupNoWait();
            }
            // Returns only when the bin yields nothing. A spool that splits to no domain is
            // dropped.
            if (this.RCPT_TO == null) {
                return;
            }
            if (this.splitRcptInfo() == null) {
                continue;
            }

            // removeFirst consumes each entry, so the loop ends once every recipient of the spool
            // has been handled.
            while (this.PARSED_RCPT_INFO.size() > 0) {
                Object NEXT_SPOOL = this.PARSED_RCPT_INFO.removeFirst();
                // An entry that parseRcptInfo rejects is dropped without any error processing.
                if (!parseRcptInfo(NEXT_SPOOL))
                    continue;
                // With a positive connection_delay, an open connection is closed and the thread
                // sleeps before each recipient. Thread.sleep takes milliseconds, so 500 pauses for
                // half a second.
                if ((this.connection_delay > 0) && isConnect()) {
                    if (log.isDebugEnabled()) {
                        log("connection close and into sleep....");
                        log.debug("connection close and into sleep....");
                    }
                    this.closeConnection();
                    // An interrupted sleep is ignored, and sending goes on.
                    try {
                        Thread.sleep(this.connection_delay);
                    } catch (Exception ignore) {
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("wake up....");
                    }
                }
                super.resetConnectionTime();
                this.start_process(this.RCPT_ARRAY);

                __CURRENT_DOMAIN = this.RCPT_ARRAY[7];
                __RECONNECT_FLAG__ = true;
                __RSET_SUCCESS_FLAG__ = true;
                if ((!__RECONNECT_FLAG__) && __RSET_SUCCESS_FLAG__) {
                    if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(this.RCPT_ARRAY[7]) > 0) {
						step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                        if (this.sendState.isError()) {
                            this._error_process();
                            continue;
                        }
                    }

                } else {
                    // Any open connection is closed, so the recipient starts from a new connect
                    // and step 3 to its own domain.
                    __RSET_SUCCESS_COUNT__ = 0;
                    if (isConnect()) {
                        this.closeConnection();
                    }

					this.connect(this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                    if (this.sendState.isError()) {
                        this._error_process();
                        continue;
                    }

					this.step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                    if (this.sendState.isError()) {
                        this._error_process();
                        continue;
                    }
                }

                if (eMsLocale.MGS_FLAG) {
					this.step((short) 97, this.RCPT_ARRAY[6], this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                }

				this.step((short) 4, this.RCPT_ARRAY[6], this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                if (this.sendState.isError()) {
                    this._error_process();
                    continue;
                }

				// From step 5 on, a failure goes to error_process for this recipient instead of
				// _error_process.
				this.step((short) 5, this.RCPT_ARRAY[3], this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                if (this.sendState.isError()) {
                    this.error_process(this.RCPT_ARRAY);
                    continue;
                }

				this.step((short) 6, null, this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                if (this.sendState.isError()) {
                    this.error_process(this.RCPT_ARRAY);
                    continue;
                }

				this.step((short) 7, this.RCPT_ARRAY[4], this.RCPT_ARRAY[7], this.RCPT_ARRAY[9]);
                if (this.sendState.isError()) {
                    this.error_process(this.RCPT_ARRAY);
                    continue;
                }
                this.success_process(this.RCPT_ARRAY);
            }
        }
    }

    /**
     * Fails the current recipient, then the entries still left in PARSED_RCPT_INFO through
     * parsedListAllErrorProcess.
     */
    @Override
    protected void all_error_process() {
        error_process(this.RCPT_ARRAY);
        parsedListAllErrorProcess();
    }
}
