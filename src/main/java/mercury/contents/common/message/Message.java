package mercury.contents.common.message;

import mercury.contents.common.parser.BodyParser;

/**
 * The content of one mail: its type, charset, transfer encoding, id and the parser that holds the
 * text.
 */
public interface Message
{
	/** Content type codes. */
	public static final short CONTENT_TYPE_TEXT = 1;
	public static final short CONTENT_TYPE_HTML = 2;

	/** Transfer encoding codes, as in eMsLocale.MAIL_ENC_TYPE. Any other code means 8bit. */
	public static final short ENCODING_BASE64 = 1;
	public static final short ENCODING_QUOTED_PRINTABLE = 2;

	public void setContentType(Short type);

	public Short getContentType();

	/** A null charset means eMsLocale.MAIL_MIME_CHAR_SET. */
	public void setCharSet(Object charSet);

	public String getCharSet();

	public void setContentEncoding(Short encoding);

	public Short getContentEncoding();

	/** Used as the Message-ID only when it has the form &lt;left@right&gt;. */
	public void setMessageID(String id);

	public String getMessageID();

	public void setContent(BodyParser content);

	public BodyParser getContent();
}
