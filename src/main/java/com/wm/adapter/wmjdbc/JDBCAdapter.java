package com.wm.adapter.wmjdbc;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.resource.ResourceException;

/**
 * JDBCAdapter is the adapter's single instance. It holds the message texts of the
 * adapter's codes and builds the adapter's exceptions from them.
 */
public class JDBCAdapter {

	/** The single instance of the adapter */
	private static final JDBCAdapter instance = new JDBCAdapter();

	/** Message texts, keyed by message code */
	private final ResourceBundle messages = ResourceBundle
			.getBundle("com.wm.adapter.wmjdbc.JDBCAdapterMessages");

	/**
	 * Get the adapter.
	 * 
	 * @return - the single instance of the adapter.
	 */
	public static JDBCAdapter getInstance() {
		return instance;
	}

	/**
	 * Get the text of a message code with its parameters filled in.
	 * 
	 * @param code
	 *            - message code.
	 * @param params
	 *            - message parameters, may be null.
	 * @return - the message text.
	 */
	public String getMessage(int code, String[] params) {
		return MessageFormat.format(messages.getString(String.valueOf(code)),
				(Object[]) params);
	}

	/**
	 * Create the adapter exception for an error code.
	 * 
	 * @param code
	 *            - error code.
	 * @param params
	 *            - message parameters, may be null.
	 * @param cause
	 *            - the failure behind the error.
	 * @return - the exception, with the code as its error code.
	 */
	public ResourceException createAdapterException(int code,
			String[] params, Throwable cause) {
		ResourceException e = new ResourceException(getMessage(code, params),
				String.valueOf(code));
		e.initCause(cause);
		return e;
	}

	/**
	 * Create the adapter exception for an error code whose message has no
	 * parameters.
	 * 
	 * @param code
	 *            - error code.
	 * @param cause
	 *            - the failure behind the error.
	 * @return - the exception, with the code as its error code.
	 */
	public ResourceException createAdapterException(int code, Throwable cause) {
		return createAdapterException(code, null, cause);
	}
}
