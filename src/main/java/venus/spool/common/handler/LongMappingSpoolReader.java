package venus.spool.common.handler;

import java.io.ByteArrayOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads byte ranges of a long mapping file, for the isam://start,end@file mappings.
 */
public class LongMappingSpoolReader {
	private static final ConcurrentHashMap<String, LongMappingSpoolReader> READERS = new ConcurrentHashMap<String, LongMappingSpoolReader>();
	private final String path;

	private LongMappingSpoolReader(String path) {
		this.path = path;
	}

	public static LongMappingSpoolReader getInstance(String path) {
		return READERS.computeIfAbsent(path, LongMappingSpoolReader::new);
	}

	/** Bytes start (inclusive) to end (exclusive) of the file into out. */
	public void inner_get(long start, long end, ByteArrayOutputStream out) throws Exception {
		byte[] bytes = new byte[(int) (end - start)];
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			file.seek(start);
			file.readFully(bytes);
		}
		out.write(bytes);
	}
}
