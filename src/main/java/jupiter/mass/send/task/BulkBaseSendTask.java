/*
 * Bulk mail sender built on SingleBaseSendTask. setTaskProperty sets the post identity and work
 * file ID. execute_ListSend then pulls spool lines from a Popper and drops empty, malformed,
 * filtered and DNS-unknown lines. It groups the rest by domain in a MultiRcptDomainGroupingManager
 * and pushes each finished group's result into that domain's "bulk" BufferedAgentPool. After the
 * last line, leftover groups are pushed and the pools flushed. A stop signal checked during
 * reading ends the run with SendStopException.
 */
package jupiter.mass.send.task;

import java.util.Enumeration;
import java.util.Properties;

import jupiter.common.pool.BufferedAgentPool;
import jupiter.mass.send.basic.SendStopException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.eMsLocale;
import pluto.log.ErrorSpoolLogger;
import pluto.mail.DomainFullException;
import pluto.mail.MultiRcptDomainGroupingManager;
import pluto.mail.MultiRcptInfo;
import pluto.mail.mx.LookupCacheManager;
import pluto.mail.mx.exception.NameNotKnownException;
import pluto.panopticon.monitor.MailSendDomainFilter;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolingManager;
import venus.spool.common.popper.NoSpoolFileException;
import venus.spool.common.popper.Popper;

/**
 * 대량 발송을 위한 메시지 발송 클래스.<br>
 * 대량(Bulk) 발송용으로 사용되는 메시지 발송 클래스로서 Spool File Scan 및<br>
 * 도메인 그룹핑을 통한 메시지 발송을 수행한다.
 * 
 * @see SingleBaseSendTask
 * 
 */
public class BulkBaseSendTask extends SingleBaseSendTask {
	private static final Logger log = LoggerFactory.getLogger(BulkBaseSendTask.class);


	/**
	 * Constructor for BulkBaseSendTask
	 * 
	 * @exception java.lang.Exception
	 *                Exception occurred during the initialization.
	 */
	public BulkBaseSendTask() throws Exception {
		super();
	}

	/**
	 * 메시지 전송을 위한 구성 요소를 설정한다.
	 * @param prop 설정정보
	 */
	public void setTaskProperty(Properties prop) {
		// POST_ID is required: WORK_FILE_ID is built with POST_ID.concat, which throws on null.
		TASK_PROPERTY		= prop;
		POST_ID				= TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE		= TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE			= TASK_PROPERTY.getProperty("LIST_TABLE");
		this.setTaskID(POST_ID);
		this.setName(POST_ID+"_BulkBaseSendTask");
		// For example, POST_ID "P1" gives "P1_real_bulk_" followed by the serial date.
		WORK_FILE_ID		= POST_ID.concat("_real_bulk_").concat(Cal.getSerialDate());
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
	}

	/**
	 * Spool 파일을 읽어 도메인별로 그룹핑한 뒤 발송 Pool에 등록한다.<br>
	 * 중지 신호는 STOP_CHECK_RECYCLE 건마다 확인한다.
	 */
	protected synchronized void execute_ListSend()
			throws Exception {
		// With spool info present, a fresh Popper covers its spool files; NoSpoolFileException
		// ends the run without sending, and without spool info SPOOL_POPPER keeps its prior value.
		if (mailSpoolInfo != null) {
			SPOOL_POPPER	= Popper.getInstance();
			try {
				SPOOL_POPPER.init(SPOOL_DIRECTORY, mailSpoolInfo.getSpoolFilesInfo());
			}
            catch (NoSpoolFileException thw) {
                // spool 파일이 없으면 그냥 종료
                return;
            }
		}
		

		// 발송할 데이터가 없는 경우
		if (SPOOL_POPPER == null) {
			if (log.isDebugEnabled()) {
				log.debug("No Real Data.... So Skip");
			}
			return;
		}

		MultiRcptDomainGroupingManager _DOMAIN_MANAGER_	= new MultiRcptDomainGroupingManager();
		String _NEXT_SPOOL_						= null;
		MultiRcptInfo _RCPT_TARGET_LIST_		= null;
		int _SEND_COUNT_						= 0;
		while ((_NEXT_SPOOL_ = (String) SPOOL_POPPER.next()) != null) {
			if (log.isDebugEnabled()) {
				log.debug("READ SPOOL:"+_NEXT_SPOOL_);
			}
			// 빈 SPOOL 건너뜀
			if (_NEXT_SPOOL_.trim().length() < 1) {
				if (log.isDebugEnabled()) {
					log.debug("SKIP LENGTH 0 SPOOL:"+_NEXT_SPOOL_);
				}
				continue;
			}

			// STOP_CHECK_RECYCLE 건마다 중지 신호 확인
			if (_SEND_COUNT_++ > this.STOP_CHECK_RECYCLE) {
				if (this.execute_StopCheck()) {
					throw new SendStopException(getName()+" receive stop signal");
				}
				else {
					_SEND_COUNT_ = 0;
				}
			}

			try {
				// 도메인 얻기
				String domain = SPOOL_ANALYZER.pickupDomain(_NEXT_SPOOL_);

				// 도메인 오류
				if (domain == null) {
					if (log.isDebugEnabled()) {
						log.debug("SKIP DOMAIN ERROR:"+_NEXT_SPOOL_);
					}
					// A line with no readable domain is handed to the syntax-error path and not
					// grouped.
					processSyntaxErrorSpool(_NEXT_SPOOL_);
					continue;
				}

				// 필터 대상 도메인 거부
				if (MailSendDomainFilter.isFilterPresent() && MailSendDomainFilter.isTargetDomain(domain)) {
					passRejectDomain(_NEXT_SPOOL_);
					if (log.isDebugEnabled()) {
						log.debug("MailSendDomainFilter Reject:"+_NEXT_SPOOL_);
					}
					continue;
				}

				// DNS 조회에 실패한 도메인은 건너뜀
				DOMAIN_NOT_FOUND_EXCEPTION = LookupCacheManager.isInvalidDomain(domain);
				if (DOMAIN_NOT_FOUND_EXCEPTION != null && DOMAIN_NOT_FOUND_EXCEPTION instanceof NameNotKnownException) {
					this.passDomainNotFound(_NEXT_SPOOL_, DOMAIN_NOT_FOUND_EXCEPTION);
					if (log.isDebugEnabled()) {
						log.debug("DOMAIN_NOT_FOUND_EXCEPTION SKIP:"+_NEXT_SPOOL_);
					}
					continue;
				}

				try {
					// Returns a finished group ready to send, or null while the domain is still
					// collecting recipients.
					_RCPT_TARGET_LIST_ = _DOMAIN_MANAGER_.addMultipleRcptElement(_NEXT_SPOOL_, domain);
				}
				catch (DomainFullException e) {
					if (log.isDebugEnabled()) {
						log.debug("DomainFullException !!!");
					}
					// 도메인 관리자가 가득 차면 모아둔 결과를 모두 Pool에 등록
					BufferedAgentPool pool = null;
					String result = null;
					MultiRcptInfo rcptInfo = null;
					Enumeration myEnum = _DOMAIN_MANAGER_.elements();
					while (myEnum.hasMoreElements()) {
						rcptInfo = (MultiRcptInfo) myEnum.nextElement();
						if ((result = rcptInfo.getResult()) == null) {
							_DOMAIN_MANAGER_.remove(rcptInfo.getDomain());
						}
						else {
							pool = getBufferedObjectPool(rcptInfo.getDomain());
							if (log.isDebugEnabled()) {
								log.debug("regist:"+result);
							}
							pool.push(result);
						}
					}
					continue;
				}

				// 아직 도메인 묶음이 완성되지 않음
				if (_RCPT_TARGET_LIST_ == null) {
					if (log.isDebugEnabled()) {
						log.debug("REGIST DOMAIN CONTINUE:"+_NEXT_SPOOL_);
					}
					continue;
				}

				// The pool is chosen by the group's domain, so each domain's results queue
				// separately.
				BufferedAgentPool pool = getBufferedObjectPool(_RCPT_TARGET_LIST_.getDomain());

				if (log.isDebugEnabled()) {
					log.debug("regist:"+_RCPT_TARGET_LIST_.getResult());
				}


				pool.push(_RCPT_TARGET_LIST_.getResult());
			}
			catch (OutOfMemoryError outError) {
				if (log.isDebugEnabled()) {
					log.debug("outof memory..!!!!");
				}
				log.error("OOM error", outError);
				System.gc();
				try {
					Thread.sleep(eMsLocale.OUT_OF_MEMORY_ERROR_INTERVAL);
				}
				catch (Exception e) {
				}

				try {
					SpoolingManager.registSpool(_NEXT_SPOOL_);
				}
				catch (Exception e) {
				}
			}
			catch (Throwable err) {
				log.error("error", err);
				// Any other error sends the line to the error spool.
				ErrorSpoolLogger.put(_NEXT_SPOOL_);
			}
		}

		// Partial groups left after the last line are pushed the same way, then the manager is
		// cleared.
		BufferedAgentPool pool = null;
		String result = null;
		MultiRcptInfo rcptInfo = null;
		Enumeration myEnum = _DOMAIN_MANAGER_.elements();
		while (myEnum.hasMoreElements()) {
			rcptInfo = (MultiRcptInfo) myEnum.nextElement();
			if ((result = rcptInfo.getResult()) == null) {
				_DOMAIN_MANAGER_.remove(rcptInfo.getDomain());
			}
			else {
				pool = getBufferedObjectPool(rcptInfo.getDomain());
				if (log.isDebugEnabled()) {
					log.debug("regist:"+result);
				}
				pool.push(result);
			}
		}
		_DOMAIN_MANAGER_.clear();

		if (log.isDebugEnabled()) {
			log.debug("EXEC BufferedAgentPool.flushAll()");
		}
		// The flush runs only after every leftover group has been pushed.
		BufferedAgentPool.flushAll();

		if (log.isDebugEnabled()) {
			log.debug("EXEC execute_ListSend [OK]");
		}
	}

	protected BufferedAgentPool getBufferedObjectPool(String domain) throws Exception{
		// Pools are keyed by the "bulk" type and the domain; subclasses can override this to route
		// elsewhere.
		return BufferedAgentPool.getBufferedObjectPool("bulk", domain);
	}

}
