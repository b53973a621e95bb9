package com.wm.adapter.wmjdbc.connection;

import com.wm.adapter.wmjdbc.JDBCAdapter;

import java.sql.SQLException;

import javax.resource.ResourceException;

/**
 * ConnectionInfo holds the host and the sign-on of a connection, and turns its
 * SQL failures into adapter errors.
 */
public class ConnectionInfo {

	/** Host name */
	private String host;

	/** User ID */
	private String username;

	/** Password */
	private String password;

	/**
	 * Constructor
	 * 
	 * @param host
	 *            - host.
	 * @param username
	 *            - user ID.
	 * @param password
	 *            - password.
	 */
	public ConnectionInfo(String host, String username, String password) {
		this.host = host;
		this.username = username;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Get the class loader of the adapter's classes.
	 * 
	 * @return - the loader that loaded the adapter.
	 */
	public ClassLoader getConnectionClassLoader() {
		return ConnectionInfo.class.getClassLoader();
	}

	/**
	 * Throw the adapter error for a failed SQL operation.
	 * 
	 * @param code
	 *            - error code.
	 * @param params
	 *            - message parameters, may be null.
	 * @param e
	 *            - the SQL failure.
	 */
	public void handleSQLException(int code, String[] params, SQLException e)
			throws ResourceException {
		throw JDBCAdapter.getInstance().createAdapterException(code, params, e);
	}
}
