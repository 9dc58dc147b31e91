/*
 * Reads send.reject.domains once, lowercased and split on commas, and tells whether a given domain
 * is listed.
 */
package pluto.panopticon.monitor;

import java.util.Arrays;
import java.util.List;

import pluto.config.eMsSystem;

/**
 * The domains that the settings bar from sending (send.reject.domains, comma-separated).
 */
public class MailSendDomainFilter {
	private static final List<String> DOMAINS = Arrays.asList(eMsSystem.getProperty("send.reject.domains", "").trim().toLowerCase().split("\\s*,\\s*"));

	public static boolean isFilterPresent() {
		// An empty setting splits to the single entry "", which counts as no filter.
		return DOMAINS.size() > 1 || DOMAINS.get(0).length() > 0;
	}

	public static boolean isTargetDomain(String domain) {
		return DOMAINS.contains(domain.toLowerCase());
	}
}
