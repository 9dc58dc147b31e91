/*
 * Stand-in for the old repackaged FreeMarker (freemarker20) that no registry serves: the hash of
 * a member's values, handed on to org.freemarker's SimpleHash so that templates read it as is.
 */
package freemarker20.template;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapperBuilder;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

public class SimpleHash extends freemarker.template.SimpleHash {
	private static final long serialVersionUID = 1L;

	public SimpleHash() {
		super(new DefaultObjectWrapperBuilder(Configuration.VERSION_2_3_33).build());
	}

	public void clear() {
		try {
			for (Object key : toMap().keySet()) {
				remove(String.valueOf(key));
			}
		} catch (TemplateModelException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value as text, null when absent or not text. */
	public String getAsString(String key) {
		try {
			TemplateModel value = get(key);
			return value instanceof TemplateScalarModel ? ((TemplateScalarModel) value).getAsString() : null;
		} catch (TemplateModelException e) {
			return null;
		}
	}

	public String getAsString(String key, String def) {
		String value = getAsString(key);
		return value == null ? def : value;
	}
}
