package pluto.ioutil;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

import pluto.lang.eMsLocale;

public class FileUtil {
	/** A local file's text, in the settings' file charset. */
	public static String readLocal(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
	}
}
