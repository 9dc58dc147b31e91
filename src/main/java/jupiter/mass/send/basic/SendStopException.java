/*
 * Checked exception thrown by BulkBaseSendTask when a stop signal arrives.
 */
package jupiter.mass.send.basic;

public class SendStopException extends Exception {
	public SendStopException(){
	}
	public SendStopException(String msg){
		super(msg);
	}
}
