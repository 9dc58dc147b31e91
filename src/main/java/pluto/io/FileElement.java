package pluto.io;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileElement {
	/** The whole file into out, for the file:// mappings. */
	public static void putFileBodyToStream(String path, ByteArrayOutputStream out) throws Exception {
		Files.copy(Paths.get(path), out);
	}
}
