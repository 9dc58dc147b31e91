/*
 * A ListMaker that builds nothing: process and destroy do nothing, the ID and mapping header are
 * empty, and getTargetList throws.
 */
package jupiter.common.actor;

public class DoNothingListMaker implements ListMaker {

	public DoNothingListMaker() {
	}

	public void destroy() {

	}

	public java.lang.Object getTargetList() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public void process(java.util.Properties prop) throws java.lang.Exception {

	}

	public String getID() {
		return "";
	}

	public String getMAPPING_HEADER() {
		return "";
	}

}
