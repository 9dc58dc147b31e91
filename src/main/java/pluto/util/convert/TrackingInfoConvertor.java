package pluto.util.convert;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The tracking values put in a member's links (enc_p_id, enc_mid, enc_s_type, enc_t_close): each
 * as URL-safe Base64, so that it stands in a URL as is and the tracking server reads it back.
 */
public class TrackingInfoConvertor {
	private static String encode(Object value) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
	}

	public static String enc_MAIL_ID(String postId) { return encode(postId); }
	public static String enc_MEMBER_ID(String memberId) { return encode(memberId); }
	public static String enc_SEND_TYPE(String sendType) { return encode(sendType); }
	public static String enc_CLOSE(Object limitDate) { return encode(limitDate); }
}
