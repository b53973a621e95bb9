package com.wm.adapter.wmjdbc.notifications.monitors.as400.impl;

import com.wm.adapter.wmjdbc.connection.ConnectionInfo;
import com.wm.adapter.wmjdbc.notifications.monitors.as400.AS400V4Manager;

import java.lang.reflect.Constructor;

import javax.resource.ResourceException;

/**
 * AS400V4ImplManager is to load the AS/400 implementation class to create (drop) 
 * the trigger's files on the host.
 * <br>The V4 implementation supports AS/400 V4.
 */
public class AS400V4ImplManager implements AS400V4Manager {
	
	/**Implementation class of  AS400Executor*/
	private final String as400ExecutorClass =  "com.wm.adapter.wmjdbc.notifications.monitors.as400.impl.AS400Executor";
	
	/**
	 * Load the implementation class and call the createTrigger method of the class.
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
			ConnectionInfo cInfo) throws ResourceException {
		
		try {
			// A new executor, and so a new AS400 host object, is built for every call.
			AS400Executor exe = getExecutorInstance(cInfo);
			try {
				exe.createTrigger(sourceLibrary, sourceTable, triggerType, triggerPhysicalFile, 
						          triggerMember, triggerContents, triggerProgram, cInfo);
			} finally {
				exe.disconnect();
			}
		} catch (Exception e) {
			// Every failure, including a ResourceException from the executor or a reflection
			// error, is wrapped in a new ResourceException.
			throw new ResourceException(e);
		}
	}

	/**
	 * Load the implementation class and call the dropTrigger method of the class.
	 */
	public void dropTrigger(String sourceLibrary, String sourceTable, String triggerType,
			String triggerPhysicalFile, String triggerProgram,
			ConnectionInfo cInfo) throws ResourceException {
		
		try {
			AS400Executor exe = getExecutorInstance(cInfo);
			try {
				exe.dropTrigger(sourceLibrary, sourceTable, triggerType, triggerPhysicalFile, 
						        triggerProgram, cInfo);
			} finally {
				exe.disconnect();
			}
		} catch (Exception e) {
			throw new ResourceException(e);
		}
	}	
	
	/**
	 * Load class and create an instance of AS400Executor(V4 impl).
	 * 
	 * @param cInfo - connection information.
	 * @return - an instance of AS400Executor(V4 impl).
	 */
	private AS400Executor getExecutorInstance(ConnectionInfo cInfo) throws Exception  {
		ClassLoader classLoader= cInfo.getConnectionClassLoader();	
		// Loaded through the connection's class loader without running static initializers. The
		// cast below only succeeds if that loader resolves this same AS400Executor class;
		// otherwise a ClassCastException surfaces wrapped in ResourceException.
		Class<?> executorClass = Class.forName(as400ExecutorClass, false, classLoader);
		// Must match AS400Executor's public constructor (host, user, password).
		Constructor<?> constructor = executorClass.getConstructor(String.class, String.class, String.class);
		return (AS400Executor)constructor.newInstance(cInfo.getHost(), cInfo.getUsername(), cInfo.getPassword());
	}		
}
