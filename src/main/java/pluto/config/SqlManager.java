package pluto.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The program's SQL, read from the query file: &lt;group name&gt; elements holding &lt;query
 * name&gt; elements. Several queries of one name in a group form a statement list.
 */
public class SqlManager {
	private static Map<String, List<String>> QUERIES = new HashMap<String, List<String>>();

	public static synchronized void load(String file) throws Exception {
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		NodeList groups = root.getElementsByTagName("group");
		for (int i = 0; i < groups.getLength(); i++) {
			Element group = (Element) groups.item(i);
			NodeList queries = group.getElementsByTagName("query");
			for (int j = 0; j < queries.getLength(); j++) {
				Element query = (Element) queries.item(j);
				String key = group.getAttribute("name") + "." + query.getAttribute("name");
				map.computeIfAbsent(key, k -> new ArrayList<String>()).add(query.getTextContent().trim());
			}
		}
		QUERIES = map;
	}

	/**
	 * The first statement of that name, or null when the query file has none.
	 */
	public static String getQuery(String group, String name) {
		List<String> list = QUERIES.get(group + "." + name);
		return list == null ? null : list.get(0);
	}

	public static List getMultiQuery(String group, String name) {
		return QUERIES.get(group + "." + name);
	}
}
