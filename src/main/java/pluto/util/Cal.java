package pluto.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Cal {
	/**
	 * The time to the millisecond as yyyyMMddHHmmssSSS, used to tell names and files apart.
	 */
	public static String getSerialDate() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	public static String getDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	public static String getDayDate() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
