/*
 * Configures a retry send for one POST_ID and rebuilds its spool through a SpoolControlTask; the
 * resulting SpoolInfo is kept in mailSpoolInfo for the sending phases. setTaskProperty must run
 * before execute_ListLoad, which reads POST_ID and TASK_PROPERTY.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import pluto.util.Cal;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class PushRetrySendTask extends SmsAutoBaseSendTask {

    public PushRetrySendTask() throws Exception {
    }

    public void setTaskProperty(Properties prop) {
        TASK_PROPERTY = prop;

        POST_ID = TASK_PROPERTY.getProperty("POST_ID");
        CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
        LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
        // For POST_ID "P1" this yields "P1_real_retry_" plus Cal.getSerialDate(); a null POST_ID
        // throws NullPointerException here.
        WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());

        setTaskID(POST_ID);
        setName(POST_ID + "_AutoSmsRetrySendTask");

        // Copies the state-update query list visible to this class into the instance field that
        // updateTaskState uses.
        INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
    }

    @Override
    protected void execute_ListLoad() throws Exception {
        SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
        TASK_PROPERTY.setProperty("MAPPINGHEADER", SpoolInfoManager.getSpoolInfo(POST_ID).getMappingHeader());
        targetTask.setTaskProperty(TASK_PROPERTY);
        targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
        targetTask.internal_execute();
        mailSpoolInfo = targetTask.getSpoolInfo();
    }

    @Override
    protected void execute_Startup() throws Exception {
        updateTaskState("90", "36");
    }
}
