/*
 * Runs a test send of one post: it loads the content, builds and spools the recipient list, then
 * hands each spool line to a buffered agent pool chosen by domain, and records status codes
 * through an update query loaded once from SqlManager. The step methods share state through
 * fields. setTaskProperty fills TASK_PROPERTY and the IDs, execute_ListMake leaves
 * INNER_LIST_MAKER and MAPPING_HEADER_INFO for execute_ListLoad, and that sets mailSpoolInfo for
 * the send loop. List making must therefore run before list loading, and loading before sending.
 * The three rejection handlers only log, so filtered test spools are dropped.
 */
package jupiter.auto.send.task;

import java.util.Properties;

import jupiter.common.actor.ListMaker;
import jupiter.common.pool.BufferedAgentPool;
import jupiter.common.task.AbstractNoDBMailSendTask;
import jupiter.mass.send.basic.SendStopException;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;
import mercury.contents.common.producer.ContentPD;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.MailSendingInstanceFactory;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.filter.RejectFilter;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.reporter.Reporter;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.InstanceFactory;
import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.Popper;
import venus.spool.common.task.SpoolControlTask;

public class TestSendTask extends AbstractNoDBMailSendTask {
	private static final Logger log = LoggerFactory.getLogger(TestSendTask.class);
	/**
	 * Set by execute_ListMake and read by execute_ListLoad; it stays null until list making has
	 * run.
	 */
	protected ListMaker INNER_LIST_MAKER = null;
	/**
	 * Maps each list maker's ID to its mapping header; it is created on first use and passed on to
	 * the spool control task.
	 */
	protected Properties MAPPING_HEADER_INFO = null;
	/**
	 * Counts every item popped in the send loop, including empty ones that are then skipped.
	 */
	public int send_cnt = 0;

	protected String MAIL_ID = "";
	
	private static String QUERY_UPDATE_TEST_STATUS = null;
	private static String QUERY_UPDATE_PLAN_TEST_FLAG = null; 

	static {
		try {
			// Loaded once per class; any failure stops the whole JVM with exit code 1, since every
			// status update depends on this query.
			QUERY_UPDATE_TEST_STATUS = SqlManager.getQuery("TMS_EMAIL_TEST","QUERY_UPDATE_TEST_STATUS");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	public TestSendTask() throws Exception {
	}

	/**
	 * POST_ID must be present: it becomes the task ID and the prefix of WORK_FILE_ID, and a null
	 * value makes the concat throw. With MAIL_ID M1 and POST_ID P1 the name is "[M1]
	 * P1_TestSendTask"; a missing MAIL_ID shows as "NO ID".
	 */
	public void setTaskProperty(java.util.Properties prop) {
		TASK_PROPERTY = prop;
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		setTaskID(POST_ID);
		MAIL_ID = TASK_PROPERTY.getProperty("MAIL_ID", "NO ID");
		setName("[" + MAIL_ID + "] " + POST_ID + "_TestSendTask");
		WORK_FILE_ID = POST_ID.concat("_test_").concat(Cal.getSerialDate());
	}

	public void execute_initiate() throws Exception {

	}

	protected void execute_ContentLoad() throws Exception {
		// Type code 5 asks the factory for a content producer; the content info it produces is
		// stored and then registered with ContentInfoManager.
		ContentPD INNER_CONTENT_PD = (ContentPD) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 5);
		INNER_CONTENT_PD.process(TASK_PROPERTY);
		ContentInfo __CONTENT_INFO__ = INNER_CONTENT_PD.getContentInfo();
		ContentInfoManager.putContentInfo(__CONTENT_INFO__, false);
		ContentInfoManager.registContentInfo(__CONTENT_INFO__);
	}

	protected void execute_ListMake() throws Exception {
		// Type code 6 yields the list maker whose target list execute_ListLoad reads later.
		INNER_LIST_MAKER = (ListMaker) MailSendingInstanceFactory.getInstance(TASK_PROPERTY, (short) 6);
		INNER_LIST_MAKER.process(TASK_PROPERTY);

		if (MAPPING_HEADER_INFO == null)
			MAPPING_HEADER_INFO = new Properties();
		// Keyed by the maker's ID, so a second maker with the same ID replaces the earlier header.
		MAPPING_HEADER_INFO.setProperty(INNER_LIST_MAKER.getID(), INNER_LIST_MAKER.getMAPPING_HEADER());
	}

	protected void execute_ListLoad() throws Exception {
		SpoolControlTask targetTask = (SpoolControlTask) InstanceFactory.getInstance(TASK_PROPERTY, (short) 7);
		// TARGET_LIST_FILE must be in TASK_PROPERTY before setTaskProperty passes the properties
		// on; the target list is cast to String, so a maker that returns anything else, or throws
		// as DoNothingListMaker does, fails this step.
		TASK_PROPERTY.setProperty("TARGET_LIST_FILE", (String) INNER_LIST_MAKER.getTargetList() );
		targetTask.setTaskProperty(TASK_PROPERTY);
		targetTask.setMAPPING_HEADER_INFO(MAPPING_HEADER_INFO);
		targetTask.internal_execute();
		// execute_test_ListSend iterates this spool info; while it is null the send step only logs
		// and skips.
		mailSpoolInfo = targetTask.getSpoolInfo();
	}

	public void execute_initiateError(Throwable thw) {

	}

	protected void execute_Startup() throws Exception {
		// Sets status 30, with "--" passed as JOB_STATUS_NOW.
		update_test_status("30", "--");
	}

	protected void execute_SendStartUpdate() throws Exception {

	}

	protected void execute_Finish() throws Exception {
		// Sets status 40 from 30 on normal completion; doErrorProcess writes 41 from 30 instead.
		update_test_status("40", "30");
	}

	/**
	 * Both arguments go into TASK_PROPERTY first because the query's ${...} placeholders are
	 * filled from those properties, and they stay set after the call. A failure is logged under
	 * the task name and rethrown; the statement and connection are returned in the finally block
	 * whenever a connection was obtained.
	 */
	protected void update_test_status(String status, String now_status) throws Exception {
		TASK_PROPERTY.setProperty("JOB_STATUS", status);
		TASK_PROPERTY.setProperty("JOB_STATUS_NOW", now_status);

		eMsConnection conn = null;
		eMsStatement stmt = null;
		try {
			conn = ConnectionPool.getConnection();
			stmt = conn.createStatement();

			StringBuffer buffer = new StringBuffer();
			StringConvertUtil.ConvertString(buffer, QUERY_UPDATE_TEST_STATUS, TASK_PROPERTY, "${", "}", true, false);

			stmt.executeUpdate(buffer.toString());

		} catch (Exception e) {
			log.error(getName(), e);
			throw e;

		} finally {
			if (conn != null) {
				conn.recycleStatement(stmt);
				conn.recycle();
			}
		}
	}

	/**
	 * Synchronized, so two threads cannot run the send loop of the same task at once.
	 */
	protected synchronized void execute_ListSend() throws Exception {
		execute_test_ListSend();
	}

	protected synchronized void execute_test_ListSend() throws Exception {

		if (log.isDebugEnabled()) {
			log.debug("EXEC execute_test_ListSend");
		}

		if (mailSpoolInfo != null) {

			SPOOL_POPPER = Popper.getInstance();
			// Empty spool-file info means the list produced nothing to send, so the step ends
			// without error.
			if (mailSpoolInfo.getSpoolFilesInfo().isEmpty()) {
				log.debug("No Real Data.... So Skip");
				return;
			}
			try {
				SPOOL_POPPER.setTaskProp(TASK_PROPERTY);
				SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
			} catch (Exception ex) {
				// A spool that cannot be read fails the step, as the other steps do.
				log.error(getName(), ex);
				throw ex;
			}

			if (SPOOL_POPPER == null) {
				log.error("No Real Data.... So Skip");
				return;
			}

			// execute_StopCheck in this class always returns false, so the stop checks only take
			// effect in a subclass that overrides it.
			if (execute_StopCheck()) {
				throw new SendStopException(getName() + " receive stop signal");
			}

			// May be null; in that case spools skip parsing and reject filtering.
			RejectFilter instanceRejectFilter = RejectFilter.getFilterInstance(TASK_PROPERTY);

			String nextSpool = null;
			String domain = null;
			int spoolPatchCount = 0;
			BufferedAgentPool pool = null;
			while ((nextSpool = (String) SPOOL_POPPER.next()) != null) {
				send_cnt++;
				if (nextSpool == null || nextSpool.length() < 1) {
					continue;
				}
				// The post-increment makes the first spool check at once; with
				// instance_STOP_CHECK_RECYCLE of 100 the checks fall on the 1st, 101st, 201st
				// spool, and so on.
				if ((spoolPatchCount++ % instance_STOP_CHECK_RECYCLE) == 0) {
					if (execute_StopCheck()) {
						throw new SendStopException(getName() + " receive stop signal");
					}
				}
				try {

					// For SMS, LMS or PUSH, with case ignored, the lowercased type serves as the
					// pool domain, so "Lms" becomes "lms"; any other type takes the domain from
					// the spool line.
					if ("SMS".equalsIgnoreCase(TASK_PROPERTY.getProperty("SMS_TYPE"))
							|| "LMS".equalsIgnoreCase(TASK_PROPERTY.getProperty("SMS_TYPE"))
							|| "PUSH".equalsIgnoreCase(TASK_PROPERTY.getProperty("SMS_TYPE"))) {
						domain = TASK_PROPERTY.getProperty("SMS_TYPE").toLowerCase();
					} else {
						domain = SPOOL_ANALYZER.pickupDomain(nextSpool);
					}
					
					// A spool with no domain cannot be routed, so it goes to the syntax-error
					// handler.
					if (domain == null) {
						processSyntaxErrorSpool(nextSpool);
						continue;
					}
					if (MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)) {
						passRejectDomain(nextSpool);
						continue;
					}
					// The spool must be parsed before the filter can inspect it; a spool that is
					// kept is rewritten into its single-recipient form before sending.
					if (instanceRejectFilter != null) {
						SPOOL_ANALYZER.parse(nextSpool);
						if (instanceRejectFilter.isFiltered(SPOOL_ANALYZER)) {
							continue;
						}
						nextSpool = SPOOL_ANALYZER.composeSingleRcptSend();
					}
					// Only a NameNotKnownException drops the spool; any other cached lookup error
					// still lets it reach the pool.
					DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
					if (DOMAIN_NOT_FOUND_EXCEPTION != null) {
						if (DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException) {
							passDomainNotFound(nextSpool, DOMAIN_NOT_FOUND_EXCEPTION);
							continue;
						}
					} 
					// The pool is looked up by domain through getBufferedObjectPool, which a
					// subclass may override.
					pool = getBufferedObjectPool(domain);
					pool.registSpool(domain, nextSpool);
				} catch (java.lang.OutOfMemoryError outError) {
					log.error("OOM error", outError);
					System.gc();
					try { Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL); } catch (Exception e) {}
					try { SpoolingManager.registSpool(nextSpool); } catch (Exception e) {}

				} catch (java.lang.Throwable err) {
					log.error("error", err);
					ErrorSpoolLogger.put(nextSpool + " => send : " + err.toString());
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("EXEC BufferedAgentPool.flushAll()");
			}
			// Runs once after the loop so that spools still held in buffered pools are passed on
			// before the step returns.
			BufferedAgentPool.flushAll();
			if (log.isDebugEnabled()) {
				log.debug("EXEC execute_ListSend [OK]");
			}
		} else {
			log.debug("MAIL SPOOL INFO IS NULL SO SKIP..");
		}
	}

	protected boolean execute_StopCheck() {
		return false;
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception {
		return BufferedAgentPool.getBufferedObjectPool("single", domain);
	}

	/**
	 * The status update has its own catch, so a database failure cannot stop the error report that
	 * follows.
	 */
	public void doErrorProcess(Throwable thw) {
		log.error(getName(), thw);
		try {
			update_test_status("41", "30");
		} catch (Exception e) {
			log.error(getName(), e);
		}
		Reporter.report(getName(), getName(), "mailsendtask.exec.err", thw);
	}

	public void release_Resource() {

	}

	/**
	 * This handler and the two below only log, so a test spool with an unknown domain, bad syntax
	 * or a rejected domain is dropped.
	 */
	protected void passDomainNotFound(String spool, Throwable ex) throws Exception {
		log.error("TEST SPOOL DOMAIN INVALID {}", spool.concat("=>").concat(ex.toString()));
	}

	protected void processSyntaxErrorSpool(String spool) throws Exception {
		log.error("TEST SPOOL SYNTAX ERROR {}", spool);
	}

	protected void passRejectDomain(String spool) throws Exception {
		log.error("TEST SPOOL DOMAIN REJECTED {}", spool);
	}
}
