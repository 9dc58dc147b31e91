package pluto.panopticon.filter;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import venus.spool.common.parser.SpoolAnalyzer;

/**
 * A task's reject rule, REJECT_RULE: the addresses, numbers or domains, comma-separated, that
 * the task does not send to.
 */
public class RejectFilter {
	private final List<String> rejected;

	private RejectFilter(String rule) {
		rejected = Arrays.asList(rule.trim().toLowerCase().split("\\s*,\\s*"));
	}

	/** The task's filter, null when it has no rule. */
	public static RejectFilter getFilterInstance(Properties prop) {
		String rule = prop.getProperty("REJECT_RULE", "");
		return rule.trim().length() == 0 ? null : new RejectFilter(rule);
	}

	public boolean isFiltered(SpoolAnalyzer spool) {
		return rejected.contains(String.valueOf(spool.getTokenID()).toLowerCase())
				|| rejected.contains(String.valueOf(spool.getDomain()).toLowerCase());
	}
}
