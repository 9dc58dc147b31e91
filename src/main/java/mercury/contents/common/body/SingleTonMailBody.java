package mercury.contents.common.body;

import java.nio.charset.Charset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import mercury.contents.common.message.Message;
import mercury.contents.common.parser.BodyParser;
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;

/**
 * A MailBody with a single text part. Set the message and the envelope fields, then call
 * getMailBody once per recipient.
 */
public class SingleTonMailBody implements MailBody
{
	private static final String CRLF = "\r\n";
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
	private static final AtomicLong SEQUENCE = new AtomicLong();
	/** Longest encoded-word, so that "Subject: " and one word fit in 78 characters. */
	private static final int MAX_WORD = 66;

	protected Message message = null;
	protected String etcHeader = null;
	protected String subject = null;
	protected String fromName = null;
	protected String fromEmail = null;
	protected String toName = null;
	protected String toEmail = null;

	public SingleTonMailBody()
	{
	}

	public void setMessage(Message message)
	{
		this.message = message;
	}

	public void setEtcHeader(Object header)
	{
		etcHeader = header == null ? null : header.toString();
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public void setFromName(String name)
	{
		fromName = name;
	}

	public void setFromEmail(String email)
	{
		fromEmail = email;
	}

	public void setToName(String name)
	{
		toName = name;
	}

	public void setToEmail(String email)
	{
		toEmail = email;
	}

	public String getMailBody(Properties prop, Object a, Object b)
	{
		if (prop == null) prop = new Properties();
		String charSet = message.getCharSet() == null ? eMsLocale.MAIL_MIME_CHAR_SET : message.getCharSet();
		Charset cs = Charset.forName(charSet);
		short type = message.getContentType() == null ? Message.CONTENT_TYPE_HTML : message.getContentType().shortValue();
		short enc = message.getContentEncoding() == null ? 0 : message.getContentEncoding().shortValue();

		StringBuilder out = new StringBuilder();
		out.append("Date: ").append(ZonedDateTime.now().format(DATE_FORMAT)).append(CRLF);
		out.append("From: ").append(address(fill(fromName, prop), fromEmail, charSet, cs)).append(CRLF);
		out.append("To: ").append(address(fill(toName, prop), toEmail, charSet, cs)).append(CRLF);
		out.append("Subject: ").append(encodeText(fill(subject, prop), charSet, cs)).append(CRLF);
		out.append("Message-ID: ").append(messageId()).append(CRLF);
		out.append("MIME-Version: 1.0").append(CRLF);
		out.append("Content-Type: ").append(type == Message.CONTENT_TYPE_TEXT ? "text/plain" : "text/html");
		out.append("; charset=").append(charSet).append(CRLF);
		out.append("Content-Transfer-Encoding: ");
		out.append(enc == Message.ENCODING_BASE64 ? "base64" : enc == Message.ENCODING_QUOTED_PRINTABLE ? "quoted-printable" : "8bit").append(CRLF);
		if (etcHeader != null)
		{
			for (String line : etcHeader.split("\n"))
			{
				line = line.replace("\r", "");
				if (line.trim().length() > 0) out.append(line).append(CRLF);
			}
		}
		out.append(CRLF);

		BodyParser parser = message.getContent();
		String text = parser == null ? "" : parser.parse(prop);
		// Text parts use CRLF line breaks in canonical form.
		text = text.replaceAll("\r\n|\r|\n", CRLF);
		if (enc == Message.ENCODING_BASE64)
		{
			out.append(Base64.getMimeEncoder().encodeToString(text.getBytes(cs)));
		}
		else if (enc == Message.ENCODING_QUOTED_PRINTABLE)
		{
			quotedPrintable(out, text.getBytes(cs));
		}
		else
		{
			// Dot-stuffing: a line starting with '.' gets one more.
			if (text.startsWith(".")) out.append('.');
			out.append(text.replace("\r\n.", "\r\n.."));
		}
		return out.toString();
	}

	/**
	 * The ${KEY}s of source filled from prop, with line breaks removed so that a header stays one
	 * line.
	 */
	private static String fill(String source, Properties prop)
	{
		StringBuffer out = new StringBuffer();
		StringConvertUtil.ConvertString(out, source, prop, "${", "}", true, false);
		return out.toString().replaceAll("[\r\n]+", " ").trim();
	}

	/**
	 * "name" &lt;email&gt;, the name as encoded-words when not plain ASCII; &lt;email&gt; alone
	 * without a name.
	 */
	private static String address(String name, String email, String charSet, Charset cs)
	{
		String addr = "<" + (email == null ? "" : email.replaceAll("[\r\n<>]", "").trim()) + ">";
		if (name.length() == 0) return addr;
		if (needsEncoding(name)) return encodeWords(name, charSet, cs) + " " + addr;
		return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\" " + addr;
	}

	private static String encodeText(String text, String charSet, Charset cs)
	{
		return needsEncoding(text) ? encodeWords(text, charSet, cs) : text;
	}

	private static boolean needsEncoding(String text)
	{
		if (text.length() > MAX_WORD || text.contains("=?")) return true;
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c < 0x20 || c > 0x7e) return true;
		}
		return false;
	}

	/**
	 * RFC 2047 B encoded-words of at most MAX_WORD characters, split between characters and joined
	 * by folding white space.
	 */
	private static String encodeWords(String text, String charSet, Charset cs)
	{
		String head = "=?" + charSet + "?B?";
		int maxBytes = Math.max(3, (MAX_WORD - head.length() - 2) / 4 * 3);
		StringBuilder out = new StringBuilder();
		int start = 0;
		while (start < text.length())
		{
			int end = start;
			while (end < text.length())
			{
				int next = text.offsetByCodePoints(end, 1);
				if (end > start && text.substring(start, next).getBytes(cs).length > maxBytes) break;
				end = next;
			}
			if (out.length() > 0) out.append(CRLF).append(' ');
			out.append(head).append(Base64.getEncoder().encodeToString(text.substring(start, end).getBytes(cs))).append("?=");
			start = end;
		}
		return out.toString();
	}

	/**
	 * The message's id when it has the form &lt;left@right&gt;, otherwise a new one on the HELO
	 * host.
	 */
	private String messageId()
	{
		String id = message.getMessageID();
		if (id != null && id.matches("<[^<>@\\s]+@[^<>@\\s]+>")) return id;
		return "<" + System.currentTimeMillis() + "." + SEQUENCE.incrementAndGet() + "."
				+ Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE) + "@" + eMsLocale.SMTP_LOCAL_HOST[0].trim() + ">";
	}

	/**
	 * RFC 2045 quoted-printable of CRLF-broken text: lines of at most 76 characters with soft
	 * breaks, white space before a break and a '.' starting a line encoded.
	 */
	private static void quotedPrintable(StringBuilder out, byte[] data)
	{
		int col = 0;
		for (int i = 0; i < data.length; i++)
		{
			int c = data[i] & 0xff;
			if (c == '\r' && i + 1 < data.length && data[i + 1] == '\n')
			{
				out.append(CRLF);
				col = 0;
				i++;
				continue;
			}
			boolean lineEnd = i + 1 == data.length || (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n');
			String token;
			if ((c >= 33 && c <= 126 && c != '=' && !(c == '.' && col == 0)) || ((c == ' ' || c == '\t') && !lineEnd))
			{
				token = String.valueOf((char) c);
			}
			else
			{
				token = String.format("=%02X", c);
			}
			if (col + token.length() > 75)
			{
				out.append('=').append(CRLF);
				col = 0;
				if (c == '.') token = "=2E";
			}
			out.append(token);
			col += token.length();
		}
	}
}
