package jupiter.common.actor;

import pluto.util.recycle.BufferBin;

public interface BufferedCommunicationActor extends Runnable {

	/**
	 * Type codes returned by getErrorType: one-to-one versus bulk handling.
	 */
	public final static short ONE_TO_ONE_TYPE = 1;
	public final static short BULK_TYPE = 2;

	public void setDomain(java.lang.String domain);

	public short getErrorType();

	public void execute();

	public void setParameter(BufferBin bin,
			ThreadGroup threadGroup, int defaultPoolSize,
			java.lang.Integer SHARE_POOLED_INSTANCE_CNT,
			int SHARE_POOLED_GROWTH_INCREATMENT);

}
