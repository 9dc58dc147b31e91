/*
 * Base class for SMTP sessions over the socket of SocketReaderAgent. connect takes the domain's
 * cached MX list, calls touch() on the list when it has never been filled, is in error below a
 * count, or has expired, and tries the listed hosts in turn. Relay settings can replace the host
 * or IP before it opens the socket and reads the greeting, retrying within two limits. step sends
 * one command, reads replies until CodeAnalizer gives a final code, and stores the outcome in
 * sendState. CURR_STEP holds the last step entered and is read by closeConnection and resultLog.
 * resultLog writes one result record through the shared Composer under its lock and may re-queue
 * the spool.
 */
package jupiter.common.communicator;

import freemarker20.template.SimpleHash;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.CodeAnalizer;
import pluto.lang.eMsLocale;
import pluto.log.Composer;
import pluto.log.FailedMailLogger;
import pluto.log.Log;
import pluto.log.SmtpLogger;
import pluto.mail.SendState;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.LookupUtil;
import pluto.mail.mx.MXSearchResult;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.mgs.util.TimeBasedSequenceIdFactory;
import pluto.net.SocketReaderAgent;
import pluto.util.Cal;
import pluto.util.convert.DelimConvertor;

import venus.spool.common.basic.SpoolingManager;

public abstract class SmtpCommunicator extends SocketReaderAgent implements Log
{
    private static final Logger log = LoggerFactory.getLogger(SmtpCommunicator.class);

	/**
	 * connect and step reset this, then always set it before returning; code "00" marks success,
	 * and callers check isError() after each call.
	 */
	protected SendState sendState = new SendState();
	protected String domain = null;
	protected Object RCPT_TO = null;
	/**
	 * Stays -1 before any call, becomes 1 in connect, then holds the code of the last step
	 * entered, even if that step failed.
	 */
	protected short CURR_STEP = -1;
	protected Composer composer = null;

	protected int AGENT_IDX = 0;

	public int INSTANCE_TIMEOUT_CONNECT = eMsLocale.TIMEOUT_CONNECT;
	public int INSTANCE_TIMEOUT_INIT= eMsLocale.TIMEOUT_INIT;
	public int INSTANCE_TIMEOUT_HELO= eMsLocale.TIMEOUT_HELO;
	public int INSTANCE_TIMEOUT_MAILFROM = eMsLocale.TIMEOUT_MAILFROM;
	public int INSTANCE_TIMEOUT_RCPT= eMsLocale.TIMEOUT_RCPT;
	public int INSTANCE_TIMEOUT_DATAINIT = eMsLocale.TIMEOUT_DATAINIT;
	public int INSTANCE_TIMEOUT_DATABLOCK = eMsLocale.TIMEOUT_DATABLOCK;
	public int INSTANCE_TIMEOUT_RSET = eMsLocale.TIMEOUT_RSET;

	/**
	 * Shared by connect, which collects connection failures here, and resultLog, which builds the
	 * encoded M_ID here.
	 */
	protected StringBuffer TMP_BUFFER = null;
    protected static final boolean STEP_DEBUG = false;
	/**
	 * step reads "p_id" for the sequence header and an optional "MAIL_BASE_CHAR_SET" for encoding
	 * from here; nothing in this class fills it.
	 */
	protected SimpleHash _MEMBER_HASH_ = new SimpleHash();

	public SmtpCommunicator() throws Exception
	{
		this(false);
	}

	public SmtpCommunicator(boolean regist) throws Exception
	{
		super(regist);
		TMP_BUFFER = new StringBuffer(256);
		composer = Composer.getComposerInstance();
	}

	public void setTIMEOUT_CONNECT(int timeout) {
		INSTANCE_TIMEOUT_CONNECT = timeout;
	}

	public void setTIMEOUT_INIT(int timeout) {
		INSTANCE_TIMEOUT_INIT = timeout;
	}

	public void setTIMEOUT_HELO(int timeout) {
		INSTANCE_TIMEOUT_HELO = timeout;
	}

	public void setTIMEOUT_MAILFROM(int timeout) {
		INSTANCE_TIMEOUT_MAILFROM = timeout;
	}

	public void setTIMEOUT_RCPT(int timeout) {
		INSTANCE_TIMEOUT_RCPT = timeout;
	}

	public void setTIMEOUT_DATAINIT(int timeout) {
		INSTANCE_TIMEOUT_DATAINIT = timeout;
	}

	public void setTIMEOUT_DATABLOCK(int timeout) {
		INSTANCE_TIMEOUT_DATABLOCK = timeout;
	}

	public void setTIMEOUT_RSET(int timeout) {
		INSTANCE_TIMEOUT_RSET = timeout;
	}

	protected void step(short step, String extra, String domain, String que_step)
	{
		// que_step must be numeric; connect passes its step string through here, and something
		// like "0a" throws NumberFormatException.
		step(step, extra, domain, Integer.parseInt(que_step));
	}

	/**
	 * Each code picks a step name, which CodeAnalizer uses in lower case, a timeout field and the
	 * command text; que_step is not read.
	 */
	protected void step(short step, String extra, String domain, int que_step)
	{
		CURR_STEP = step;
		sendState.reset();
		String send_string = null;
		String stepName = null;
		int amountTimeout;

		switch (step)
		{

			// The greeting step sends nothing and only waits for the server's first reply.
			case 2 :
				stepName = "INIT";
				amountTimeout = INSTANCE_TIMEOUT_INIT;
				break;

			case 3 :
				stepName = "HELO";
				amountTimeout = INSTANCE_TIMEOUT_HELO;
				send_string = "HELO " + extra;
				break;

			case 4 :
				stepName = "MAILFROM";
				amountTimeout = INSTANCE_TIMEOUT_MAILFROM;
				send_string = "MAIL FROM: <".concat(extra).concat(">");
				break;

			case 5 :
				stepName = "RCPT";
				amountTimeout = INSTANCE_TIMEOUT_RCPT;
				send_string = "RCPT TO: <".concat(extra).concat(">");
				break;

			case 6 :
				stepName = "DATAINIT";
				amountTimeout = INSTANCE_TIMEOUT_DATAINIT;
				send_string = "DATA";
				break;

			case 7 :
				stepName = "DATABODY";
				amountTimeout = INSTANCE_TIMEOUT_DATABLOCK;
				// extra must not be null; the appended CRLF and lone dot form the line that ends
				// DATA input.
				send_string = extra.concat("\r\n.");
				break;

			case 8 :
				stepName = "QUIT";
				send_string = "QUIT";
				amountTimeout = INSTANCE_TIMEOUT_RSET;
				break;

			case 98 :
				stepName = "INIT";
				amountTimeout = INSTANCE_TIMEOUT_INIT;
				send_string = domain + ":" + 25;
				break;

			case 99 :
				stepName = "RSET";
				send_string = "RSET";
				amountTimeout = INSTANCE_TIMEOUT_RSET;
				break;

			case 97: {
				// The generated sequence is kept in sendState so callers can pass it to resultLog
				// as mgsSeq.
				String seq = TimeBasedSequenceIdFactory.seq(_MEMBER_HASH_.getAsString("p_id"));
				sendState.setMGS_SEQ(seq);
				stepName = "SEQ";
				amountTimeout = INSTANCE_TIMEOUT_HELO;
				send_string = eMsLocale.MGS_SEQ_HEADER + seq;
				break;
			}
			default :
				// Nothing is sent for an unknown code, and the state carries code "99".
				sendState.set("UNKNOWN COMMAND", "99");
				return;
		}

		String returnCode = null;
		String receiveString = null;
		try
		{
			if (step != 2) send(send_string.getBytes(_MEMBER_HASH_.getAsString("MAIL_BASE_CHAR_SET", eMsLocale.MAIL_BASE_CHAR_SET)));
			// the sequence header expects no response
			if (step == 97) return;

			CONNECTED_SOCKET.setSoTimeout(amountTimeout);
			do
			{
				receiveString = receive();
				if (receiveString == null)
				{
					// A null read becomes a placeholder line, so the analyzer always gets a string
					// and never throws on null.
					receiveString = "000 SEND NULL";
				}
				returnCode = CodeAnalizer.searchReturnCode(stepName.toLowerCase(), receiveString, domain);
			}
			while (returnCode != null && returnCode.equals("continue"));

			// A null code means the reply matched nothing and gives "95"; any other non-"00" code
			// is stored as returned.
			if (returnCode == null)
			{
				sendState.set(stepName + " Receive Unknown response => " + receiveString, "95");
				return;
			}
			else if (!returnCode.equals("00"))
			{
				sendState.set(stepName + " receive[" + returnCode + "]=>" + receiveString, returnCode);
				return;
			}
		}
		catch (Exception ex)
		{

			// Every exception, including a read timeout, ends up here: IOExceptions are labelled
			// NetworkError, all others SystemError, both with code "90".
			FailedMailLogger.put(Thread.currentThread().getName() + ", " + getConnectHost() +
					", step : " + step + ", time : " + getElapsedTime());

			if (ex instanceof IOException)
			{
				sendState.set(stepName + " receive[" + ex.toString() + "]=>550  NetworkError", "90");
			}
			else
			{
				sendState.set(stepName + " receive[" + ex.toString() + "]=>550  SystemError", "90");
			}
			return;
		}
		// Success stores the last reply line under "00".
		sendState.set(receiveString, "00");
	}

	protected void connect(String domain, String step)
	{
		this.domain = domain;
		CURR_STEP = 1;
		sendState.reset();
		// The cache hands out one shared result per domain, so the refresh decision is taken under
		// its lock to keep communicators running at once from interleaving it.
		MXSearchResult __TARGET_DNS_LIST__ = LookupCacheManager.getMXSearchResult(domain);
		MXSearchResult RELAY_SERVER_LIST = null;

		if(eMsLocale.MGS_FLAG) {
			RELAY_SERVER_LIST = LookupCacheManager.getMXrelayInfo();
		}

		synchronized (__TARGET_DNS_LIST__)
		{
			if (log.isDebugEnabled()) log.debug("[__TARGET_DNS_LIST__]"+__TARGET_DNS_LIST__.toString()+"/"+__TARGET_DNS_LIST__.isError()+"/"+(__TARGET_DNS_LIST__.mxDomain == null));
			if (log.isDebugEnabled()) log.debug("[CountErrorRaise]"+__TARGET_DNS_LIST__.getCountErrorRaise());

			// A never-resolved entry has error type Integer.MIN_VALUE and no mxDomain.
			boolean isFirst = (__TARGET_DNS_LIST__.getError_type() == Integer.MIN_VALUE) && (__TARGET_DNS_LIST__.mxDomain == null);
			boolean isNotOverErrCnt = __TARGET_DNS_LIST__.isError() && (__TARGET_DNS_LIST__.getCountErrorRaise() < LookupCacheManager.SEARCH_ERROR_DIRECT_SEARCH_COUNT);
			boolean isOverValidTime = !__TARGET_DNS_LIST__.isValidTime();

			if (isFirst || isNotOverErrCnt || isOverValidTime)
			{
				if (log.isDebugEnabled()) log.debug("[touch]"+__TARGET_DNS_LIST__.toString());
				__TARGET_DNS_LIST__.touch();
			}
		}

		// An unknown name or an EOF gives code "20" and any other lookup error gives "90";
		// CONNECT_HOST is set to the domain so result logs show it.
		if (__TARGET_DNS_LIST__.isError())
		{
			Throwable e = __TARGET_DNS_LIST__.getError();
			if ((e instanceof NameNotKnownException) || (e instanceof EOFException))
			{
				CONNECT_HOST = domain;
				sendState.set("550 HostUnknown:" + e.toString(), "20");
				return;
			}
			else
			{
				CONNECT_HOST = domain;
				sendState.set("550 DNS Search Error:" + e.toString(), "90");
				return;
			}
		}
		if (log.isDebugEnabled()) log("try connect");
		int TRY_CONNECT_COUNT = 0;
		int TRY_INIT_COUNT = 0;
		int iConnectIndex = -1;
		String __CONNECT_HOST__ = null;
		int __CONNECT_HOST_IP__ = -1;
		TMP_BUFFER.setLength(0);
		TMP_BUFFER.append("Connect Fail => ");

		// Both limits are checked with <=, so a limit of 2 allows three failures of each kind; the
		// loop also stops when no MX index is left (-1).
		while ( TRY_CONNECT_COUNT <= eMsLocale.SMTP_CONNECT_TRY_LIMIT && TRY_INIT_COUNT <= eMsLocale.SMTP_INIT_TRY_LIMIT)
		{
			// TARGET_DNS_LIST에서 연결에 사용할 mx를 하나 축출한다.
			iConnectIndex = __TARGET_DNS_LIST__.getTargetIndex();
			if (iConnectIndex == -1) break;

			__CONNECT_HOST__ = __TARGET_DNS_LIST__.getDomain(iConnectIndex);
			__CONNECT_HOST_IP__ = __TARGET_DNS_LIST__.getIP(iConnectIndex);

			// Only the host and IP are replaced; iConnectIndex still points at the MX, so errors
			// are marked on the MX entry.
			if (LookupCacheManager.RELAY_HOST_AFTER_DNS!=null) {
				// #1 RELAY HOST 설정될 경우
				__CONNECT_HOST__ = LookupCacheManager.RELAY_HOST_AFTER_DNS;
				__CONNECT_HOST_IP__ = LookupCacheManager.RELAY_HOST_AFTER_DNS_IP;
			}
			// Lookups try the full host, then its last two labels, then its last three. For
			// mx1.mail.example.com that is the full name, "example.com", then "mail.example.com".
			// A value that is not an integer leaves the IP as it was.
			if (LookupCacheManager.RELAY_DNS_HOSTS_ACTIVE) {
				// #2. RELAY_DNS_HOSTS 설정될 경우
				String sDomain = "";
				String sIP = "";
				sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(__CONNECT_HOST__, ""); // fullDomain 시도
				if (!"".equals(sIP)) {
					try {
						__CONNECT_HOST_IP__ = Integer.parseInt(sIP);
					} catch (Exception e) {
						// NumberFormatException
					}
				} else {
					int idx = __CONNECT_HOST__.lastIndexOf('.');
					try {
						sDomain = __CONNECT_HOST__.substring(__CONNECT_HOST__.lastIndexOf('.', (idx - 1)) + 1);
						sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(sDomain, ""); // root 도메인 설정시 처리
					} catch (Exception e) {
						sIP = "";
						// Exception nothing to do
					}
					if (!"".equals(sIP)) {
						try {
							__CONNECT_HOST_IP__ = Integer.parseInt(sIP);
						} catch (Exception e) {
							// NumberFormatException
						}
					} else {
						try {
							idx = __CONNECT_HOST__.lastIndexOf('.');
							idx = __CONNECT_HOST__.lastIndexOf('.', (idx - 1));
							sDomain = __CONNECT_HOST__.substring(__CONNECT_HOST__.lastIndexOf('.', (idx - 1)) + 1);
							sIP = LookupCacheManager.RELAY_DNS_HOSTS.getProperty(sDomain, ""); // root 도메인 설정시 처리
						} catch (Exception e) {
							sIP = "";
							// Exception nothing to do
						}
						if (!"".equals(sIP)) {
							try {
								__CONNECT_HOST_IP__ = Integer.parseInt(sIP);
							} catch (Exception e) {
								// NumberFormatException
							}
						}
					}
				}
			}

			long longConnectStartTime = System.currentTimeMillis();
			try
			{
				if(eMsLocale.MGS_FLAG) {
					// In relay mode the socket goes to the first relay IP on MGS_PORT, while the
					// MX name is kept as the host.
					connect(__CONNECT_HOST__, RELAY_SERVER_LIST.getIP(0), Integer.parseInt(eMsLocale.MGS_PORT), INSTANCE_TIMEOUT_CONNECT);
				}
				else {
					connect(__CONNECT_HOST__, __CONNECT_HOST_IP__, 25, INSTANCE_TIMEOUT_CONNECT);
				}
			}
			catch (Exception e)
			{
				// TARGET_DNS_LIST에서 문제 생긴 mx에 에러 상태 부여.
				__TARGET_DNS_LIST__.setMXError(iConnectIndex, System.currentTimeMillis());
				// Each failed host adds "host:exception," to the summary, and the attempt counts
				// against the connect limit.
				TMP_BUFFER.append(__CONNECT_HOST__);
				TMP_BUFFER.append(":");
				TMP_BUFFER.append(e.toString());
				TMP_BUFFER.append(",");

				// need log message for the fail connection
				StringBuilder logBuffer = new StringBuilder(256);
				logBuffer.setLength(0);
				logBuffer.append("550 Error:[").append(__CONNECT_HOST__).append("#").append(String.valueOf(TRY_CONNECT_COUNT)).append("] [");
				logBuffer.append(String.valueOf(System.currentTimeMillis() - longConnectStartTime)).append("] ").append(e.toString());
				log(logBuffer.toString());

				FailedMailLogger.put(Thread.currentThread().getName() + ", " + getConnectHost() +
						", step : " + step + ", time : " + getElapsedTime());

				if (e instanceof ConnectException) {
					// processBlanListHost gets only refused connections (ConnectException), and it
					// does nothing in this class.
					processBlanListHost(__CONNECT_HOST__);
				}
				TRY_CONNECT_COUNT++;
				continue;
			}

			if(eMsLocale.MGS_FLAG) {
				// The relay greeting step gets the target IP as text, and the plain greeting step
				// gets the domain.
				step((short) 98, null, LookupUtil.getIntIPToString(__CONNECT_HOST_IP__), step);
			}
			else {
				step((short) 2, null, domain, step);
			}


			// A good greeting ends the loop; a bad one marks that MX in error and counts against
			// the init limit.
			if (!sendState.isError()) break;

			// INIT 응답이 정상이 아니면 해당 mx에 에러 상태를 부여하고 다시 시도한다.
			__TARGET_DNS_LIST__.setMXError(iConnectIndex, System.currentTimeMillis());
			TRY_INIT_COUNT++;

		}

		if (!isConnect())
		{
			// Drops the trailing comma of the summary, or the trailing space of the prefix if no
			// attempt was made, and reports code "80".
			TMP_BUFFER.setLength(TMP_BUFFER.length() - 1);
			sendState.set(TMP_BUFFER.toString(), "80");
			return;
		}

		// Connected, but the last greeting failed, so that step's error state is kept.
		if (sendState.isError())
		{
			return;
		}
		// *** initial execution end.

		__TARGET_DNS_LIST__.resetMXError(iConnectIndex);
		sendState.set(null, "00");
 	}

	protected void processBlanListHost(String hostname) {
	}

	protected void closeConnection()
	{
		// QUIT is sent only once HELO (step 3) or a later step has been entered.
		if (CURR_STEP > 2)
		{
			step((short) 8, null, domain, 0);
		}
		close();
	}

	public short getErrorType()
	{
		return sendState.getLogLevel();
	}

	protected void resultLog(String[] agentArray, String type, String code, String msg, short logLevel)
	{
		resultLog(agentArray, type, code, msg, logLevel, null);
	}

	/**
	 * agentArray is read by fixed index: 0 type, 1 post id, 2 external id, 5 spool name, 7 domain,
	 * 9 step, 10 list table, 11 token id. It must therefore hold at least 12 entries. Holding the
	 * Composer lock keeps one record's properties from mixing with another thread's.
	 */
	protected void resultLog(String[] agentArray, String type, String code, String msg, short logLevel, String mgsSeq)
	{
		synchronized (composer.getLock())
		{
			composer.setProperty("STYPE", agentArray[0]);
			composer.setProperty("T_TYPE", type);
			composer.setProperty("T_CODE", code);
			composer.setProperty("POST_ID", agentArray[1]);
			TMP_BUFFER.setLength(0);
			DelimConvertor.encodeToBuffer(TMP_BUFFER, agentArray[2]); // external id is 2
			composer.setProperty("M_ID", TMP_BUFFER.toString());
			composer.setProperty("STEP", agentArray[9]);
			composer.setProperty("T_DATE", Cal.getDate());
			composer.setProperty("MX_RECORD", getConnectHost());
			composer.setProperty("DELAY", String.valueOf(super.getElapsedTime()));
			composer.setProperty("TOKEN_ID", agentArray[11]);
			composer.setProperty("DOMAIN", agentArray[7]);
			composer.setProperty("WORKER", getName());
			composer.setProperty("LIST_TABLE", agentArray[10]);

			// The spool is re-queued only if failing before the body (CURR_STEP < 7, or the relay
			// greeting 98), at log level 4, with a spool name over one character.
			if ((CURR_STEP < 7 || CURR_STEP == 98) && logLevel == 4 && agentArray[5] != null && agentArray[5].length() > 1)
			{
				try
				{
					// If registration throws, the error is appended to ETC_LOG and the record is
					// still written.
					SpoolingManager.registSpool(agentArray[5]);
					composer.setProperty("ETC_LOG", msg.concat("=> Que"));
				}
				catch (Exception e)
				{
		    		log.error(getName() + " SpoolRegistError:" + e.toString());
					composer.setProperty("ETC_LOG", msg.concat("=> Que err:").concat(e.toString()));
				}
			}
			else
			{
				composer.setProperty("ETC_LOG", msg);
			}

			// mgsSeq is null when the five-argument overload is used.
			if(eMsLocale.MGS_FLAG) composer.setProperty("MGS_SEQ", mgsSeq);
			SmtpLogger.put(composer);
		}
	}

	/**
	 * connect calls this with a line for each failed connection attempt.
	 */
	public abstract void log(String message);
}
