/*
 * Runs real-time mail sends through fixed phases, each recording its own thread status code in
 * order: A0 startup, B0 content load, C0 list make, D0 list load, E0 send, F0 finish. Properties
 * set by setTaskProperty drive every phase: CYCLE_TYPE "06" builds content and a spool straight
 * from those properties, "05" runs a configurable ListMaker, and the work query in
 * execute_ListLoad yields further spools. Each SpoolInfo with spool files is collected in
 * spoolInfoList, and execute_ListSend sends each one through the parent class. Mapping headers
 * keyed by POST_ID or list-maker id are shared between phases in MAPPING_HEADER_INFO.
 */
package jupiter.auto.send.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.CommonStepMailSendTask;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.mail.MailSendingInstanceFactory;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class RealTimeSendTask extends CommonStepMailSendTask {

	private static final Logger log = LoggerFactory.getLogger(RealTimeSendTask.class);
	
	public static String QUERY_SELECT_REALTIME_SCHEDULE_INFO = null;
	public static String QUERY_SELECT_REALTIME_WORK_INFO = null;
	public static String QUERY_UPDATE_LIST_STATE_QUERY = null;
	
	protected static String QUERY_SELECT_REALTIME_TABLE_INFO = null;
	protected static String QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = null; 
	protected static String QUERY_UPDATE_CONTENT_CONF = null;
	protected static String QUERY_UPDATE_SPOOL_CONF = null;
	protected static String QUERY_UPDATE_STATE_INFO = null; 

    protected String MAIL_ID = "";
    
    /**
     * Filled by execute_ListLoad and drained by execute_ListSend; it is cleared, never replaced,
     * at the start of each list load.
     */
    public ArrayList spoolInfoList = new ArrayList();
     
    public String SELECT_TARGET_LIST_QUERY = null;
    public String UPDATE_TARGET_LIST_QUERY = null;
       
    static {
    	
    	try {
			// Any failure loading these queries ends the whole JVM with exit code 1 rather than
			// leaving nulls behind.
			QUERY_SELECT_REALTIME_SCHEDULE_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_SCHEDULE_INFO");
			
			//실시간 메일 정보
        	QUERY_SELECT_REALTIME_WORK_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_WORK_INFO");
        	//실시간 메일 리스트 업데이트
        	QUERY_UPDATE_LIST_STATE_QUERY = SqlManager.getQuery("COMMON", "QUERY_UPDATE_LIST_STATE_QUERY");
        	
        	
        	QUERY_SELECT_REALTIME_TABLE_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_TABLE_INFO"); 
        	QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO"); 
        	QUERY_UPDATE_CONTENT_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_CONTENT_CONF");
        	QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");
        	QUERY_UPDATE_STATE_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_STATE_INFO");     	
        	QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_REALTIME_THREAD_STATUS_INFO");
        	
        	
        } catch (Exception e) {
        	log.error("query init error", e);
        	System.exit(1);
        }
    }

    protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception{
    	// Every pool requested here uses the "single" type with the caller's domain.
    	return BufferedAgentPool.getBufferedObjectPool("single", domain);
    }

    public RealTimeSendTask() throws Exception{
    	
    	UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;
    	
    	// Field initializers run before this constructor body regardless of where the fields are
    	// declared, so the null initializer further down does not overwrite this value.
    	instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_REALTIME_TABLE_INFO;

    	if(log.isDebugEnabled()) log.debug("REAL TIME Instance Create...");
    }

	public String LIST_MAKER_CLASS_NAME = null;
	protected ListMaker INNER_LIST_MAKER = null;
	protected String instance_QUERY_TARGET_TABLE_INFO = null;
	protected Properties MAPPING_HEADER_INFO = null;

    public void setTaskProperty(Properties send_info){
    	
		TASK_PROPERTY = send_info;
		
		// Each task keeps the list maker class that its execute_initiate loads.
		LIST_MAKER_CLASS_NAME = TASK_PROPERTY.getProperty("LIST_MAKER","");
			
		// nanoTime keeps names distinct for tasks with the same type pair, e.g.
		// "RealTimeSendTask_M_1_123456789"; a missing MSG_TYPE appears as "null".
		String task_seq = String.valueOf(System.nanoTime());
		String msg_type = TASK_PROPERTY.getProperty("MSG_TYPE");
		String msg_type_seq = TASK_PROPERTY.getProperty("MSG_TYPE_SEQ");
		setName("RealTimeSendTask_" + msg_type + "_" + msg_type_seq + "_" + task_seq);
		setTaskID(POST_ID);
    }

    public void execute_initiate()  throws Exception{
    	
    	// The parent's initiation runs first, then the work file id and spool analyzer settings
    	// are applied.
    	super.execute_initiate();
    	
	   	WORK_FILE_ID = "realtime_".concat(Cal.getSerialDate());
		
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());				
		SPOOL_ANALYZER.setStep(0);
		
    	if(log.isDebugEnabled()) log.debug("REAL TIME Instance Initiate...");
    	
		// The class needs a public no-argument constructor for newInstance.
		INNER_LIST_MAKER = (ListMaker)Class.forName(LIST_MAKER_CLASS_NAME).newInstance();
    	
	}
    
	protected void execute_Startup() throws Exception {
		update_thread_status("A0");
	}

	protected void execute_ContentLoad() throws Exception{
		
       	update_thread_status("B0");
   		eMsStatement statement = null;	
   		eMsConnection emsConnection = null;		
   		
   		try {
   			emsConnection = ConnectionPool.getConnection();
			statement = emsConnection.createStatement();			
			
			// scheduleInfo is the task's own Properties, so CONTENT_CONF set below stays visible
			// to later phases.
			if("06".equals(TASK_PROPERTY.getProperty("CYCLE_TYPE"))){
		    	//1. CONTENT LOAD
		    	Properties scheduleInfo = TASK_PROPERTY;
		    	
		        // Content is built and registered only once per POST_ID; later runs reuse the
		        // registered ContentInfo.
		        if(!ContentInfoManager.checkContentInfo(scheduleInfo.getProperty("POST_ID"))) {
		        	if(log.isDebugEnabled()) log.debug("CONTENT INFO MAKE PROPERTIES=>" + scheduleInfo.toString());
		            ContentPD  contentPd = (ContentPD) MailSendingInstanceFactory.getInstance(scheduleInfo, (short) 5);
		            contentPd.process(scheduleInfo);
		            ContentInfo contentInfo = contentPd.getContentInfo();
	                ContentInfoManager.registContentInfo(contentInfo);
		    
	                //table update
	                scheduleInfo.setProperty("CONTENT_CONF",
	                		ContentInfoManager.getContentInfo(scheduleInfo.getProperty("POST_ID")).getContentInfoPath());
	                
	                TMP_STRING_BUFFER.setLength(0);
			        // Fills each ${name} placeholder in the update query from the properties into
			        // the shared buffer, which is emptied first.
			        StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_CONTENT_CONF, 
			        		scheduleInfo, "${", "}", true, false);
			        try {
			                //LASTEST TABLE에 대한 SPOOL 및 CONTENT 경로 정보 업데이트 
			        		statement.executeUpdate(TMP_STRING_BUFFER.toString());
				        	} catch (Exception e) {
				        		// A failed path update is only logged so the content already
				        		// registered is still used.
				        		log.error(getName(), e.toString());
				        	}
		        }		    	
	
			} 
        } catch (Exception e){
        	log.error(getName(), e);
        	// Other failures are rethrown after logging, and the finally block still returns the
        	// statement and connection.
        	throw e;
        } finally {
			if(emsConnection != null) {
				emsConnection.recycleStatement(statement);
				emsConnection.recycle();
			}
		}		
	}   

    protected void execute_ListMake() throws Exception {
    	
			update_thread_status("C0");
    		//1. LIST LOAD
    		String postId="";
    		if("05".equals(TASK_PROPERTY.getProperty("CYCLE_TYPE"))){
		    	Properties targetInfo = TASK_PROPERTY;
		    	if(log.isDebugEnabled()) log.debug("CALL LIST MAKER=>".concat(targetInfo.toString()));		    	
		    	try {
		    		MAIL_ID = targetInfo.getProperty("MAIL_ID", "NO ID");
		    		postId = targetInfo.getProperty("POST_ID", "NO ID");
		    		// The list maker receives the task's own Properties object.
		    		INNER_LIST_MAKER.process(targetInfo);
		    		if(MAPPING_HEADER_INFO == null) {
		    			MAPPING_HEADER_INFO = new Properties();
		    		}
		    		if(INNER_LIST_MAKER.getID() != null) {
		    			// Stores the maker's header under its id so execute_ListLoad can pass it
		    			// to the spool task.
		    			MAPPING_HEADER_INFO.setProperty(INNER_LIST_MAKER.getID(), INNER_LIST_MAKER.getMAPPING_HEADER());	
		    		}
		    	} catch (Exception e) {
		    		if(log.isDebugEnabled()) log.debug("CALL LIST MAKER ERROR ".concat(e.toString()));
		    		// The failure is logged and reported but not rethrown, so the run continues to
		    		// list load.
		    		log.error(getName(), e);
		    		Reporter.report("[" + MAIL_ID + "] " + postId, getName(), "list.make.err", e);
		    	}				
    		} 
    }
    
    protected void execute_ListLoad() throws Exception {
    	
    	update_thread_status("D0");
    	
    	spoolInfoList.clear();
    	SpoolInfo sInfo = null;    	
    	eMsStatement statement = null;
    	eMsResultSet rsSelectedWorkInfo = null;
    	eMsConnection emsConnection = null;
    	
    	try {
    		emsConnection = ConnectionPool.getConnection();
			statement = emsConnection.createStatement();  		

		   	// ${name} placeholders in the work query are filled from the task properties.
		   	rsSelectedWorkInfo = statement.executeQuery(QUERY_SELECT_REALTIME_WORK_INFO, TASK_PROPERTY, "${", "}");
	
		   	Properties scheduleInfo = new Properties();
		   	SpoolControlTask targetTask = null;  
			
		   	while(rsSelectedWorkInfo.next()) {
		   		// One Properties object is cleared and refilled for every row of the work query.
		   		scheduleInfo.clear();
		   		rsSelectedWorkInfo.putToMap(scheduleInfo, false);		   		
		   		MAIL_ID = scheduleInfo.getProperty("MAIL_ID", "NO ID");
		   		    		
		   		targetTask = (SpoolControlTask)InstanceFactory.getInstance(scheduleInfo, (short) 7);
		   		targetTask.setTaskProperty(scheduleInfo);
		   		
		   		// A header already stored for this POST_ID, from list make or an earlier row, is
		   		// used as is; otherwise it is taken from a registered spool info.
		   		String header_str = MAPPING_HEADER_INFO == null ? null : MAPPING_HEADER_INFO.getProperty(scheduleInfo.getProperty("POST_ID"));
		   		if(StringUtil.isNull(header_str)) {
					if(SpoolInfoManager.checkSpoolInfo(scheduleInfo.getProperty("POST_ID"))) {
					    sInfo = SpoolInfoManager.getSpoolInfo(scheduleInfo.getProperty("POST_ID"));
							if(MAPPING_HEADER_INFO == null) {
								MAPPING_HEADER_INFO = new Properties();
					}
							MAPPING_HEADER_INFO.setProperty(sInfo.getID(), sInfo.getMappingHeader());
		   		}
		   		}
		   		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		   		targetTask.internal_execute();
		   		sInfo = targetTask.getSpoolInfo();		   		
				// Spools without spool files are dropped and never reach execute_ListSend.
				if(sInfo.getSpoolFilesInfo()!=null && sInfo.getSpoolFilesInfo().size() > 0) {
					spoolInfoList.add(sInfo);
				}
				// Waits one second after each row before spooling the next.
				try{ Thread.sleep(1000); }catch(Exception sleep){}
		   	}
		   	
    	} catch(Exception e) {    		
    		// Errors in the row loop are logged, not rethrown; rows already spooled stay in
    		// spoolInfoList.
    		log.error(getName(), e);
    	} finally {
			if(rsSelectedWorkInfo!=null) rsSelectedWorkInfo.close();
			// Only the statement is returned here; the connection stays open for the second block
			// and is recycled in its finally.
			emsConnection.recycleStatement(statement);
		}
    	
    	try {

    		statement = emsConnection.createStatement();
    		   		
		   	//2. CREATE SPOOL FILE
	    	Properties scheduleInfo = null;
			SpoolControlTask targetTask = null;  
		   	
			// In cycle "06" the spool is built directly from the task properties instead of from
			// work query rows.
			if("06".equals(TASK_PROPERTY.getProperty("CYCLE_TYPE"))){
		   		scheduleInfo = TASK_PROPERTY;
		   		MAIL_ID = scheduleInfo.getProperty("MAIL_ID", "NO ID");
		   		
		   		targetTask = (SpoolControlTask)InstanceFactory.getInstance(scheduleInfo, (short) 7);
		   		targetTask.setTaskProperty(scheduleInfo);
		   		targetTask.internal_execute();
				
				sInfo = targetTask.getSpoolInfo();	

				// Registering first lets getSpoolInfo below find this spool's path for SPOOL_CONF.
				SpoolInfoManager.registSpoolInfo(sInfo);
				if(sInfo.getSpoolFilesInfo()!=null && sInfo.getSpoolFilesInfo().size() > 0) {
					spoolInfoList.add(sInfo);
				}
				try{ Thread.sleep(1000); }catch(Exception sleep){}		        
		        
	            //table update
	            scheduleInfo.setProperty("SPOOL_CONF",
	            		SpoolInfoManager.getSpoolInfo(scheduleInfo.getProperty("POST_ID")).getSpoolInfoPath()
	            );
	            
	            TMP_STRING_BUFFER.setLength(0);
		        // The update query's ${name} placeholders, including the new SPOOL_CONF, are
		        // filled into the emptied shared buffer.
		        StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, 
		        		scheduleInfo, "${", "}", true, false);
		        try {
		                //LASTEST TABLE에 대한 SPOOL 및 CONTENT 경로 정보 업데이트 
		        		statement.executeUpdate(TMP_STRING_BUFFER.toString());
			        	} catch (Exception e) {
			        		// Failure to record the spool path is only logged; the spool stays in
			        		// the send list.
			        		log.error(getName(), e.toString());
			        	}			      
			} 
		   	  	
        } catch (Exception e){
        	log.error(getName(), e);
        } finally {
			emsConnection.recycleStatement(statement);
			emsConnection.recycle();
		}		
    }
    
	protected synchronized void execute_ListSend() throws Exception { 

		update_thread_status("E0");
		
		if(spoolInfoList == null) {
			if(log.isDebugEnabled()) log.debug(" No Real Data.... So Skip ");
		}

		// An empty list sends nothing, and flushAll still runs.
		Iterator it = spoolInfoList.iterator();
		while(it.hasNext()) {
			// The parent's send reads mailSpoolInfo, so it is set before each call.
			mailSpoolInfo = (SpoolInfo)it.next();
		    super.execute_ListSend();
		    try{ Thread.sleep(100); }catch(Exception sleep){}		    
		}
		// Flushes every buffered agent pool once all spools have been handed over.
		BufferedAgentPool.flushAll();
    }
	
    protected void execute_Finish() throws Exception { 
    	update_thread_status("F0");
	}
    
	protected boolean execute_StopCheck(){
		// Always false, so this check never stops the task.
		return false;
	}    

    public void doErrorProcess(Throwable thr) {
    	log.error(getName(), thr);
    	// MAIL_ID holds the last value set by list make or list load, or "" if neither set one.
    	Reporter.report("[" + MAIL_ID + "] " + POST_ID, getName(), "mailsendtask.exec.err", thr);
    }

}
