package com.wm.adapter.wmjdbc.connection;

import com.wm.adapter.wmjdbc.JDBCAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Util holds the adapter's logging helpers.
 */
public class Util {

	/** The adapter's logger */
	private static final Logger logger = Logger.getLogger("com.wm.adapter.wmjdbc");

	/**
	 * Log the text of a message code at debug level 4.
	 * 
	 * @param code
	 *            - message code.
	 * @param param
	 *            - message parameter.
	 */
	public static void logDebug4(int code, String param) {
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(JDBCAdapter.getInstance().getMessage(code,
					new String[] { param }));
		}
	}
}
