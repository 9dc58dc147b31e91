/*
 * Sends one message to one recipient over SMTP. The constructor loads a mail body, a body parser
 * and a message by class name and links them: the parser is the message's content, and the message
 * belongs to the body. setProperty then fills sender, recipient, subject and content from a
 * Properties object and renders the whole message into tokenData, so it must run before execute.
 * execute walks connect, HELO, MAIL FROM, RCPT TO, DATA and the body in order, stops at the first
 * failed step, sends QUIT if MAIL FROM was reached, closes the socket and returns the final state
 * message.
 */
package jupiter.common.communicator;

import java.util.Properties;

import mercury.contents.common.body.MailBody;
import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.util.StringUtil;

public class SingleContentSmtpCommunicator extends SmtpCommunicator
{
    private static final Logger log = LoggerFactory.getLogger(SingleContentSmtpCommunicator.class);
	public static final String MAIL_BODY_CLASS_NAME = "mercury.contents.common.body.SingleTonMailBody";
	public static final String BODY_PARSER_CLASS_NAME = "mercury.contents.common.parser.StringBodyParser";
	public static final String MESSAGE_CLASS_NAME = "mercury.contents.common.message.SimpleMessage";

	public static final int CONSTANT_CONNECTION_TIME_OUT = 30 * 1000;
	protected long timeInterval = 0;
	protected String returnPath = null;
	protected String tokenData = null;
	protected String toToken = null;
	protected MailBody mailBody = null;
	protected BodyParser bodyParser = null;
	protected Message message = null;

	public SingleContentSmtpCommunicator() throws Exception
	{
		this("StandAloneSmtpCommunicator");
	}

	public SingleContentSmtpCommunicator(String name) throws Exception
	{
		super(true);
		setName(name);
		// The parser is handed to the message and the message to the body before any contents
		// exist, so the contents set later in setProperty reach the body rendered there.
		mailBody = (MailBody) (Class.forName(MAIL_BODY_CLASS_NAME)).newInstance();
		bodyParser = (BodyParser) (Class.forName(BODY_PARSER_CLASS_NAME)).newInstance();
		message = (Message) (Class.forName(MESSAGE_CLASS_NAME)).newInstance();
		message.setContentType(new Short(Message.CONTENT_TYPE_HTML));
		message.setCharSet(eMsLocale.MAIL_MIME_CHAR_SET);
		message.setContentEncoding(new Short(eMsLocale.MAIL_ENC_TYPE));
		message.setMessageID("SingleContentSmtpCommunicator's message");
		message.setContent(bodyParser);
		mailBody.setMessage(message);
		mailBody.setEtcHeader(eMsLocale.DEFAULT_HEADER);
		// Step 2 reads this field as the wait for the server greeting, so this instance waits 30
		// 000 ms instead of the shared default.
		INSTANCE_TIMEOUT_INIT = CONSTANT_CONNECTION_TIME_OUT;
	}

	public void setProperty(Properties prop) throws Exception
	{
		returnPath = prop.getProperty("RETURN_PATH");
		toToken = prop.getProperty("TMS_M_TOKEN");
		// The domain comes from the recipient token and is used by connect and by every step.
		domain = StringUtil.getDomain(toToken);
		mailBody.setSubject(prop.getProperty("SUBJECT"));
		mailBody.setFromName(prop.getProperty("FROM_NAME"));
		mailBody.setFromEmail(prop.getProperty("FROM_EMAIL"));
		mailBody.setToName(prop.getProperty("TMS_M_NAME"));
		mailBody.setToEmail(prop.getProperty("TMS_M_TOKEN"));
		bodyParser.setContents(prop.getProperty("CONTENT"));
		// tokenData is the exact text that step 7 sends as the message body.
		tokenData = mailBody.getMailBody(prop, null, null);
	}

	public String execute()
	{
		String resultString = null;

		timeInterval = System.currentTimeMillis();

		if (log.isDebugEnabled()) log.debug("into connect");
		try
		{
			resultString = innerWork();
		}
		catch (Exception e)
		{
    		log.error(getName(), e);
			// An exception from innerWork becomes the result text, and the code still goes on to
			// QUIT and close below.
			resultString = "FATAL ERROR:".concat(e.toString());
		}
		// setting QUIT;
		if (CURR_STEP > 3)
		{
			// step() sets CURR_STEP to its own code on entry, so this runs once step 4 (MAIL FROM)
			// has been entered; a failure in connect or HELO leaves 1, 2 or 3 and skips QUIT.
			if (log.isDebugEnabled()) log.debug("step QUIT");
			step((short) 8, null, domain, 0);
		}
		if (log.isDebugEnabled()) log.debug("step CLOSE");
		close();
		return resultString;
	}

	private String innerWork() throws Exception
	{
		// Resetting first keeps a value from an earlier run of a reused instance away from the
		// QUIT check in execute.
		CURR_STEP = 0;

		if (log.isDebugEnabled()) log.debug("step connect DOMAIN");
		connect(domain, "0");
		// connect and every step reset sendState before setting it, so each check sees only the
		// call just made.
		if (sendState.isError()) return sendState.getMESSAGE();
		step((short) 3, eMsLocale.SMTP_LOCAL_HOST[0], domain, 0);
		if (sendState.isError()) return sendState.getMESSAGE();
		step((short) 4, returnPath, domain, 0);
		if (sendState.isError()) return sendState.getMESSAGE();
		CURR_STEP = 4;
		step((short) 5, toToken, domain, 0);
		if (sendState.isError()) return sendState.getMESSAGE();
		CURR_STEP = 5;
		step((short) 6, null, domain, 0);
		if (sendState.isError()) return sendState.getMESSAGE();
		CURR_STEP = 6;
		step((short) 7, tokenData, domain, 0);
		if (sendState.isError()) return sendState.getMESSAGE();
		// On success this is the server's last reply to the body.
		return sendState.getMESSAGE();
	}

	/**
	 * connect calls this hook for each failed connection attempt; here the text is dropped.
	 */
	@Override
	public void log(String message)
	{

	}

}
