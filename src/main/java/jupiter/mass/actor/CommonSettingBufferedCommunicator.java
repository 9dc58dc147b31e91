/*
 * Takes the popped record as a ready RCPT_ARRAY; a non-String[] throws ClassCastException.
 */
package jupiter.mass.actor;

public class CommonSettingBufferedCommunicator extends StandardSingleRcptBufferedCommunicationActor {


    public CommonSettingBufferedCommunicator() throws Exception {
    }

    @Override
    protected boolean parseRcptInfo(Object target) {
        RCPT_ARRAY = (String[]) target;

        return true;
    }
}
