/*
 * Stand-in for the key server's JCE client library (not available here): a logged-in connection
 * to the stand-in key server (stubs/standin/KeyServer.java) at NAE_IP.1:NAE_Port. Requests are
 * one line of URL-encoded words; the answer is "OK <data>" or "ERR <code> <message>". With a
 * client certificate the client key is first loaded from Key_Store_Location; the link stays TCP.
 */
package com.ingrian.security.nae;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class NAESession {
	private final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;

	private NAESession(Socket socket) throws IOException {
		this.socket = socket;
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
	}

	public static NAESession getSession(String user, char[] password, SessionLevelConfig config) throws NAEException {
		Properties p = new Properties();
		try (FileInputStream f = new FileInputStream(config.propertiesFile)) {
			p.load(f);
		} catch (Exception e) {
			throw new NAEException(0, "Properties: cannot read " + config.propertiesFile + ": " + e.getMessage());
		}
		if (config.clientCert != null) {
			try (FileInputStream f = new FileInputStream(p.getProperty("Key_Store_Location", ""))) {
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(f, p.getProperty("Key_Store_Password", "").toCharArray());
				if (ks.getKey(config.clientCert.alias, config.clientCert.password) == null)
					throw new NAEException(0, "Client certificate: no key under alias " + config.clientCert.alias);
			} catch (NAEException e) {
				throw e;
			} catch (Exception e) {
				throw new NAEException(0, "Client certificate: " + e);
			}
		}
		NAESession session;
		try {
			session = new NAESession(new Socket(p.getProperty("NAE_IP.1", "").trim(), Integer.parseInt(p.getProperty("NAE_Port", "").trim())));
		} catch (Exception e) {
			throw new NAEException(0, "Connect: " + e);
		}
		try {
			session.call("LOGIN", user, new String(password));
		} catch (NAEException e) {
			session.closeSession();
			throw e;
		}
		return session;
	}

	/** Sends one request and returns the data after "OK ", or throws the server's error. */
	String call(String... words) throws NAEException {
		StringBuilder sb = new StringBuilder();
		for (String w : words) sb.append(sb.length() > 0 ? " " : "").append(URLEncoder.encode(w, StandardCharsets.UTF_8));
		String answer;
		try {
			out.println(sb);
			answer = in.readLine();
		} catch (IOException e) {
			throw new NAEException(0, "Connect: " + e);
		}
		if (answer == null) throw new NAEException(0, "Connect: connection closed by the server");
		if (answer.startsWith("OK")) return answer.substring(2).trim();
		String[] err = answer.split(" ", 3);
		throw new NAEException(Integer.parseInt(err[1]), err[2]);
	}

	/** Splits a store record into its name=value words. */
	static Map<String, String> parse(String record) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String w : record.trim().split("\\s+")) {
			int i = w.indexOf('=');
			if (i > 0) m.put(w.substring(0, i), w.substring(i + 1));
		}
		return m;
	}

	public void closeSession() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
