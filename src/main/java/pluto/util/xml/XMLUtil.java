package pluto.util.xml;

import org.w3c.dom.Element;

public class XMLUtil {

	/** The attribute of the first element named tag under parent, null when missing or empty. */
	public static String getSubElementAttribute(Element parent, String tag, String attribute) {
		Element sub = (Element) parent.getElementsByTagName(tag).item(0);
		if (sub == null) {
			return null;
		}
		String value = sub.getAttribute(attribute);
		return value == null || value.length() == 0 ? null : value;
	}
}
