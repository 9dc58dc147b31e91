/*
 * Drives one SMTP conversation for a single message to a list of recipients and reports one result
 * row per recipient. Callers set the domain, sender, message data and recipients, then call
 * execute. execute runs connect, HELO, MAIL FROM, RCPT TO, DATA and the body through the inherited
 * step method, checking the shared sendState after each one. Each result row is a String[3] of
 * recipient, return code and message, collected in resultVector. That same vector object is
 * returned and is cleared at the start of every execute, so callers must copy it before calling
 * execute again.
 */
package jupiter.common.communicator;

import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;

public class StandAloneSmtpCommunicator extends SmtpCommunicator {

    private final static Logger  log   = LoggerFactory.getLogger(StandAloneSmtpCommunicator.class);

	protected long time_interval = 0l;
	protected Vector<Object> resultVector = new Vector<Object>();
	protected String        MAIL_FROM = null;
	protected String        MAIL_DATA = null;
	/**
	 * Recipients queued by setRcptTo; execute consumes them and always leaves the list empty on
	 * return.
	 */
	protected Vector<Object>   rcptVector = null;

	public StandAloneSmtpCommunicator() throws Exception {
		this("StandAloneSmtpCommunicator");
	}

	public StandAloneSmtpCommunicator(String name) throws Exception {
		setName(name);
		rcptVector = new Vector<Object>();
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public void setMailFrom(String mail) {
		this.MAIL_FROM = mail;
	}

	public void setData(String data) {
		this.MAIL_DATA = data;
	}

	/**
	 * Each call appends, duplicates included; the list is only cleared at the end of execute.
	 */
	public void setRcptTo(String email) {
		rcptVector.addElement(email);
	}

	public Vector<Object> execute() {
		resultVector.clear();

		// With no recipients nothing is sent, and the just-cleared, empty result vector is
		// returned.
		if (rcptVector==null || rcptVector.isEmpty()) return resultVector;

		String[] returnValue = new String[3];

		time_interval = System.currentTimeMillis();

        if (log.isDebugEnabled()) {
            log.debug("into connect");
        }

		try {
			inner_work();
		}
		catch (Exception e) {
			log.error(getName(), e);
			// A thrown exception adds one row with this fixed marker and code 99, in place of rows
			// for any recipients not yet recorded.
			returnValue[0] = "FATAL ERROR";
			returnValue[1] = "99";
			returnValue[2] = e.toString();
			resultVector.addElement(returnValue);
		}

		// inner_work sets CURR_STEP to 4 on entering the RCPT TO stage, so QUIT is sent only for
		// sessions that got that far; earlier failures go straight to close.
		if (CURR_STEP>3) {
            if (log.isDebugEnabled()) {
                log.debug("step QUIT");
            }
			step((short)8, null, domain, 0); // -> QUIT
		}

        if (log.isDebugEnabled()) {
            log.debug("step CLOSE");
        }
		close();

		// Clearing here means recipients never carry over into the next execute, even those left
		// over after an exception.
		rcptVector.clear();

		return resultVector;
	}

	/**
	 * Empty override: messages passed to log(String) on this communicator are dropped.
	 */
	@Override
	public void log(String message) {
	}

	private void inner_work() throws Exception {
//-------------------------------------------------------------------------------------- CONNECT
		CURR_STEP = 0;
        if (log.isDebugEnabled()) {
            log.debug("step connect DOMAIN");
        }
		connect(domain, "0");

		if (sendState.isError()) {
			allErrorProcess();
			return;
		}

//-------------------------------------------------------------------------------------- HELO
		step((short)3, eMsLocale.SMTP_LOCAL_HOST[0], domain, 0);
		if (sendState.isError()) {
			allErrorProcess();
			return;
		}

//-------------------------------------------------------------------------------------- MAILFROM
        if (log.isDebugEnabled()) {
            log.debug("step MAIL_FROM");
        }
		step((short)4, MAIL_FROM, domain, 0);
		if (sendState.isError()) {
			allErrorProcess();
			return;
		}

//-------------------------------------------------------------------------------------- RCPTTO
		CURR_STEP = 4;
        if (log.isDebugEnabled()) {
            log.debug("step RCPT_TO");
        }

		String rcpt = null;
        int i = 0;
		for (i=0; i<rcptVector.size(); i++) {
			rcpt = (String)rcptVector.get(i);

			step((short)5, rcpt, domain, 0);
			if (sendState.isError()) {
				errorProcess(rcpt);
				// Removing with i-- keeps the loop on the element that shifted into the freed
				// slot. For example, with [a, b, c] and b rejected at i=1, b is removed and i
				// drops to 0, so the next pass reads index 1, which is now c.
				rcptVector.remove(i--);
			}
		}

		// If every recipient was rejected, DATA is skipped; their rows were already written by
		// errorProcess.
		if (rcptVector.isEmpty()) return;
//-------------------------------------------------------------------------------------- MAIL_DATA
		CURR_STEP = 5;
        if (log.isDebugEnabled()) {
            log.debug("step DATA");
        }

		step((short)6, null, domain, 0);
		if (sendState.isError()) {
			allErrorProcess();
			return;
		}

		CURR_STEP = 6;
        if (log.isDebugEnabled()) {
            log.debug("step DATA_BODY");
        }
		step((short)7, MAIL_DATA, domain, 0);

		if (sendState.isError()) {
			allErrorProcess();
			return;
		}

		// Reached only when the body step succeeded; every recipient still listed gets that step's
		// final code and message.
		successProcess();
	}

	/**
	 * Drains every remaining recipient into an error row carrying the current sendState code and
	 * message. A failure before RCPT TO therefore reports every queued recipient.
	 */
	private void allErrorProcess() {
		String rcpt = null;
		while(!rcptVector.isEmpty()) {
			rcpt = (String)rcptVector.remove(0);
			errorProcess(rcpt);
		}
	}

	private void successProcess() {
		String rcpt = null;
		String[] returnValue = null;

		while(!rcptVector.isEmpty()) {
			rcpt = (String)rcptVector.remove(0);

			/* log */
			returnValue = new String[3];
			returnValue[0] = rcpt;
			returnValue[1] = sendState.getRETURN_CODE();
			returnValue[2] = sendState.getMESSAGE();

			resultVector.addElement(returnValue);
		}
	}

	private void errorProcess(String rcpt) {
		String[] returnValue = new String[3];

		/* log */
		returnValue[0] = rcpt;
		returnValue[1] = sendState.getRETURN_CODE();
		returnValue[2] = sendState.getMESSAGE();

		resultVector.addElement(returnValue);
	}


}
