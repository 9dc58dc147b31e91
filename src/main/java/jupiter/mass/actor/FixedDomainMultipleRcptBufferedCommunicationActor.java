/*
 * Drains recipient spools from INNER_BUFFERED_BIN without waiting and sends each spool's mail to
 * its one domain in a single SMTP transaction, returning once the bin is empty. Per spool it
 * either reuses the open session with RSET or closes it and reconnects with HELO, then runs MAIL
 * FROM, RCPT TO for each parsed recipient, DATA and end of message. The inherited RCPT_TO,
 * RCPT_ARRAY, PARSED_RCPT_INFO, CURR_STEP and sendState carry the current spool and step results
 * between these calls.
 */
package jupiter.mass.actor;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class FixedDomainMultipleRcptBufferedCommunicationActor extends AbstractMultipleRcptCommunicationActor {
	private static final Logger log = LoggerFactory.getLogger(FixedDomainMultipleRcptBufferedCommunicationActor.class);

/**
 * Instantiates a new fixed domain multiple rcpt buffered communication actor.
 *
 * @throws Exception the exception
 */
public FixedDomainMultipleRcptBufferedCommunicationActor() throws Exception {
	super();
}

@Override
protected void work() throws Exception {
	// At -1 the RSET test below fails, so the first spool connects fresh until CURR_STEP is moved
	// above 3.
	CURR_STEP = -1;
	String __NOW_DOMAIN;
	Object __NEXT_SPOOL__;
	// Only a successful RSET sets this back to true, and RSET is tried only while it is true, so
	// after one failed RSET every later spool in this call reconnects.
	boolean __RSET_SUCCESS_FLAG__ = true;
	boolean __RECONNECT_FLAG__ = false;
	int __RSET_SUCCESS_COUNT__ = 0;

	while (true) {
		if (RCPT_TO == null) {
			RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
		}
		if (RCPT_TO == null) {
			return;
		}
		if(connection_delay > 0 && isConnect()) {
			if (log.isDebugEnabled()) {log(" into connection delay sleep....");}
			super.closeConnection();
			try {Thread.currentThread().sleep(connection_delay);} catch(Exception e) {}
			if (log.isDebugEnabled()) {log(" out connection delay sleep....");}
		}
		sendState.reset();
		//=== SPLIT DOMAIN
		__NOW_DOMAIN = super.splitRcptInfo();
		// A spool that splits to no domain has nothing to send; the next one is taken.
		if (__NOW_DOMAIN == null) {
			continue;
		}
		// The session is reused with RSET only when CURR_STEP is above 3, the HELO step number,
		// the last result was not log level 4 and no RSET has failed; any other case forces a
		// reconnect.
		if ( ( ( CURR_STEP > 3 ) &&
			( sendState.getLogLevel() != 4 ) ) &&
			( __RSET_SUCCESS_FLAG__ ) ) {
			//=== SMTP RSET
			step((short) 99, null, __NOW_DOMAIN, RCPT_ARRAY[9]);
			if (sendState.isError()) {
				__RSET_SUCCESS_FLAG__ = false;
			} else {
				__RSET_SUCCESS_FLAG__ = true;
				__RECONNECT_FLAG__ = false;
				__RSET_SUCCESS_COUNT__++;
			}
		} else {
			__RECONNECT_FLAG__ = true;
		}
		if ( ( __RECONNECT_FLAG__ ) || ( !__RSET_SUCCESS_FLAG__ ) ) {
			__RSET_SUCCESS_COUNT__ = 0;
			if (super.isConnect()) {
				super.closeConnection();
			}
			if (log.isDebugEnabled()) {log("step connect DOMAIN:"+__NOW_DOMAIN);}
			//=== TCP CONNECT
			connect(__NOW_DOMAIN, RCPT_ARRAY[9]);
			if (sendState.isError()) {
				all_error_process();
				continue;
			}
			//=== SMTP HELO
			step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, RCPT_ARRAY[9]);
			if (sendState.isError()) {
				all_error_process();
				continue;
			}
		} else {
			// The test is greater than zero, so a domain found at the very start of
			// RSET_HELO_RESEND_DOMAIN does not get HELO resent.
			if(eMsLocale.RSET_HELO_RESEND_DOMAIN.indexOf(__NOW_DOMAIN) > 0) {
				super.resetConnectionTime();
				step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], __NOW_DOMAIN, RCPT_ARRAY[9]);
				if (sendState.isError()) {
					all_error_process();
					continue;
				}
			} else {
				super.resetConnectionTime();
			}
		}
		if (eMsLocale.MGS_FLAG) {
			//=== SEND MGS
			step((short) 97, RCPT_ARRAY[6], RCPT_ARRAY[7] , RCPT_ARRAY[9]);
		}
		//=== SMTP MAIL FROM
		step((short) 4, RCPT_ARRAY[6], __NOW_DOMAIN, RCPT_ARRAY[9]);
		if (sendState.isError()) {
			all_error_process();
			continue;
		} 
		Iterator iter = PARSED_RCPT_INFO.iterator();
		while(iter.hasNext()) {
			__NEXT_SPOOL__ = iter.next();
			if (!parseMemberInfoOnly(__NEXT_SPOOL__)) {
				log("work.parseMemberInfoOnly fail spool:"+__NEXT_SPOOL__);
				iter.remove();
				continue;
			}
			//=== SMTP RCPT TO
			step((short) 5, RCPT_ARRAY[3], RCPT_ARRAY[7], RCPT_ARRAY[9]);
			if (log.isDebugEnabled()) {log("step rcpt done:"+RCPT_ARRAY[3]);}
			//=== RCPT RESULT
			switch (sendState.getLogLevel()) {
			case 2:
				break;
			// Levels 4 and 6 run the spool-wide error handling, but break only leaves the switch,
			// so the remaining recipients still get RCPT TO.
			case 4:
			case 6:
				all_error_process();
				break;
			default:
				// RCPT FAIL PROCESS
				error_process(RCPT_ARRAY);
				iter.remove();
			}
		}
		// When every recipient was dropped there is nothing to send, so DATA is skipped.
		if (PARSED_RCPT_INFO.size() == 0) {continue;}
		//=== DATA
		step((short) 6, null, RCPT_ARRAY[7], RCPT_ARRAY[9]);
		if (sendState.isError()) {
			all_error_process();
			continue;
		}
		//=== / EOF
		step((short) 7, RCPT_ARRAY[4], RCPT_ARRAY[7] , RCPT_ARRAY[9]);
		if (sendState.isError()) {
			all_error_process();
			continue;
		}
		//=== success process
		all_success_process();
		if (log.isDebugEnabled()) {log("step success done:" + __NOW_DOMAIN);}
	}
}

}
