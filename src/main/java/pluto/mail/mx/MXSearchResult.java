package pluto.mail.mx;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import pluto.mail.mx.exception.NameNotKnownException;

/**
 * The mail hosts of one domain, in preference order, with their IPv4 addresses. The caller
 * synchronizes on this object around touch(); the host list is swapped whole, so readers need no
 * lock.
 */
public class MXSearchResult {
	/** Error types of getError_type(). */
	private static final int ERROR_NAME_NOT_KNOWN = 1;
	private static final int ERROR_LOOKUP = 2;

	/** A host marked in error is skipped for this long. */
	private static final long MX_ERROR_HOLD_MILLIS = 60000L;

	/** One host address; errorTime is 0 when not marked. */
	private static class Mx {
		final String host;
		final int ip;
		volatile long errorTime;

		Mx(String host, int ip) {
			this.host = host.toLowerCase(Locale.ROOT);
			this.ip = ip;
		}

		public String toString() {
			return host + "/" + LookupUtil.getIntIPToString(ip);
		}
	}

	private final String domain;

	/** The Mx[] of the last successful lookup; null before one and after a failed one. */
	public volatile Object mxDomain = null;

	private volatile Throwable error = null;
	private volatile int errorType = Integer.MIN_VALUE;
	private volatile int errorCount = 0;
	private volatile long expireTime = 0L;

	MXSearchResult(String domain) {
		this.domain = domain;
	}

	public boolean isError() {
		return error != null;
	}

	public Throwable getError() {
		return error;
	}

	public int getCountErrorRaise() {
		return errorCount;
	}

	public int getError_type() {
		return errorType;
	}

	public boolean isValidTime() {
		return System.currentTimeMillis() < expireTime;
	}

	/** Looks the domain up now and keeps the hosts or the error until the cache time runs out. */
	public void touch() {
		long expire = System.currentTimeMillis() + LookupCacheManager.CACHE_MILLIS;
		try {
			List<Mx> list = lookup();
			mxDomain = list.toArray(new Mx[0]);
			error = null;
			errorType = Integer.MIN_VALUE;
			errorCount = 0;
		}
		catch (Throwable e) {
			mxDomain = null;
			error = e;
			errorType = (e instanceof NameNotKnownException) ? ERROR_NAME_NOT_KNOWN : ERROR_LOOKUP;
			errorCount++;
		}
		expireTime = expire;
	}

	/** The first host not marked in error within the hold time; -1 when none is left. */
	public int getTargetIndex() {
		Mx[] list = hosts();
		long now = System.currentTimeMillis();
		for (int i = 0; i < list.length; i++) {
			long t = list[i].errorTime;
			if (t == 0L || now - t >= MX_ERROR_HOLD_MILLIS) {
				return i;
			}
		}
		return -1;
	}

	/** The host name at idx; the domain itself when idx is out of the list. */
	public String getDomain(int idx) {
		Mx[] list = hosts();
		return (idx >= 0 && idx < list.length) ? list[idx].host : domain;
	}

	/** The IPv4 address at idx as int; 0 when idx is out of the list. */
	public int getIP(int idx) {
		Mx[] list = hosts();
		return (idx >= 0 && idx < list.length) ? list[idx].ip : 0;
	}

	public void setMXError(int idx, long time) {
		Mx[] list = hosts();
		if (idx >= 0 && idx < list.length) {
			list[idx].errorTime = time;
		}
	}

	public void resetMXError(int idx) {
		setMXError(idx, 0L);
	}

	public String toString() {
		Object list = mxDomain;
		return "MXSearchResult[" + domain + " " + (list == null ? "-" : java.util.Arrays.toString((Mx[]) list))
				+ (error == null ? "" : " error=" + error) + "]";
	}

	private Mx[] hosts() {
		Object list = mxDomain;
		return list == null ? new Mx[0] : (Mx[]) list;
	}

	private List<Mx> lookup() throws Exception {
		if (domain == null || domain.trim().length() == 0) {
			throw new NameNotKnownException("empty domain");
		}
		List<Mx> list = new ArrayList<Mx>();
		String server = LookupCacheManager.DNS_SERVER;
		if (server == null || isIPv4(domain)) {
			// No name server set: the domain's own addresses, the implicit MX of RFC 5321.
			addSystemAddresses(list, domain);
		}
		else {
			lookupMX(list, server);
		}
		if (list.isEmpty()) {
			throw new Exception("no IPv4 address for the mail hosts of " + domain);
		}
		return list;
	}

	/** MX records through the name server; the domain's A records when it has no MX. */
	private void lookupMX(List<Mx> list, String server) throws Exception {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		StringBuilder url = new StringBuilder();
		for (String s : server.trim().split("[,\\s]+")) {
			if (url.length() > 0) url.append(' ');
			url.append("dns://").append(s);
		}
		env.put(Context.PROVIDER_URL, url.toString());
		DirContext ctx = new InitialDirContext(env);
		try {
			Attribute mx = attribute(ctx, domain, "MX");
			if (mx == null || mx.size() == 0) {
				addDnsAddresses(list, ctx, domain);
				return;
			}
			// "10 mx.example.com." entries, sorted by preference; equal ones keep their order.
			List<String[]> pref = new ArrayList<String[]>();
			NamingEnumeration<?> en = mx.getAll();
			while (en.hasMore()) {
				String[] p = String.valueOf(en.next()).trim().split("\\s+");
				if (p.length < 2) continue;
				String host = p[1].endsWith(".") ? p[1].substring(0, p[1].length() - 1) : p[1];
				// A null MX ("0 .") means the domain takes no mail.
				if (host.length() == 0) continue;
				pref.add(new String[] { p[0], host });
			}
			pref.sort((a, b) -> Integer.compare(toInt(a[0]), toInt(b[0])));
			for (String[] p : pref) {
				try {
					int before = list.size();
					addDnsAddresses(list, ctx, p[1]);
					if (list.size() == before) addSystemAddresses(list, p[1]);
				}
				catch (Exception e) {
					// a host without address is left out; the others may still work
				}
			}
		}
		finally {
			ctx.close();
		}
	}

	private void addDnsAddresses(List<Mx> list, DirContext ctx, String host) throws Exception {
		Attribute a = attribute(ctx, host, "A");
		if (a == null) return;
		NamingEnumeration<?> en = a.getAll();
		while (en.hasMore()) {
			try {
				list.add(new Mx(host, LookupUtil.getStringToIntIP(String.valueOf(en.next()))));
			}
			catch (NumberFormatException e) {
				// not an IPv4 text
			}
		}
	}

	private static Attribute attribute(DirContext ctx, String name, String type) throws Exception {
		try {
			Attributes attrs = ctx.getAttributes(name, new String[] { type });
			return attrs.get(type);
		}
		catch (NameNotFoundException e) {
			throw new NameNotKnownException(name + ": " + e.getExplanation());
		}
	}

	private static void addSystemAddresses(List<Mx> list, String host) throws Exception {
		InetAddress[] addrs;
		try {
			addrs = InetAddress.getAllByName(host);
		}
		catch (UnknownHostException e) {
			// A temporary resolver failure is not an answer about the name.
			String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
			if (msg.contains("temporary failure")) throw e;
			throw new NameNotKnownException(String.valueOf(e.getMessage()));
		}
		for (InetAddress addr : addrs) {
			if (addr instanceof Inet4Address) {
				list.add(new Mx(host, LookupUtil.getIPToInt(addr)));
			}
		}
	}

	private static boolean isIPv4(String s) {
		try {
			LookupUtil.getStringToIntIP(s);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	private static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
