/*
 * Holds a mail's content settings exactly as the setters received them, with no checks or
 * defaults. SingleTonMailBody reads it when building each recipient's mail and resolves a null
 * type, charset or encoding itself.
 */
package mercury.contents.common.message;

import mercury.contents.common.parser.BodyParser;

/**
 * A Message that only holds what its setters were given.
 */
public class SimpleMessage implements Message
{
	protected Short contentType = null;
	protected String charSet = null;
	protected Short contentEncoding = null;
	protected String messageID = null;
	protected BodyParser content = null;

	public SimpleMessage()
	{
	}

	public void setContentType(Short type)
	{
		contentType = type;
	}

	public Short getContentType()
	{
		return contentType;
	}

	public void setCharSet(Object charSet)
	{
		// The charset is kept as the object's toString(), so any object works. Null stays null,
		// which SingleTonMailBody reads as eMsLocale.MAIL_MIME_CHAR_SET.
		this.charSet = charSet == null ? null : charSet.toString();
	}

	public String getCharSet()
	{
		return charSet;
	}

	public void setContentEncoding(Short encoding)
	{
		contentEncoding = encoding;
	}

	public Short getContentEncoding()
	{
		return contentEncoding;
	}

	public void setMessageID(String id)
	{
		messageID = id;
	}

	public String getMessageID()
	{
		return messageID;
	}

	public void setContent(BodyParser content)
	{
		this.content = content;
	}

	public BodyParser getContent()
	{
		return content;
	}
}
