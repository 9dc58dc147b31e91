package pluto.secure.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import pluto.config.eMsSystem;

/**
 * Member data encrypted at rest: phone numbers as Base64 of AES (ECB, PKCS5 padding) under the
 * 16-byte key of the setting member.info.key.
 */
public class CryptoUtil {

	public static String deTelNum(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(eMsSystem.getProperty("member.info.key").getBytes(StandardCharsets.UTF_8), "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}
}
