package com.wm.adapter.wmjdbc.notifications.monitors.as400;

import com.wm.adapter.wmjdbc.connection.ConnectionInfo;

import javax.resource.ResourceException;

/**
 * AS400V4Manager creates and drops the notification trigger's files on an
 * AS/400 V4 host.
 */
public interface AS400V4Manager {

	/**
	 * Create the trigger on a table.
	 * 
	 * @param sourceLibrary - table library.
	 * @param sourceTable - table name.
	 * @param triggerType - trigger type, including UPDATE, INSERT, DELETE.
	 * @param triggerPhysicalFile - physical file where trigger procedure located.
	 * @param triggerMember - source member where trigger procedure located.
	 * @param triggerContents - trigger procedure.
	 * @param triggerProgram - trigger procedure name.
	 * @param cInfo - connection information.
	 */
	public void createTrigger(String sourceLibrary, String sourceTable, String triggerType,
			String triggerPhysicalFile, String triggerMember,
			String triggerContents, String triggerProgram,
			ConnectionInfo cInfo) throws ResourceException;

	/**
	 * Drop the trigger from a table.
	 * 
	 * @param sourceLibrary - table library.
	 * @param sourceTable - table name.
	 * @param triggerType - trigger type, including UPDATE, INSERT, DELETE.
	 * @param triggerPhysicalFile - physical file where trigger procedure located.
	 * @param triggerProgram - trigger procedure name.
	 * @param cInfo - connection information.
	 */
	public void dropTrigger(String sourceLibrary, String sourceTable, String triggerType,
			String triggerPhysicalFile, String triggerProgram,
			ConnectionInfo cInfo) throws ResourceException;
}
