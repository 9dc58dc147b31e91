package jupiter.mass.log.updator;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The result counters of one POST_ID, summed over one updator run for the schedule summary.
 */
public class ScheduleTblBean {
	private final String postId;
	private int sendCnt = 0;
	private int failCnt = 0;
	private int openCnt = 0;
	private int clickCnt = 0;
	private final Map<String, Integer> errorCnt = new TreeMap<String, Integer>();

	ScheduleTblBean(String postId) {
		this.postId = postId;
	}

	void addSendCnt() { sendCnt++; }
	void addFailCnt() { failCnt++; }
	void addOpenCnt() { openCnt++; }
	void addClickCnt() { clickCnt++; }

	void addErrorCnt(String code) {
		errorCnt.merge(String.valueOf(code), 1, Integer::sum);
	}

	String getPostId() {
		return postId;
	}

	/**
	 * The values of the summary query: POST_ID, the counts, ERROR_CODES as "code:count,...", and
	 * for AUTO the WORKDAY and SEQNO that POST_ID joins with '_'.
	 */
	Properties getElement(String type) {
		Properties prop = new Properties();
		prop.setProperty("POST_ID", postId);
		prop.setProperty("SEND_CNT", String.valueOf(sendCnt));
		prop.setProperty("SUCCESS_CNT", String.valueOf(sendCnt - failCnt));
		prop.setProperty("FAIL_CNT", String.valueOf(failCnt));
		prop.setProperty("OPEN_CNT", String.valueOf(openCnt));
		prop.setProperty("CLICK_CNT", String.valueOf(clickCnt));
		StringBuilder codes = new StringBuilder();
		for (Map.Entry<String, Integer> e : errorCnt.entrySet()) {
			codes.append(codes.length() > 0 ? "," : "").append(e.getKey()).append(':').append(e.getValue());
		}
		prop.setProperty("ERROR_CODES", codes.toString());
		int idx = postId.indexOf('_');
		if ("AUTO".equals(type) && idx > 0) {
			prop.setProperty("WORKDAY", postId.substring(0, idx));
			prop.setProperty("SEQNO", postId.substring(idx + 1));
		}
		return prop;
	}

	public String toString() {
		return getElement("MASS").toString();
	}
}
