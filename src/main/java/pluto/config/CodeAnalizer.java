package pluto.config;

/**
 * Reads an SMTP reply line for a step of the dialogue.
 */
public class CodeAnalizer {

	/**
	 * "continue" for a continuation line ("250-..."), "00" for the reply that the step expects,
	 * "90" for the null read ("000 ..."), the first two digits of any other reply code, and null
	 * for a line without a reply code.
	 */
	public static String searchReturnCode(String step, String line, String domain) {
		if (line == null || line.length() < 3 || !line.substring(0, 3).chars().allMatch(Character::isDigit)) {
			return null;
		}
		if (line.length() > 3 && line.charAt(3) == '-') {
			return "continue";
		}
		String code = line.substring(0, 3);
		if (code.equals(expected(step)) || ("rcpt".equals(step) && code.equals("251"))) {
			return "00";
		}
		return "000".equals(code) ? "90" : code.substring(0, 2);
	}

	private static String expected(String step) {
		switch (step) {
			case "init":
				return "220";
			case "datainit":
				return "354";
			case "quit":
				return "221";
			default:
				return "250";
		}
	}
}
