package pluto.log;

import org.slf4j.LoggerFactory;

/**
 * Named log channels: each id is an slf4j logger named "channel." + id.
 */
public class LogChannelContainer {

	/** The org.slf4j.Logger of the channel; slf4j keeps one per name. */
	public static Object get(String id) {
		return LoggerFactory.getLogger("channel.".concat(id));
	}
}
