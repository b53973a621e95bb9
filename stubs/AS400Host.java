/*
 * Stand-in for an IBM i (AS/400) host, for this project's tests and example only: it is no IBM i.
 * It speaks the host-server datastreams that the real jt400 uses (port mapper 449, as-signon 8476,
 * as-rmtcmd 8475, as-file 8473) on the loopback address, accepts any user and password, uses
 * CCSID 37, and carries out the CL commands for triggers on a folder that stands for QSYS:
 * library L is L.LIB, file L/F is L.LIB/F.FILE, member M is F.FILE/M.MBR, program P is L.LIB/P.PGM
 * and the *AFTER trigger for *E on table T is T.FILE/E.TRG holding the program's name.
 * Start (as root, for port 449): java stubs/AS400Host.java DIR
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class AS400Host {

	/** The host CCSID */
	static final Charset EBCDIC = Charset.forName("IBM037");

	/** Ports by service name, as the port mapper gives them */
	static final Map<String, Integer> PORTS = Map.of("as-signon", 8476, "as-rmtcmd", 8475, "as-file", 8473);

	/** The folder that stands for QSYS */
	static Path root;

	/** A host message that fails a command */
	static class HostMessage extends Exception {
		final String id;

		HostMessage(String id, String text) {
			super(text);
			this.id = id;
		}
	}

	/** The member open on this connection */
	Path member;

	/** The user signed on to this connection */
	String user = "";

	public static void main(String[] args) throws IOException {
		root = Paths.get(args[0]);
		listen(449);
		for (int port : PORTS.values())
			listen(port);
		System.out.println("AS400Host ready on " + root);
	}

	static void listen(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> serve(s, port)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	static void serve(Socket s, int port) {
		AS400Host session = new AS400Host();
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			if (port == 449) {
				byte[] name = new byte[64];
				Integer p = PORTS.get(new String(name, 0, Math.max(0, in.read(name)), "US-ASCII"));
				out.write(ByteBuffer.allocate(5).put((byte) (p == null ? '-' : '+')).putInt(p == null ? 0 : p).array());
				return;
			}
			while (true) {
				byte[] r = new byte[in.readInt()];
				ByteBuffer.wrap(r).putInt(r.length);
				in.readFully(r, 4, r.length - 4);
				byte[] reply = session.answer(r, ByteBuffer.wrap(r).getShort(18) & 0xFFFF);
				if (reply == null)
					break;
				out.write(reply);
			}
		} catch (IOException e) {
			// the client went away
		}
		if (port != 449)
			System.out.println("connection to port " + port + " closed by " + session.user);
	}

	/** A reply of the given size and ID to a request, positioned after its header. */
	static ByteBuffer reply(byte[] r, int size, int id) {
		return ByteBuffer.allocate(size).putInt(size).put(r, 4, 12).putShort((short) 0).putShort((short) id);
	}

	/** The answer to one request, or null to end the job. */
	byte[] answer(byte[] r, int id) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(r);
		int items = 20 + in.getShort(16);
		if (id == 0x7002 || id == 0x7004) // sign-on info and start server carry the user ID
			for (int p = items; p + 6 <= r.length; p += in.getInt(p))
				if (in.getShort(p + 4) == 0x1104)
					user = new String(r, p + 6, in.getInt(p) - 6, EBCDIC).trim();
		switch (id) {
		case 0x7003: // sign-on attributes: VRM V7R4M0, level 10, seed, password level 2
			return reply(r, 63, 0xF003).putInt(0).putInt(10).putShort((short) 0x1101).putInt(0x00070400)
					.putInt(8).putShort((short) 0x1102).putShort((short) 10).putInt(14).putShort((short) 0x1103)
					.putLong(0).putInt(7).putShort((short) 0x1119).put((byte) 2).array();
		case 0x7004: // sign-on info: server CCSID 37
			return reply(r, 34, 0xF004).putInt(0).putInt(10).putShort((short) 0x1114).putInt(37).array();
		case 0x7001: // exchange seeds
			return reply(r, 32, 0xF001).array();
		case 0x7002: // start server
			return reply(r, 24, 0xF002).array();
		case 0x1001: // command attributes: CCSID 37, NLV 2924, version 1, level 0
			return reply(r, 36, 0x8001).putShort((short) 0).putInt(37).put("2924".getBytes(EBCDIC)).putInt(1).array();
		case 0x1002:
			return command(r, new String(r, 27, r.length - 27, EBCDIC).trim());
		case 0x0016: // file attributes: level echoed, max block 1 MiB, path CCSID 1200
			return reply(r, 38, 0x8009).putShort((short) 0).putShort(in.getShort(22)).putShort((short) 6)
					.putInt(1 << 20).putInt(8).putShort((short) 0x000A).putShort((short) 1200).array();
		case 0x0002: // open, create or replace
			String path = new String(r, items + 6, in.getInt(items) - 6, "UTF-16BE");
			Path file = root.resolve(path.replaceFirst("(?i)^/QSYS\\.LIB/", ""));
			if (!Files.isDirectory(file.getParent())) {
				System.out.println("IFS open " + path + ": path not found");
				return reply(r, 24, 0x8001).putShort((short) 0).putShort((short) 3).array();
			}
			Files.write(file, new byte[0]);
			member = file;
			System.out.println("IFS open " + path);
			return reply(r, 26, 0x8002).putShort((short) 0).putInt(1).array();
		case 0x0004: // write, appended
			int length = in.getInt(items) - 6;
			long before = Files.size(member);
			try (OutputStream out = Files.newOutputStream(member, StandardOpenOption.APPEND)) {
				out.write(r, items + 6, length);
			}
			return reply(r, 32, 0x800B).putShort((short) 0).putShort((short) 0).putInt((int) before).putInt(0).array();
		case 0x0009: // close
			System.out.println("IFS close " + member + ": " + Files.size(member) + " bytes");
			return reply(r, 24, 0x8001).array();
		default: // end job
			return null;
		}
	}

	/** Runs a command and answers with success, or failure and its host message. */
	static byte[] command(byte[] r, String command) throws IOException {
		try {
			System.out.println(command + " -> " + run(command));
			return reply(r, 24, 0x8002).array();
		} catch (HostMessage m) {
			System.out.println(command + " -> " + m.id + " " + m.getMessage());
			byte[] text = m.getMessage().getBytes(EBCDIC);
			return reply(r, 65 + text.length, 0x8002).putShort((short) 0x0400).putShort((short) 1)
					.putInt(41 + text.length).putShort((short) 0x1102).put(m.id.getBytes(EBCDIC))
					.put("15".getBytes(EBCDIC)).putShort((short) 40).put(String.format("%-10s%-10s", "QCPFMSG", "QSYS")
					.getBytes(EBCDIC)).putShort((short) 0).putShort((short) text.length).put(text).array();
		}
	}

	/** Fails the command with a host message unless the condition holds. */
	static void check(boolean ok, String id, String text) throws HostMessage {
		if (!ok)
			throw new HostMessage(id, text);
	}

	/** Fails the command with CPF2105 unless object name of the given type exists. */
	static void found(boolean exists, String name, String type) throws HostMessage {
		check(exists, "CPF2105", "Object " + name + " type " + type + " not found.");
	}

	/** The folder or file that stands for object L/N of the given type. */
	static Path object(String qualified, String type) {
		String[] name = qualified.split("/");
		return root.resolve(name[0] + ".LIB").resolve(name[1] + type);
	}

	/** Carries out a command on the QSYS folder and tells what it did. */
	static String run(String command) throws IOException, HostMessage {
		Map<String, String> p = new HashMap<>();
		Matcher m = Pattern.compile("(\\w+)\\(\\s*([^)]*?)\\s*\\)").matcher(command);
		while (m.find())
			p.put(m.group(1).toUpperCase(), m.group(2));
		String verb = command.split("\\s+")[0].toUpperCase();
		String file = p.getOrDefault("FILE", "?/?"), pgm = p.getOrDefault("PGM", p.getOrDefault("OBJ", "?/?"));
		Path f = object(file, ".FILE"), program = object(pgm, ".PGM");
		Path trigger = f.resolve(p.getOrDefault("TRGEVENT", "").replace("*", "") + ".TRG");
		switch (verb) {
		case "CRTSRCPF":
			check(Files.isDirectory(f.getParent()), "CPF2110", "Library " + file.split("/")[0] + " not found.");
			check(!Files.exists(f), "CPF5813", "File " + file + " already exists.");
			Files.createDirectory(f);
			return "source file created";
		case "ADDPFM":
			found(Files.isDirectory(f), file, "*FILE");
			Path member = f.resolve(p.get("MBR") + ".MBR");
			check(!Files.exists(member), "CPF5812", "Member " + p.get("MBR") + " already exists in file " + file + ".");
			Files.createFile(member);
			return "member added";
		case "CRTSQLCI":
			Path source = object(p.get("SRCFILE"), ".FILE").resolve(p.get("SRCMBR") + ".MBR");
			check(Files.exists(source) && Files.size(source) > 0, "CPF9815",
					"Member " + p.get("SRCMBR") + " of file " + p.get("SRCFILE") + " not found or empty.");
			Files.writeString(program, new String(Files.readAllBytes(source), EBCDIC));
			return "program created";
		case "CRTPGM":
			found(Files.exists(program), pgm, "*PGM");
			return "program bound";
		case "ADDPFTRG":
			found(Files.isDirectory(f), file, "*FILE");
			found(Files.exists(program), pgm, "*PGM");
			Files.writeString(trigger, pgm);
			return "trigger added";
		case "RMVPFTRG":
			check(Files.exists(trigger), "CPF2105", "Trigger " + p.get("TRGEVENT") + " of file " + file + " not found.");
			Files.delete(trigger);
			return "trigger removed";
		case "DLTPGM":
			found(Files.exists(program), pgm, "*PGM");
			Files.delete(program);
			return "program deleted";
		case "DLTF":
			found(Files.isDirectory(f), file, "*FILE");
			try (DirectoryStream<Path> members = Files.newDirectoryStream(f)) {
				for (Path each : members)
					Files.delete(each);
			}
			Files.delete(f);
			return "file deleted";
		default:
			throw new HostMessage("CPD0030", "Command " + verb + " in library *LIBL not found.");
		}
	}
}
