/*
 * Instead of speaking SMTP, queues each recipient for Kakao delivery by inserting a row into a
 * separate database described by the kakao.db.* system properties. work() takes one pooled
 * connection and one prepared insert for the whole call and releases them when the bin is empty or
 * an exception escapes. Each spool runs with auto-commit off: every parsed recipient is mapped by
 * setMapping, inserted and logged as sent or failed, and the batch is committed in the finally
 * block. success_process and error_process report Kakao-specific result codes.
 */
package jupiter.mass.actor;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class KakaoFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private static final Logger log = LoggerFactory.getLogger(KakaoFixedDomainSingleRcptBufferedCommunicationActor.class);
	private static final String KAKAO_DELIM = "/**KAKAO_DELIM**/";

	private static String QUERY_INSERT_KAKAO_SEND = null;
	private static ConnectInfo TARGET_CONNECT_INFO = null;
	/**
	 * Incremented on each work call and read only by the debug logs.
	 */
	private static int th_cnt = 0;

	private eMsConnection TMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;

	static {
		// Loaded once per class, so every instance shares the insert query and connection
		// settings.
		QUERY_INSERT_KAKAO_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_KAKAO_SEND");

		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}

	public KakaoFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
		super();
	}

	@Override
	protected void work() throws Exception {
		try {
			TMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
			// The query is prepared with ${ and } as its marker delimiters; the map from
			// setMapping is what executeUpdate receives for each recipient.
			PSTMT = TMS_CONNECTION.prepareStatement(QUERY_INSERT_KAKAO_SEND, "${", "}");

			th_cnt++;

			CURR_STEP = -1;
			Object NEXT_SPOOL;

			while (true) {
				if (RCPT_TO == null) {
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}
				
				if (RCPT_TO == null) {
					return;
				}
				if (log.isDebugEnabled()) { log("pop up:" + RCPT_TO.toString()); }
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) { log("split fail continue"); }
					continue;
				}
				
				log.debug("START : [th_cnt] => {} / [size] => {}", th_cnt, PARSED_RCPT_INFO.size());

				try {
					// Auto-commit is off for the whole spool so its inserts are committed together
					// in the finally block below.
					TMS_CONNECTION.setAutoCommit(false);

					long time = System.currentTimeMillis();
					
					Map<String, String> kakaoSendHash = null;
	
					while (PARSED_RCPT_INFO.size() > 0) {
						NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						
						if (!parseRcptInfo(NEXT_SPOOL)) {
							if (log.isDebugEnabled()) {log("parseRcptInfo fail continue");}
							continue;
						}
						
						// There is no session to close here, so the delay only paces the inserts.
						if (connection_delay > 0) {
							try { Thread.currentThread().sleep(connection_delay); } catch (Exception e) {}
						}
	
						start_process(RCPT_ARRAY);
	
						try {
							kakaoSendHash = setMapping(RCPT_ARRAY);
			
							// An update count above zero counts as sent; a zero count or any
							// exception, including one from setMapping, marks only this recipient
							// failed and the loop goes on.
							if (PSTMT.executeUpdate(kakaoSendHash) > 0) {
								success_process(RCPT_ARRAY);
							} else {
								error_process(RCPT_ARRAY, "KAKAO QUE INSERT CNT IS 0");
							}
						} catch (Exception e) {
							log.error("KAKAO Sender ERROR", e);
							error_process(RCPT_ARRAY, e.getMessage());
						}
					}
					
					log.debug("END : [th_cnt] => {} / [size] => {} / [loop_time] => {} ms", th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time));
				} catch (Exception e) {
					// Reached only by exceptions outside the per-recipient try; the rollback drops
					// this spool's uncommitted inserts, and the finally block still commits and
					// restores auto-commit.
					TMS_CONNECTION.rollback();
					log.error("KAKAO ERROR.", e);
					log.error("KAKAO 1TO1 - ROLLBACK!!! KAKAO 등록 오류. {}", Arrays.toString(RCPT_ARRAY));
				} finally {
					if (TMS_CONNECTION != null) {
						log.debug("COMMIT TRUE : [th_cnt] {} / [size] {}", th_cnt, PARSED_RCPT_INFO.size());
						TMS_CONNECTION.commit();
						TMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			if (TMS_CONNECTION != null) {
				TMS_CONNECTION.recycle();
			}
			if (PSTMT != null) {
				PSTMT.close();
			}
		}
	}

	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {
		// Result code 54 with return code 10 and log level 2 records the recipient as accepted by
		// the queue.
		resultLog(_AGENT_ARRAY_, "54", "10", "250 KAKAO Message accepted for send", (short) 2);
	}

	protected void error_process(String[] _AGENT_ARRAY_, String errorMessage) {
		// Result code 55 takes its return code and log level from sendState and appends the given
		// message to the text.
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "KAKAO fail " + errorMessage, sendState.getLogLevel());
	}

	/**
	 * Builds the insert parameters for the Kakao send queue from a parsed recipient row
	 * and the schedule properties of its content.
	 */
	public Map<String, String> setMapping(String[] array) throws Exception {
		// Reads the post id from index 1, member id from 2, recipient number from 3, content from
		// 4 and list table from 10 of RCPT_ARRAY.
		Map<String, String> sendHash = new HashMap<String, String>();

		String send_type = "";
		String post_id = "";
		String member_id = "";
		String from_number = "";
		String to_number = "";
		String content = "";
		String list_table = "";
		try {
			send_type = array[0];
			post_id = array[1];
			member_id = array[2];
			from_number = array[6];
			to_number = array[3];
			content = array[4];
			list_table = array[10];

			sendHash.put("MEMBER_ID", member_id);
			sendHash.put("TO_NUMBER", to_number);
			sendHash.put("POST_ID", post_id);
			sendHash.put("CONTENT", content);
			// ETC1 to ETC4 split the post and member ids at their first underscore, e.g. 12_34_5
			// gives 12 and 34_5; an id without an underscore makes substring throw, which is
			// logged and rethrown.
			sendHash.put("ETC1", post_id.substring(0, post_id.indexOf("_")));
			sendHash.put("ETC2", post_id.substring(post_id.indexOf("_") + 1));
			sendHash.put("ETC3", member_id.substring(0, member_id.indexOf("_")));
			sendHash.put("ETC4", member_id.substring(member_id.indexOf("_") + 1));
			sendHash.put("ETC5", list_table);
			sendHash.put("ETC6", "N");

			ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(post_id);
			Properties prop = sendContentInfo.getScheduleInfo();
			StringBuffer buffer = new StringBuffer(512);

			// Each schedule property is converted against the member data, but CONTENT and keys
			// already set above are skipped, so schedule values cannot replace the fixed fields.
			Enumeration<?> eNum = prop.propertyNames();
			while (eNum.hasMoreElements()) {
				String key = eNum.nextElement().toString();
				String value = prop.getProperty(key);
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

				if (key.equals("CONTENT")) {
					continue;
				}
				if (sendHash.containsKey(key)) {
					continue;
				}
				sendHash.put(key, StringUtil.trimNull(buffer));
			}

			// These are put after the loop, replacing any converted value it stored with the raw
			// property, or an empty string when absent.
			sendHash.put("BILL_CODE", prop.getProperty("BILL_CODE", ""));
			sendHash.put("TEMPLATE_CODE", prop.getProperty("TEMPLATE_CODE", ""));

			String switchYn = prop.getProperty("SWITCH_YN", "N");
			if ("Y".equals(switchYn)) {
				String kakaoContent = content.trim();
				String smsContent = "";

				// content holds the Kakao text and the fallback SMS text separated by KAKAO_DELIM;
				// without KAKAO_DELIM it is the Kakao text alone
				if(content.indexOf(KAKAO_DELIM) > -1) {
					int delimIdx = content.indexOf(KAKAO_DELIM);
					int delimLen = KAKAO_DELIM.length();

					kakaoContent = content.substring(0, delimIdx).trim();
					smsContent = content.substring((delimIdx + delimLen), content.length()).trim();
				}

				// The resend fields come from the member data rather than the schedule properties.
				sendHash.put("RESEND_TYPE", _MEMBER_HASH_.getAsString("RESEND_TYPE"));
				sendHash.put("RESEND_CALLBACK", _MEMBER_HASH_.getAsString("RESEND_CALLBACK"));
				sendHash.put("RESEND_TITLE", _MEMBER_HASH_.getAsString("RESEND_TITLE"));
				sendHash.put("RESEND_MESSAGE", smsContent);
				sendHash.put("KAKAO_CONTENT", kakaoContent);
			} else {
				// With SWITCH_YN not Y, the resend fields are blank and the untrimmed content goes
				// to Kakao as is.
				sendHash.put("RESEND_TYPE", "");
				sendHash.put("RESEND_CALLBACK", "");
				sendHash.put("RESEND_TITLE", "");
				sendHash.put("RESEND_MESSAGE", "");
				sendHash.put("KAKAO_CONTENT", content);
			}

			// Like BILL_CODE, these take the raw property value, or an empty string, over anything
			// the loop stored.
			sendHash.put("USER_ID", prop.getProperty("USER_ID", ""));
			sendHash.put("USER_DEPT", prop.getProperty("USER_DEPT", ""));
		} catch (Exception e) {
			log.error("KAKAO __KAKAO_SEND_HASH__ put Exception", e);
			log("KAKAO __KAKAO_SEND_HASH__ put Exception is " + e.getMessage());
			throw e;
		}
		return sendHash;
	}

	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY, "ALL ERROR");
		parsedListAllErrorProcess();
	}
}
