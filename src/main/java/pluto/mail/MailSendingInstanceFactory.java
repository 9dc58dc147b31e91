package pluto.mail;

import java.util.Properties;

import pluto.config.eMsSystem;

/**
 * Makes a send task's parts: 5 its content producer (the task's CONTENT_PD, else the settings'
 * content.pd.class), 6 its list maker (LIST_MAKER, else list.maker.class).
 */
public class MailSendingInstanceFactory {

	public static Object getInstance(Properties prop, short type) throws Exception {
		String name = type == 5 ? prop.getProperty("CONTENT_PD", eMsSystem.getProperty("content.pd.class"))
				: type == 6 ? prop.getProperty("LIST_MAKER", eMsSystem.getProperty("list.maker.class")) : null;
		if (name == null || name.trim().length() == 0) {
			throw new IllegalArgumentException("NO CLASS FOR INSTANCE TYPE " + type);
		}
		return Class.forName(name.trim()).getDeclaredConstructor().newInstance();
	}
}
