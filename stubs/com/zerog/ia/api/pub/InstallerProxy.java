/*
 * Plain stand-in for the InstallAnywhere installer host API (com.zerog.ia.api.pub), which is not
 * served: the installer's handle given to a custom code action, here only its variables.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy {

	private static final Pattern VARIABLE = Pattern.compile("\\$([^$]+)\\$");

	private final Map<String, String> variables = new HashMap<String, String>();

	/** Sets the installer variable name (written $name$ in text), e.g. USER_INSTALL_DIR. */
	public void setVariable(String name, String value) {
		variables.put(name, value);
	}

	/**
	 * Returns text with every $NAME$ replaced by the value of variable NAME. A variable that was
	 * never set is left as written.
	 */
	public String substitute(String text) {
		if (text == null) return null;
		Matcher m = VARIABLE.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			String value = variables.get(m.group(1));
			m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
