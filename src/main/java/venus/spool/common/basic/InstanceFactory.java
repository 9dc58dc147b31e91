package venus.spool.common.basic;

import java.util.Properties;

import pluto.config.eMsSystem;

/**
 * Makes a send task's spool maker, type 7: the task's SPOOL_CONTROL, else the settings'
 * spool.control.class.
 */
public class InstanceFactory {

	public static Object getInstance(Properties prop, short type) throws Exception {
		if (type != 7) {
			throw new IllegalArgumentException("NO CLASS FOR INSTANCE TYPE " + type);
		}
		String name = prop.getProperty("SPOOL_CONTROL", eMsSystem.getProperty("spool.control.class"));
		return Class.forName(name.trim()).getDeclaredConstructor().newInstance();
	}
}
