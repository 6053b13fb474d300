/*
 * Test helper: starts the stand-in key server once, on a free port, over a copy of
 * stubs/keystore.txt, writes settings that point at it, and reads back the written key blocks.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class KSTest {
	static final Path dir;
	static final Path store;
	static final int port;

	static {
		try {
			dir = Files.createTempDirectory("kstest");
			store = dir.resolve("keystore.txt");
			Files.copy(Path.of("stubs/keystore.txt"), store);
			port = standin.KeyServer.start(store, 0).getLocalPort();
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Writes IngrianNAE.properties and a pkagent.conf whose extra lines override the defaults. */
	static String conf(String... extra) throws Exception {
		Path props = dir.resolve("IngrianNAE.properties");
		Files.writeString(props, "NAE_IP.1=127.0.0.1\nNAE_Port=" + port + "\nKey_Store_Location="
				+ new File("stubs/client.p12").getAbsolutePath() + "\nKey_Store_Password=changeit\n");
		StringBuilder sb = new StringBuilder("kspropertiesfile=" + props + "\nkslogfile=" + log() + "\nkswritetofile=on\n"
				+ "ksshownaeproperties=off\n");
		for (String e : extra) sb.append(e).append('\n');
		Path conf = Files.createTempFile(dir, "pkagent", ".conf");
		Files.writeString(conf, sb);
		return conf.toString();
	}

	/** The stand-in server's open sessions, once back at n or after two seconds. */
	static int openSessions(int n) throws Exception {
		for (int i = 0; i < 40 && standin.KeyServer.openSessions.get() != n; i++) Thread.sleep(50);
		return standin.KeyServer.openSessions.get();
	}

	static Path log() {
		return dir.resolve("PKKEYLOG");
	}

	static String lastLogLine() throws Exception {
		List<String> lines = Files.readAllLines(log());
		return lines.get(lines.size() - 1);
	}

	static String[] args(String... a) {
		return a;
	}

	static String out(String name) {
		return dir.resolve(name).toString();
	}

	/** The stored record of a key, name to value. */
	static Map<String, String> stored(String key) throws Exception {
		for (String line : Files.readAllLines(store))
			if (line.startsWith("key=" + key + " ")) {
				Map<String, String> m = new HashMap<String, String>();
				for (String w : line.split(" ")) m.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
				return m;
			}
		return null;
	}

	/** Stored key bytes of version v (1-based) of a versioned key, in upper-case hex. */
	static String version(String key, int v) throws Exception {
		return stored(key).get("versions").split(",")[v - 1].split(":")[1];
	}

	/** Each {...} block of a written file as name to value; a ["a","b"] value is kept as written. */
	static List<Map<String, String>> blocks(String file) throws Exception {
		List<Map<String, String>> blocks = new ArrayList<Map<String, String>>();
		for (String line : Files.readAllLines(Path.of(file))) {
			if (line.equals("{")) blocks.add(new HashMap<String, String>());
			else if (line.startsWith("\"")) {
				int i = line.indexOf("\" : ");
				String v = line.substring(i + 4, line.length() - 1);
				blocks.get(blocks.size() - 1).put(line.substring(1, i), v.startsWith("\"") ? v.substring(1, v.length() - 1) : v);
			}
		}
		return blocks;
	}

	static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	/** Runs the action with standard error captured and returns what it printed. */
	static String stderr(Run r) throws Exception {
		PrintStream old = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setErr(new PrintStream(b, true));
		try {
			r.run();
		} finally {
			System.setErr(old);
		}
		return b.toString();
	}

	interface Run {
		void run() throws Exception;
	}
}
