/*
 * Drains recipient spools from INNER_BUFFERED_BIN without waiting and gives every parsed recipient
 * of a spool its own SMTP session: connect, HELO, MAIL FROM, RCPT TO, DATA and end of message.
 * Each recipient is taken off PARSED_RCPT_INFO, loaded into RCPT_ARRAY and reported through the
 * inherited result handlers before the next one starts.
 */
package jupiter.mass.actor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class FixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private static final Logger log = LoggerFactory.getLogger(FixedDomainSingleRcptBufferedCommunicationActor.class);

	public FixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
		super();
	}

	@Override
	protected void work() throws Exception {
		CURR_STEP = -1;
		Object NEXT_SPOOL;
		boolean __RSET_SUCCESS_FLAG__ = true;
		boolean __RECONNECT_FLAG__ = false;

		while (true) {
			if (RCPT_TO == null) {
				RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
			}
			if (RCPT_TO == null) {
				return;
			}
			if (log.isDebugEnabled()) {
				log("pop up:" + RCPT_TO.toString());
			}
			if (splitRcptInfo() == null) {
				if (log.isDebugEnabled()) {log("split fail continue");}
				continue;
			}

			// parsedCount is only written to the debug log.
			int parsedCount = PARSED_RCPT_INFO.size();
			while (PARSED_RCPT_INFO.size() > 0) {
				// removeFirst consumes the list, so the inner loop ends once every recipient has
				// been tried; a recipient that fails to parse is simply skipped.
				NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
				if (!parseRcptInfo(NEXT_SPOOL)) {
					if (log.isDebugEnabled()) {log("parseRcptInfo fail continue");}
					continue;
				}
				if (log.isDebugEnabled()) { log.debug("reset size Fixed Domain :" + RCPT_ARRAY[7] + " resetsize cnt [" + parsedCount + "]"); }
				// A positive delay closes any open session and pauses before each recipient; the
				// reconnect below then opens a new one.
				if (connection_delay > 0) {
					if (isConnect()) {
						if (log.isDebugEnabled()) {log.debug("connection close and into sleep....");}
						closeConnection();
						try { Thread.currentThread().sleep(connection_delay); } catch (Exception e) {}
						if (log.isDebugEnabled()) {log.debug("wake up....");}
					} 
				} 
				super.resetConnectionTime();
				start_process(RCPT_ARRAY);
				// Both flags are set just before the test, so every recipient closes any open
				// session and reconnects; the HELO-resend branch below is never reached.
				__RECONNECT_FLAG__ = true;
				__RSET_SUCCESS_FLAG__ = true;
				
				if ( ( __RECONNECT_FLAG__ ) || ( !__RSET_SUCCESS_FLAG__ ) ) {
					if (isConnect()) {
						closeConnection();
					} 
					connect(RCPT_ARRAY[7], RCPT_ARRAY[9]);
					// Failures up to MAIL FROM go to _error_process, while RCPT TO, DATA and
					// end-of-message failures report only the current RCPT_ARRAY through
					// error_process.
					if (sendState.isError()) {
						_error_process();
						continue;
					}
					//=== SMTP HELO
					step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], RCPT_ARRAY[7], RCPT_ARRAY[9]);
					if (sendState.isError()) {
						_error_process();
						continue;
					}
				} else {
					if (eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(RCPT_ARRAY[7]) > 0) {
						step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], RCPT_ARRAY[7], RCPT_ARRAY[9]);
						if (sendState.isError()) {
							error_process(RCPT_ARRAY);
							continue;
						}
					}
				}
				if (eMsLocale.MGS_FLAG) {
					//=== SEND MGS
					step((short) 97, RCPT_ARRAY[6], RCPT_ARRAY[7], RCPT_ARRAY[9]);
				}
				//=== SMTP MAIL FROM
				step((short) 4, RCPT_ARRAY[6], RCPT_ARRAY[7], RCPT_ARRAY[9]);
				if (sendState.isError()) {
					_error_process();
					continue;
				}
				//=== SMTP RCPT TO
				step((short) 5, RCPT_ARRAY[3], RCPT_ARRAY[7], RCPT_ARRAY[9]);
				if (sendState.isError()) {
					error_process(RCPT_ARRAY);
					continue;
				}
				//=== DATA
				step((short) 6, null, RCPT_ARRAY[7], RCPT_ARRAY[9]);
				if (sendState.isError()) {
					error_process(RCPT_ARRAY);
					continue;
				}
				//=== / EOF
				step((short) 7, RCPT_ARRAY[4], RCPT_ARRAY[7], RCPT_ARRAY[9]);
				if (sendState.isError()) {
					error_process(RCPT_ARRAY);
					continue;
				}
				success_process(RCPT_ARRAY);
			}
			
		}
	}

	/**
	 * Reports the current recipient as failed, then hands the rest of the parsed list to
	 * parsedListAllErrorProcess.
	 */
	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}

}
