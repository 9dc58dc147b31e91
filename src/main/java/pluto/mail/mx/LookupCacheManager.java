package pluto.mail.mx;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;

/**
 * One MXSearchResult per lowercased domain, kept for the whole run. The settings are read once,
 * when this class is first used.
 */
public class LookupCacheManager {
	private static final Logger log = LoggerFactory.getLogger(LookupCacheManager.class);

	/** Name server for MX lookups (dns.server); null uses the system resolver for addresses only. */
	static final String DNS_SERVER = emptyToNull(eMsSystem.getProperty("dns.server", ""));
	/** How long a lookup's hosts or error are kept (dns.cache.seconds). */
	static final long CACHE_MILLIS = 1000L * Integer.parseInt(eMsSystem.getProperty("dns.cache.seconds", "3600").trim());

	/** Failed lookups in a row that are retried at once; past it the error is kept until expiry. */
	public static final int SEARCH_ERROR_DIRECT_SEARCH_COUNT = Integer.parseInt(eMsSystem.getProperty("dns.search.error.count", "3").trim());

	/** Host that replaces every looked-up host (relay.host.after.dns), null when unset. */
	public static final String RELAY_HOST_AFTER_DNS = emptyToNull(eMsSystem.getProperty("relay.host.after.dns", ""));
	public static final int RELAY_HOST_AFTER_DNS_IP = resolve(RELAY_HOST_AFTER_DNS);

	/** Host or domain -> IPv4 as int text (relay.dns.hosts, "example.com=127.0.0.1,..."). */
	public static final Properties RELAY_DNS_HOSTS = relayHosts(eMsSystem.getProperty("relay.dns.hosts", ""));
	public static final boolean RELAY_DNS_HOSTS_ACTIVE = !RELAY_DNS_HOSTS.isEmpty();

	private static final String MGS_RELAY_HOST = eMsSystem.getProperty("mgs.relay.host", "127.0.0.1").trim();

	private static final ConcurrentHashMap<String, MXSearchResult> CACHE = new ConcurrentHashMap<String, MXSearchResult>();
	private static MXSearchResult MGS_RELAY = null;

	/** The cached result of the domain, created untouched on first use. */
	public static MXSearchResult getMXSearchResult(String domain) {
		String key = domain == null ? "" : domain.trim().toLowerCase(Locale.ROOT);
		return CACHE.computeIfAbsent(key, MXSearchResult::new);
	}

	/** The MGS relay host (mgs.relay.host), looked up again when its time ran out or it failed. */
	public static synchronized MXSearchResult getMXrelayInfo() {
		if (MGS_RELAY == null) {
			MGS_RELAY = new MXSearchResult(MGS_RELAY_HOST);
		}
		if (MGS_RELAY.mxDomain == null || !MGS_RELAY.isValidTime()) {
			MGS_RELAY.touch();
			if (MGS_RELAY.isError()) log.error("mgs.relay.host lookup failed: " + MGS_RELAY.getError());
		}
		return MGS_RELAY;
	}

	/** The kept lookup error of the domain while still valid, else null. Does not look up. */
	public static Throwable isInvalidDomain(String domain) {
		if (domain == null) return null;
		MXSearchResult r = CACHE.get(domain.trim().toLowerCase(Locale.ROOT));
		if (r == null || !r.isValidTime()) return null;
		return r.getError();
	}

	private static String emptyToNull(String s) {
		return (s == null || s.trim().length() == 0) ? null : s.trim();
	}

	private static int resolve(String host) {
		if (host == null) return 0;
		try {
			return LookupUtil.getIPToInt(InetAddress.getByName(host));
		}
		catch (Exception e) {
			log.error("relay.host.after.dns " + host + " not resolved: " + e);
			return 0;
		}
	}

	private static Properties relayHosts(String value) {
		Properties p = new Properties();
		for (String entry : value.split(",")) {
			int eq = entry.indexOf('=');
			if (eq <= 0) continue;
			String host = entry.substring(0, eq).trim().toLowerCase(Locale.ROOT);
			String ip = entry.substring(eq + 1).trim();
			try {
				p.setProperty(host, String.valueOf(LookupUtil.getStringToIntIP(ip)));
			}
			catch (NumberFormatException e) {
				log.error("relay.dns.hosts: bad address for " + host + ": " + ip);
			}
		}
		return p;
	}
}
