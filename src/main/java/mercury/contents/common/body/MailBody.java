package mercury.contents.common.body;

import java.util.Properties;

import mercury.contents.common.message.Message;

/**
 * Builds the full mail text, headers and body, for one recipient.
 */
public interface MailBody
{
	public void setMessage(Message message);

	/** Extra header lines separated by '\n'; empty lines are skipped. */
	public void setEtcHeader(Object header);

	public void setSubject(String subject);

	public void setFromName(String name);

	public void setFromEmail(String email);

	public void setToName(String name);

	public void setToEmail(String email);

	/**
	 * The mail as sent after DATA: headers, a blank line and the encoded body, with CRLF line ends
	 * and without the closing dot. The ${KEY}s of the content, subject and names are filled from
	 * prop. a and b are not used.
	 */
	public String getMailBody(Properties prop, Object a, Object b);
}
