/*
 * Runs the standard buffered actor, except that an all-recipient failure reports only the current
 * recipient.
 */
package jupiter.mass.actor;

public class QueRecycleCommunicationActor extends StandardSingleRcptBufferedCommunicationActor {

	public QueRecycleCommunicationActor() throws Exception {
		super();
	}

	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY);
	}

}
