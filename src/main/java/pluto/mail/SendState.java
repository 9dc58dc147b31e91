package pluto.mail;

/**
 * The result of the last SMTP step: a message, a two-digit return code ("00" success) and the
 * relay sequence of the message under way.
 */
public class SendState {
	private String MESSAGE = null;
	private String RETURN_CODE = "00";
	private String MGS_SEQ = null;

	/** Clears message and code; the relay sequence stays for the message under way. */
	public void reset() {
		MESSAGE = null;
		RETURN_CODE = "00";
	}

	public void set(String message, String code) {
		MESSAGE = message;
		RETURN_CODE = code;
	}

	public void setMGS_SEQ(String seq) {
		MGS_SEQ = seq;
	}

	public String getMGS_SEQ() {
		return MGS_SEQ;
	}

	public String getMESSAGE() {
		return MESSAGE;
	}

	public String getRETURN_CODE() {
		return RETURN_CODE;
	}

	public boolean isError() {
		return !"00".equals(RETURN_CODE);
	}

	/**
	 * 2 success; 4 a temporary failure: a 4xx reply ("4x"), no host connected ("80"), a network
	 * error ("90"); 6 the host is unknown ("20"), which dooms the domain; 5 any other refusal, of
	 * this recipient only.
	 */
	public short getLogLevel() {
		if (!isError()) {
			return 2;
		}
		if (RETURN_CODE.startsWith("4") || "80".equals(RETURN_CODE) || "90".equals(RETURN_CODE)) {
			return 4;
		}
		return "20".equals(RETURN_CODE) ? (short) 6 : (short) 5;
	}
}
