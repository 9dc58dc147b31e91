package mercury.contents.common.parser;

import java.util.Properties;

/**
 * Holds the raw content text and fills its ${KEY} placeholders for one recipient.
 */
public interface BodyParser
{
	public void setContents(String contents);

	/**
	 * The contents with each ${KEY} replaced by its value in values; unknown keys become "".
	 */
	public String parse(Properties values);
}
