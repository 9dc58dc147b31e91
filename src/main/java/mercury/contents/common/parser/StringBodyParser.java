/*
 * Fills the ${KEY}s of an in-memory string on each parse call, leaving the stored contents
 * unchanged so one parser serves every recipient.
 */
package mercury.contents.common.parser;

import java.util.Properties;

import pluto.util.StringConvertUtil;

/**
 * A BodyParser over a String held in memory.
 */
public class StringBodyParser implements BodyParser
{
	protected String contents = null;

	public StringBodyParser()
	{
	}

	public void setContents(String contents)
	{
		this.contents = contents;
	}

	public String parse(Properties values)
	{
		StringBuffer out = new StringBuffer();
		// A null map is swapped for an empty Properties before filling.
		StringConvertUtil.ConvertString(out, contents, values == null ? new Properties() : values, "${", "}", true, false);
		return out.toString();
	}
}
