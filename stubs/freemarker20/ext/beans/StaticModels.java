/*
 * Stand-in for the old repackaged FreeMarker (freemarker20): the static members of Java classes
 * for templates ("statics"), handed on to org.freemarker.
 */
package freemarker20.ext.beans;

import freemarker.ext.beans.BeansWrapperBuilder;
import freemarker.template.Configuration;
import freemarker.template.TemplateHashModel;

public class StaticModels {
	public static final TemplateHashModel INSTANCE = new BeansWrapperBuilder(Configuration.VERSION_2_3_33).build().getStaticModels();
}
