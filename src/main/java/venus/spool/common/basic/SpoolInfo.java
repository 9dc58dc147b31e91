package venus.spool.common.basic;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import pluto.config.eMsSystem;
import venus.spool.common.parser.SpoolAnalyzer;

/**
 * A post's spool: its ID (the post id), the mapping header naming the mapping columns of its
 * lines, its spool files (relative to spool.dir), its default mappings (DEFAULT.NAME entries of
 * its info file, values that every member gets) and the file it is kept in, spool.dir/ID.info.
 */
public class SpoolInfo {
	public static final String SERIAL_DELIM = "^";
	private final Properties info;

	public SpoolInfo(String id, String mappingHeader) {
		info = new Properties();
		info.setProperty("ID", id);
		info.setProperty("MAPPING_HEADER", mappingHeader == null ? "" : mappingHeader);
		info.setProperty("SPOOL_FILES", "");
	}

	SpoolInfo(Properties info) {
		this.info = info;
	}

	Properties getProperties() {
		return info;
	}

	public String getID() {
		return info.getProperty("ID");
	}

	public String getMappingHeader() {
		return info.getProperty("MAPPING_HEADER");
	}

	public void addSpoolFile(String name) {
		String files = info.getProperty("SPOOL_FILES");
		info.setProperty("SPOOL_FILES", files.length() == 0 ? name : files + "," + name);
	}

	public List getSpoolFilesInfo() {
		List<String> files = new ArrayList<String>();
		for (String name : info.getProperty("SPOOL_FILES").split(",")) {
			if (name.length() > 0) {
				files.add(name);
			}
		}
		return files;
	}

	public String getSpoolInfoPath() {
		return new File(eMsSystem.getProperty("spool.dir", "spool"), getID() + ".info").getPath();
	}

	public String getSpoolDelimit() {
		return SpoolAnalyzer.DELIM;
	}

	public String getSerialDelimit() {
		return SERIAL_DELIM;
	}

	/** The mapping header's column names. */
	public String[] getHEADER_KEY_MAP(String delim) {
		return getMappingHeader().split(java.util.regex.Pattern.quote(delim), -1);
	}

	public Map getDefaultMapping() {
		Map<String, String> map = new HashMap<String, String>();
		for (String key : info.stringPropertyNames()) {
			if (key.startsWith("DEFAULT.")) {
				map.put(key.substring(8), info.getProperty(key));
			}
		}
		return map;
	}

	public Map getDefaultSimpleHashMapping() {
		return getDefaultMapping();
	}
}
