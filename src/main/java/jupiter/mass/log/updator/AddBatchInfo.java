package jupiter.mass.log.updator;

/**
 * One batch of rows to apply with a query, committing every commitCount rows.
 */
public class AddBatchInfo {
	public final Object batchData;
	public final int commitCount;
	public final String query;
	public final boolean finallyConnectionClose;

	AddBatchInfo(Object batchData, int commitCount, String query, boolean finallyConnectionClose) {
		this.batchData = batchData;
		this.commitCount = commitCount;
		this.query = query;
		this.finallyConnectionClose = finallyConnectionClose;
	}
}
