// Stand-in for the maker's i18n library, which no registry serves: a small working replacement
// holding only the members this project calls. Messages go to java.util.logging.
package com.ixravio.common.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Translates and logs the messages of one owner class. Keys are looked up in the resource bundle named after the owner
 * class, if there is one; a key with or without a leading dot is the same key. A missing key uses the default pattern.
 */
public final class I18N {

	private final Class<?> owner;
	private final Logger logger;

	I18N(Class<?> owner) {
		this.owner = owner;
		this.logger = Logger.getLogger(owner.getName());
	}

	/**
	 * @return the pattern of {@code key} (or {@code defaultPattern}) formatted with {@code args} in the MessageFormat
	 *         style.
	 */
	public String translate(String key, String defaultPattern, Object... args) {
		String pattern = defaultPattern;
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader());
			String name = key.startsWith(".") ? key.substring(1) : key;
			if (bundle.containsKey(name)) {
				pattern = bundle.getString(name);
			} else if (bundle.containsKey("." + name)) {
				pattern = bundle.getString("." + name);
			}
		} catch (MissingResourceException e) {
			// no translations for this owner: the default pattern applies
		}
		return args == null || args.length == 0 ? pattern : MessageFormat.format(pattern, args);
	}

	public void trace(String message, Object... args) {
		log(Level.FINER, message, null, args);
	}

	public void trace(String message, Throwable t, Object... args) {
		log(Level.FINER, message, t, args);
	}

	public void error(String key, String defaultPattern, Object... args) {
		logKeyed(Level.SEVERE, key, defaultPattern, null, args);
	}

	public void error(String key, String defaultPattern, Throwable t, Object... args) {
		logKeyed(Level.SEVERE, key, defaultPattern, t, args);
	}

	public void log(String key, String defaultPattern, Object... args) {
		logKeyed(Level.INFO, key, defaultPattern, null, args);
	}

	private void logKeyed(Level level, String key, String defaultPattern, Throwable t, Object... args) {
		if (logger.isLoggable(level)) {
			log(level, translate(key, defaultPattern, args), t);
		}
	}

	private void log(Level level, String message, Throwable t, Object... args) {
		// arguments are formatted only when the level is on: callers pass costly objects
		if (logger.isLoggable(level)) {
			LogRecord record = new LogRecord(level, args == null || args.length == 0 ? message : MessageFormat.format(message, args));
			record.setLoggerName(logger.getName());
			record.setSourceClassName(owner.getName());
			record.setThrown(t);
			logger.log(record);
		}
	}
}
