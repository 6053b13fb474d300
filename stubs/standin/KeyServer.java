/*
 * Stand-in for the key server, which can't be had here. It serves users and keys from one
 * plain-text store file (see stubs/keystore.txt for its format) on 127.0.0.1 and writes custom
 * attribute changes back to that file. One request a line, words URL-encoded:
 *   LOGIN user password   LIST   GET name   SETATTR name attr.<n>=<v> ...
 * Answers are "OK <data>" or "ERR <code> <message>". A session sees only its user's keys.
 * Start: java -cp target/classes standin.KeyServer <store file> <port>
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class KeyServer {
	private final Path store;
	private final List<String> lines;
	/** Connections not yet closed by their client, as a server would list its open sessions. */
	public static final AtomicInteger openSessions = new AtomicInteger();

	private KeyServer(Path store) throws IOException {
		this.store = store;
		lines = Files.readAllLines(store, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = start(Path.of(args[0]), Integer.parseInt(args[1]));
		System.err.println("Stand-in key server on 127.0.0.1:" + server.getLocalPort() + " serving " + args[0]);
	}

	/** Listens on 127.0.0.1 (port 0 picks a free one) and serves each connection in a thread. */
	public static ServerSocket start(Path store, int port) throws IOException {
		KeyServer ks = new KeyServer(store);
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (true) {
				try {
					Socket s = server.accept();
					new Thread(() -> ks.serve(s)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		t.start();
		return server;
	}

	private static String word(String line, String name) {
		for (String w : line.trim().split("\\s+"))
			if (w.startsWith(name + "=")) return w.substring(name.length() + 1);
		return null;
	}

	private void serve(Socket s) {
		openSessions.incrementAndGet();
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			String user = null;
			String req;
			while ((req = in.readLine()) != null) {
				String[] w = req.split(" ");
				for (int i = 0; i < w.length; i++) w[i] = URLDecoder.decode(w[i], StandardCharsets.UTF_8);
				synchronized (this) {
					if (w[0].equals("LOGIN")) {
						user = null;
						for (String l : lines)
							if (w.length == 3 && w[1].equals(word(l, "user")) && w[2].equals(word(l, "password"))) user = w[1];
						out.println(user != null ? "OK" : "ERR 1401 Login: invalid user name or password");
					} else if (user == null) {
						out.println("ERR 1401 Login: not logged in");
					} else if (w[0].equals("LIST")) {
						StringBuilder sb = new StringBuilder("OK");
						for (String l : lines)
							if (word(l, "key") != null && user.equals(word(l, "owner")))
								sb.append(' ').append(URLEncoder.encode(word(l, "key"), StandardCharsets.UTF_8));
						out.println(sb);
					} else {
						int k = find(user, w.length > 1 ? w[1] : "");
						if (k < 0) out.println("ERR 1404 Key: no such key " + (w.length > 1 ? w[1] : ""));
						else if (w[0].equals("GET")) out.println("OK " + lines.get(k));
						else if (w[0].equals("SETATTR")) {
							StringBuilder sb = new StringBuilder();
							for (String x : lines.get(k).trim().split("\\s+")) if (!x.startsWith("attr.")) sb.append(x).append(' ');
							for (int i = 2; i < w.length; i++) if (w[i].startsWith("attr.")) sb.append(w[i]).append(' ');
							lines.set(k, sb.toString().trim());
							Files.write(store, lines, StandardCharsets.UTF_8);
							out.println("OK");
						} else out.println("ERR 0 Request: unknown request " + w[0]);
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Stand-in key server: " + e);
		} finally {
			openSessions.decrementAndGet();
		}
	}

	private int find(String user, String name) {
		for (int i = 0; i < lines.size(); i++)
			if (name.equals(word(lines.get(i), "key")) && user.equals(word(lines.get(i), "owner"))) return i;
		return -1;
	}
}
