package com.wm.adapter.wmjdbc.notifications.monitors.as400.impl;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.IFSFileOutputStream;
import com.wm.adapter.wmjdbc.JDBCAdapter;
import com.wm.adapter.wmjdbc.connection.ConnectionInfo;
import com.wm.adapter.wmjdbc.connection.JDBCConstants;
import com.wm.adapter.wmjdbc.connection.Util;

import java.sql.SQLException;
import java.util.StringTokenizer;

import javax.resource.ResourceException;

/**
 * AS400Executor supports DDL for AS/400 (V4 implementation)
 */
public class AS400Executor implements JDBCConstants {

	/** AS/400 host */
	private AS400 sys;

	/** Command executor */
	private CommandCall cmd;

	/**
	 * Fixed length of contents which will be generated in C member for trigger
	 * procedure
	 */
	private static final int LINE_LENGTH = 80;

	/** Converter which can convert byte array to string or vice versa */
	private AS400Text textConverter;

	/**
	 * Constructor
	 * 
	 * @param host
	 *            - host.
	 * @param user
	 *            - user ID.
	 * @param password
	 *            - password.
	 */
	public AS400Executor(String host, String user, String password) {
		sys = new AS400(host, user, password);
		// The converter is fixed at LINE_LENGTH characters in the host's CCSID, so padString pads
		// or cuts every line to exactly that length before conversion.
		textConverter = new AS400Text(LINE_LENGTH, sys);
		cmd = new CommandCall(sys);
	}

	/**
	 * Run the command on AS/400 host and check whether the command is executed
	 * successfully. If failed, throw exception with the message of command
	 * executed on host.
	 * 
	 * @param command
	 *            - command needn't any parameter
	 */
	protected void callAS400(String command) throws SQLException,
			ResourceException {

		try {
			Util.logDebug4(112, command);
			boolean ok = cmd.run(command);
			if (!ok) {
				AS400Message[] messagelist = cmd.getMessageList();
				String code = "";
				String msg = "";
				// The SQL state is always the first message's ID, while the reason text joins the
				// ID and text of every message.
				for (int i = 0; i < messagelist.length; i++) {
					// Show each message
					code = messagelist[0].getID();
					msg += messagelist[i].getID() + "  "
							+ messagelist[i].getText() + "  ";
				}
				throw new SQLException(msg, code);
			}
		} catch (SQLException se) {
			// Rethrown unchanged so the host messages are not wrapped by the generic handler
			// below.
			throw se;
		} catch (Exception e) {
			e.printStackTrace();
			// Failures other than a rejected command, such as connection or sign-on errors, become
			// adapter error 401 carrying the command text.
			throw JDBCAdapter.getInstance().createAdapterException(
					401, new String[] { cmd.getCommand() }, e);
		}
	}

	/**
	 * Disconnect the connection to the host.
	 */
	public void disconnect() throws ResourceException {
		sys.disconnectAllServices();
	}

	/**
	 * Create the source physical file which holds the C member for trigger
	 * procedure.
	 */
	public void createPhysicalFile(String sLib, String sFile)
			throws SQLException, ResourceException {

		// Source physical files prefix each record with a 6-byte sequence number and a 6-byte
		// date, so RCDLEN(92) leaves 92 - 12 = 80 bytes of source text, which matches LINE_LENGTH.
		callAS400("CRTSRCPF FILE(" + sLib + "/" + sFile
				+ ") RCDLEN(92) TEXT( 'Automatic Notification Trigger' ) ");
	}

	/**
	 * Add a member to the file defined in the library.
	 * 
	 * @param sLib
	 *            - library name.
	 * @param sFile
	 *            - file name.
	 * @param sMember
	 *            - member name.
	 */
	public void createFileMember(String sLib, String sFile, String sMember)
			throws SQLException, ResourceException {

		callAS400("ADDPFM FILE(" + sLib + "/" + sFile + ") MBR(" + sMember
				+ ") SRCTYPE(C)");
	}

	/**
	 * Compile C member to get C trigger program.
	 * 
	 * @param sLib
	 *            - library name.
	 * @param sFile
	 *            - file name.
	 * @param trgPgm
	 *            - program name.
	 * @param sMember
	 *            - member name.
	 */
	public void compileTrigPgm(String sLib, String sFile, String trgPgm,
			String sMember) throws SQLException, ResourceException {

		callAS400("CRTSQLCI OBJ(" + sLib + "/" + trgPgm + ") SRCFILE(" + sLib
				+ "/" + sFile + ") SRCMBR(" + sMember
				+ ") OBJTYPE(*PGM) COMMIT(*ALL) OUTPUT(*PRINT)");
	}

	/**
	 * Bind trigger program.
	 * 
	 * @param sLib
	 *            - library name.
	 * @param trgPgm
	 *            - program name.
	 */
	public void bindTrigPgm(String sLib, String trgPgm) throws SQLException,
			ResourceException {

		callAS400("CRTPGM PGM(" + sLib + "/" + trgPgm + ") ACTGRP(*CALLER)");
	}

	/**
	 * Add the trigger definition on AS/400.
	 * 
	 * @param trigType
	 *            - trigger type includes INSERT, UPDATE, DELETE.
	 * @param sLib
	 *            - library name.
	 * @param sTable
	 *            - table name.
	 * @param trgPgm
	 *            - trigger procedure name.
	 */
	public void addTrigDef(String trigType, String sLib, String sTable,
			String trgPgm) throws SQLException, ResourceException {

		// RPLTRG(*YES) replaces any existing after trigger for the same event on this table
		// instead of failing.
		callAS400("ADDPFTRG FILE(" + sLib + "/" + sTable
				+ ") TRGTIME(*AFTER) TRGEVENT(" + trigType + ") PGM(" + sLib
				+ "/" + trgPgm + ") RPLTRG(*YES) ALWREPCHG(*YES) ");
	}

	/**
	 * Write the contents to file on host.
	 * 
	 * @param host
	 *            - host.
	 * @param dest
	 *            - destination.
	 * @param triggerText
	 *            - contents.
	 */
	public void writeFile(AS400 host, String dest, String triggerText)
			throws ResourceException {

		try {
			IFSFileOutputStream outFile = new IFSFileOutputStream(host, dest);
			// Each newline-separated token becomes one 80-character record. StringTokenizer
			// collapses consecutive delimiters, so blank lines produce no record, and a carriage
			// return before a newline stays in the token.
			StringTokenizer st = new StringTokenizer(triggerText, "\n");
			try {
				while (st.hasMoreTokens()) {
					outFile.write(textConverter.toBytes(padString(st.nextToken(),
							LINE_LENGTH)));
				}
			} finally {
				outFile.close();
			}
		} catch (Exception e) {
			throw JDBCAdapter.getInstance().createAdapterException(
					402, e);
		}
	}

	/**
	 * Create trigger for specified table.<br>
	 * We simply add 'after' column trigger procedure into C member, and compile
	 * the member to get .PGM trigger procedure. Then add the related trigger
	 * definition to the table.
	 * 
	 * @param sourceLibrary
	 *            - table library.
	 * @param sourceTable
	 *            - table name.
	 * @param triggerType
	 *            - trigger type, include UPDATE, INSERT, DELETE.
	 * @param triggerPhysicalFile
	 *            - trigger physical file.
	 * @param triggerMember
	 *            - trigger member.
	 * @param triggerContents
	 *            - trigger procedure.
	 * @param triggerProgram
	 *            - trigger procedure name.
	 * @param cInfo
	 *            - connection information.
	 */
	public void createTrigger(String sourceLibrary, String sourceTable,
			String triggerType, String triggerPhysicalFile,
			String triggerMember, String triggerContents,
			String triggerProgram, ConnectionInfo cInfo)
			throws ResourceException {

		try {
			// The order matters: the member is written before compiling, and the program must
			// exist before ADDPFTRG names it. An SQLException from any step skips the steps after
			// it and leaves what was already created on the host.
			createPhysicalFile(sourceLibrary, triggerPhysicalFile);
			createFileMember(sourceLibrary, triggerPhysicalFile, triggerMember);
			// IFS path of the member just added; the file and member must exist before writeFile
			// can open it.
			String destination = "/QSYS.LIB/" + sourceLibrary + ".LIB/"
					+ triggerPhysicalFile + ".FILE/" + triggerMember + ".MBR";

			writeFile(sys, destination, triggerContents);
			compileTrigPgm(sourceLibrary, triggerPhysicalFile, triggerProgram,
					triggerMember);
			addTrigDef(triggerType, sourceLibrary, sourceTable, triggerProgram);

		} catch (SQLException se) {
			cInfo.handleSQLException(403, null, se);
			se.printStackTrace();
		}
	}

	/**
	 * Remove the trigger definition from the table.
	 * 
	 * @param sLib
	 *            - table library.
	 * @param sTable
	 *            - table name.
	 * @param trigType
	 *            - trigger type, including UPDATE, INSERT, DELETE.
	 */
	public void removeTrigDef(String sLib, String sTable, String trigType)
			throws SQLException, ResourceException {

		callAS400("RMVPFTRG FILE(" + sLib + "/" + sTable
				+ ") TRGTIME(*AFTER) TRGEVENT(" + trigType + ") ");
	}

	/**
	 * Delete trigger procedure file.
	 * 
	 * @param sLib
	 *            - library name.
	 * @param trigPgm
	 *            - trigger procedure name.
	 */
	public void deleteTrigPgm(String sLib, String trigPgm) throws SQLException,
			ResourceException {

		callAS400("DLTPGM PGM(" + sLib + "/" + trigPgm + ") ");
	}

	/**
	 * Delete trigger physical file.
	 * 
	 * @param sLib
	 *            - library name.
	 * @param sFile
	 *            - file name.
	 */
	public void deleteTrigFile(String sLib, String sFile) throws SQLException,
			ResourceException {

		callAS400("DLTF FILE(" + sLib + "/" + sFile + ") ");
	}

	/**
	 * Drop a trigger on specified table.
	 * 
	 * @param sourceLibrary
	 *            - table library.
	 * @param sourceTable
	 *            - table name.
	 * @param triggerType
	 *            - trigger type, includes UPDATE, INSERT, DELETE.
	 * @param triggerPhysicalFile
	 *            - physical file where trigger procedure located.
	 * @param triggerProgram
	 *            - trigger procedure name.
	 * @param cInfo
	 *            - connection information.
	 */
	public void dropTrigger(String sourceLibrary, String sourceTable,
			String triggerType, String triggerPhysicalFile,
			String triggerProgram, ConnectionInfo cInfo)
			throws ResourceException {

		try {
			// The trigger definition is removed first, then its program, then the source file; a
			// failure stops the remaining steps.
			removeTrigDef(sourceLibrary, sourceTable, triggerType);
			deleteTrigPgm(sourceLibrary, triggerProgram);
			deleteTrigFile(sourceLibrary, triggerPhysicalFile);
		} catch (SQLException ex) {
			ex.printStackTrace();
			cInfo.handleSQLException(404, null, ex);
		}
	}

	/**
	 * Make the string to be fixed length.
	 * 
	 * @param in
	 *            - input string.
	 * @param len
	 *            - fixed length.
	 * @return - string with the fixed length.
	 */
	private String padString(String in, int len) {
		// Longer lines are cut to len and shorter ones get trailing spaces, so a 6-character line
		// gains 74 spaces to reach 80.
		if (in.length() > len) {
			in = in.substring(0, len);
		} else {
			int padLength = len - in.length();
			for (int i = 0; i < padLength; i++) {
				in = in + " ";
			}
		}
		return in;
	}
}
