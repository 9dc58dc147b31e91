/*
 * Contract for a runnable sender bound to a domain: setDomain and setParameter configure it,
 * execute runs it, and getErrorType reports a type code.
 */
package jupiter.common.actor;

import pluto.util.recycle.BufferBin;

public interface BufferedCommunicationActor extends Runnable {

	/**
	 * Type codes: one-to-one versus bulk handling.
	 */
	public final static short ONE_TO_ONE_TYPE = 1;
	public final static short BULK_TYPE = 2;

	public void setDomain(java.lang.String domain);

	public short getErrorType();

	public void execute();

	public void setParameter(BufferBin bin,
			ThreadGroup threadGroup, int name_idx,
			java.lang.Integer inter_delay,
			int rset);

}
