/*
 * Runs the AS400Host program from stubs/ as a separate JVM serving a fresh temporary QSYS folder,
 * then drives AS400V4ImplManager and AS400Executor against it. Results are checked through the
 * files the host leaves in that folder and through the lines it prints to its log. All tests share
 * one host, but each makes its own library folder, so no test sees another's objects. Closed
 * connections show only in the log, which is polled.
 */
package com.wm.adapter.wmjdbc.notifications.monitors.as400.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.as400.access.AS400;
import com.wm.adapter.wmjdbc.connection.ConnectionInfo;
import com.wm.adapter.wmjdbc.notifications.monitors.as400.AS400V4Manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;

import javax.resource.ResourceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Creates, drops and binds triggers on the stand-in host in stubs/, started on a fresh folder.
 */
public class AS400TriggerTest {

	private static Process host;

	/** The folder that stands for the host's QSYS */
	private static Path qsys;

	/**
	 * The host's stdout and stderr together; it is read to wait for readiness and to find command
	 * and connection lines.
	 */
	private static Path log;

	private static final ConnectionInfo cInfo = new ConnectionInfo("localhost", "QUSER", "secret");

	private final AS400V4Manager manager = new AS400V4ImplManager();

	@BeforeClass
	public static void startHost() throws Exception {
		qsys = Files.createTempDirectory("qsys");
		log = Files.createTempFile("host", ".log");
		// Starts the java launcher from java.home, which runs the source file directly; merged
		// error output means a host that fails to start shows why in the assertion at 330.
		host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/AS400Host.java", qsys.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls up to 300 times 100 ms, about 30 s, for the "ready" line, which the host prints
		// only after opening all its listening sockets.
		for (int i = 0; i < 300 && !hostLog().contains("ready"); i++) {
			Thread.sleep(100);
		}
		assertTrue(hostLog(), hostLog().contains("ready"));
	}

	@AfterClass
	public static void stopHost() {
		host.destroy();
	}

	private static String hostLog() throws IOException {
		return Files.readString(log);
	}

	/** Makes library lib holding table ORDERS, as a user would, and returns its folder. */
	private static Path library(String lib) throws IOException {
		// Creates LIB.LIB/ORDERS.FILE so both the library and table ORDERS exist; the parent is
		// the library folder.
		return Files.createDirectories(qsys.resolve(lib + ".LIB/ORDERS.FILE")).getParent();
	}

	@Test
	public void createTriggerWritesMemberProgramAndTrigger() throws Exception {
		Path lib = library("CREATE");
		manager.createTrigger("CREATE", "ORDERS", "*INSERT", "TRGSRC", "TRGMBR",
				"int a;\n" + "x".repeat(85) + "\n\n}", "TRGPGM", cInfo);
		// The member holds 80-byte records in IBM037: "int a;" plus 74 spaces, the 85 x's cut to
		// 80, the empty line gone, then "}" plus 79 spaces, 240 bytes in all.
		assertArrayEquals(("int a;" + " ".repeat(74) + "x".repeat(80) + "}" + " ".repeat(79)).getBytes("IBM037"),
				Files.readAllBytes(lib.resolve("TRGSRC.FILE/TRGMBR.MBR")));
		assertTrue(Files.exists(lib.resolve("TRGPGM.PGM")));
		// The *INSERT event maps to INSERT.TRG, which holds the qualified program name.
		assertEquals("CREATE/TRGPGM", Files.readString(lib.resolve("ORDERS.FILE/INSERT.TRG")));
	}

	@Test
	public void dropTriggerRemovesTriggerProgramAndSourceFile() throws Exception {
		Path lib = library("DROP");
		ConnectionInfo dropper = new ConnectionInfo("localhost", "DROPPER", "secret");
		manager.createTrigger("DROP", "ORDERS", "*UPDATE", "TRGSRC", "TRGMBR", "int a;", "TRGPGM", dropper);
		manager.dropTrigger("DROP", "ORDERS", "*UPDATE", "TRGSRC", "TRGPGM", dropper);
		// After the drop only the table remains: the source file and the program are gone.
		assertArrayEquals(new String[] { "ORDERS.FILE" }, lib.toFile().list());
		assertArrayEquals(new String[0], lib.resolve("ORDERS.FILE").toFile().list());
		// Its own user lets this test count only its own connection lines in the shared log;
		// create and drop each close a remote-command connection.
		assertTrue(commandConnectionsClosed("DROPPER", 2));
	}

	@Test
	public void bindTrigPgmBindsAnExistingProgramOnly() throws Exception {
		// The program file is written directly, so only the CRTPGM step is exercised.
		Files.writeString(library("BIND").resolve("TRGPGM.PGM"), "int a;");
		AS400Executor exe = new AS400Executor("localhost", "QUSER", "secret");
		exe.bindTrigPgm("BIND", "TRGPGM");
		assertTrue(hostLog().contains("CRTPGM PGM(BIND/TRGPGM) ACTGRP(*CALLER) -> program bound"));
		try {
			exe.bindTrigPgm("BIND", "NOPGM");
			fail();
		} catch (SQLException e) {
			// A missing program comes back as host message CPF2105, carried as the SQL state.
			assertEquals("CPF2105", e.getSQLState());
		}
	}

	@Test
	public void disconnectClosesTheHostConnections() throws Exception {
		library("QUIT");
		AS400Executor exe = new AS400Executor("localhost", "QUITTER", "secret");
		exe.createPhysicalFile("QUIT", "TRGSRC");
		exe.disconnect();
		assertTrue(commandConnectionsClosed("QUITTER", 1));
	}

	/** Waits up to five seconds for the host to see n remote command connections of user close. */
	private static boolean commandConnectionsClosed(String user, int n) throws Exception {
		String closed = "port 8475 closed by " + user + "\n";
		// With limit -1 the split keeps trailing pieces, so its length is occurrences plus one;
		// length above n means at least n closes.
		for (int i = 0; i < 50 && hostLog().split(closed, -1).length <= n; i++) {
			Thread.sleep(100);
		}
		return hostLog().split(closed, -1).length > n;
	}

	/** Asserts that e wraps adapter error code caused by the host message state. */
	private static void assertHostError(String code, String state, ResourceException e) {
		// The outer exception wraps the adapter error with its code, whose cause is the
		// SQLException whose message starts with the ID and two spaces.
		ResourceException error = (ResourceException) e.getCause();
		assertEquals(code, error.getErrorCode());
		SQLException se = (SQLException) error.getCause();
		assertEquals(state, se.getSQLState());
		assertTrue(se.getMessage(), se.getMessage().startsWith(state + "  "));
	}

	@Test
	public void rejectedCommandGivesAdapterErrorAndSkipsLaterSteps() throws Exception {
		Path lib = library("REJECT");
		// An existing TRGSRC.FILE makes CRTSRCPF fail with CPF5813.
		Files.createDirectory(lib.resolve("TRGSRC.FILE"));
		try {
			manager.createTrigger("REJECT", "ORDERS", "*INSERT", "TRGSRC", "TRGMBR", "int a;", "TRGPGM", cInfo);
			fail();
		} catch (ResourceException e) {
			assertHostError("403", "CPF5813", e);
		}
		// No member and no program prove the steps after the failure never ran.
		assertArrayEquals(new String[0], lib.resolve("TRGSRC.FILE").toFile().list());
		assertFalse(Files.exists(lib.resolve("TRGPGM.PGM")));
		try {
			manager.dropTrigger("REJECT", "ORDERS", "*INSERT", "TRGSRC", "TRGPGM", cInfo);
			fail();
		} catch (ResourceException e) {
			assertHostError("404", "CPF2105", e);
		}
		// Removing the trigger fails first, so the source file is not deleted.
		assertTrue(Files.isDirectory(lib.resolve("TRGSRC.FILE")));
	}

	@Test
	public void unreachableHostAndFailedWriteGiveAdapterErrors() throws Exception {
		try {
			// Names under .invalid never resolve, so connecting fails and the error text names the
			// CRTSRCPF command.
			manager.createTrigger("LIB", "ORDERS", "*INSERT", "TRGSRC", "TRGMBR", "int a;", "TRGPGM",
					new ConnectionInfo("nohost.invalid", "QUSER", "secret"));
			fail();
		} catch (ResourceException e) {
			ResourceException error = (ResourceException) e.getCause();
			assertEquals("401", error.getErrorCode());
			assertTrue(error.getMessage(), error.getMessage().contains("CRTSRCPF FILE(LIB/TRGSRC)"));
		}
		try {
			// Library NOLIB.LIB does not exist, so the host answers the open with path not found.
			new AS400Executor("localhost", "QUSER", "secret").writeFile(new AS400("localhost", "QUSER", "secret"),
					"/QSYS.LIB/NOLIB.LIB/TRGSRC.FILE/TRGMBR.MBR", "int a;");
			fail();
		} catch (ResourceException e) {
			assertEquals("402", e.getErrorCode());
		}
	}
}
