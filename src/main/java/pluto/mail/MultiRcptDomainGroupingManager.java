package pluto.mail;

import java.util.Enumeration;
import java.util.Hashtable;

import pluto.config.eMsSystem;

/**
 * Groups spool lines by domain until a group is full.
 */
public class MultiRcptDomainGroupingManager {

	private Hashtable groups = new Hashtable();

	private int domainLimit = Integer.parseInt(eMsSystem.getProperty("bulk.domain.size", "100").trim());

	private int rcptSize = Integer.parseInt(eMsSystem.getProperty("bulk.rcpt.size", "10").trim());

	/**
	 * Adds the line to its domain's group. Returns the group once it holds size lines, else null.
	 */
	public synchronized MultiRcptInfo addSingleRcptElement(String spool, String domain, int size)
	throws DomainFullException {
		MultiRcptInfo info = (MultiRcptInfo) groups.get(domain);
		if (info == null) {
			if (groups.size() >= domainLimit) {
				throw new DomainFullException("domain limit " + domainLimit + " reached by " + domain);
			}
			info = new MultiRcptInfo(domain);
			groups.put(domain, info);
		}
		return info.add(spool) >= size ? info : null;
	}

	/**
	 * As addSingleRcptElement, with the group size from the setting bulk.rcpt.size; but a line of
	 * a new domain past the limit is kept in a group of its own before DomainFullException, since
	 * the bulk send pushes every group then and goes on with its next line.
	 */
	public synchronized MultiRcptInfo addMultipleRcptElement(String spool, String domain) throws DomainFullException {
		try {
			return addSingleRcptElement(spool, domain, rcptSize);
		} catch (DomainFullException e) {
			MultiRcptInfo info = new MultiRcptInfo(domain);
			info.add(spool);
			groups.put(domain, info);
			throw e;
		}
	}

	/** The MultiRcptInfo groups. */
	public Enumeration elements() {
		return groups.elements();
	}

	public void remove(String domain) {
		groups.remove(domain);
	}

	public void clear() {
		groups.clear();
	}
}
