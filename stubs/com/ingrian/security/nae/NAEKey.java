/*
 * Stand-in for the key server's JCE client library (not available here): a key read from the
 * stand-in key server. A bare name gives the latest version of a versioned key, "name#n" version
 * n (numbered from 1); an unversioned key reports version 0. export=all|public|none in the
 * key's record says what may leave the server (public: all but the private half of a pair).
 */
package com.ingrian.security.nae;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Builds key objects from records the session fetches: lookup sends GET with the name cut at '#',
 * and versionOf turns a bare name into the count of entries in the comma-separated "versions"
 * field (0 when there is none) or checks "name#n" against that count. material() then reads the
 * hex after the colon of entry n-1, or the "data" field for version 0. A "public" field marks a
 * key pair. modifyCustomAttributes sends SETATTR, then copies the attributes it sent into the
 * cached record.
 */
public class NAEKey {
	final NAESession session;
	final Map<String, String> rec;
	final int version;

	NAEKey(NAESession session, Map<String, String> rec, int version) {
		this.session = session;
		this.rec = rec;
		this.version = version;
	}

	static Map<String, String> lookup(String name, NAESession session) throws NAEException {
		return NAESession.parse(session.call("GET", name.split("#")[0].trim()));
	}

	private static int versionOf(String name, Map<String, String> rec) throws NAEException {
		String[] nv = name.split("#", 2);
		String[] versions = rec.containsKey("versions") ? rec.get("versions").split(",") : new String[0];
		if (nv.length == 1) return versions.length;
		try {
			int v = Integer.parseInt(nv[1].trim());
			if (v >= 1 && v <= versions.length) return v;
		} catch (NumberFormatException e) {
		}
		throw new NAEException(1404, "Key: no such key version " + name);
	}

	public static NAESecretKey getSecretKey(String name, NAESession session) throws NAEException {
		Map<String, String> rec = lookup(name, session);
		if (rec.containsKey("public")) throw new NAEException(1404, "Key: " + name + " is not a secret key");
		return new NAESecretKey(session, rec, versionOf(name, rec));
	}

	public static NAEPublicKey getPublicKey(String name, NAESession session) throws NAEException {
		Map<String, String> rec = lookup(name, session);
		if (!rec.containsKey("public")) throw new NAEException(1404, "Key: " + name + " is not a key pair");
		return new NAEPublicKey(session, rec, versionOf(name, rec));
	}

	public static NAEPrivateKey getPrivateKey(String name, NAESession session) throws NAEException {
		Map<String, String> rec = lookup(name, session);
		if (!rec.containsKey("public")) throw new NAEException(1404, "Key: " + name + " is not a key pair");
		return new NAEPrivateKey(session, rec, versionOf(name, rec));
	}

	/** The session user's keys: a secret key once, a key pair as its public then its private half. */
	public static NAEKey[] getKeys(NAESession session) throws NAEException {
		List<NAEKey> keys = new ArrayList<NAEKey>();
		String names = session.call("LIST");
		for (String name : names.isEmpty() ? new String[0] : names.split(" ")) {
			Map<String, String> rec = lookup(URLDecoder.decode(name, StandardCharsets.UTF_8), session);
			if (rec.containsKey("public")) {
				keys.add(new NAEPublicKey(session, rec, 0));
				keys.add(new NAEPrivateKey(session, rec, 0));
			} else keys.add(new NAESecretKey(session, rec, versionOf(rec.get("key"), rec)));
		}
		return keys.toArray(new NAEKey[0]);
	}

	/** The key bytes as the server holds them. */
	byte[] material() {
		if (version > 0) return hex(rec.get("versions").split(",")[version - 1].split(":")[1]);
		return hex(rec.get("data"));
	}

	/** "Active" unless the version's state says otherwise. */
	String state() {
		return version > 0 ? getKeyInfoData(true)[version - 1].getKeyVersionState() : "Active";
	}

	static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	static byte[] base64(String s) {
		return Base64.getDecoder().decode(s);
	}

	NAEException notExportable() {
		return new NAEException(1552, "Export: key " + getName() + " is not exportable");
	}

	public boolean isExportable() {
		return "all".equals(rec.get("export"));
	}

	public byte[] export() throws NAEException {
		if (!isExportable()) throw notExportable();
		return material();
	}

	public byte[] getKeyData() throws NAEException {
		return export();
	}

	public String getName() {
		return rec.get("key");
	}

	public boolean isVersioned() {
		return rec.containsKey("versions");
	}

	public int getKeyVersion() {
		return version;
	}

	public CustomAttributes getCustomAttributes() {
		CustomAttributes ca = new CustomAttributes();
		for (Map.Entry<String, String> e : rec.entrySet())
			if (e.getKey().startsWith("attr."))
				ca.getAttributes().put(URLDecoder.decode(e.getKey().substring(5), StandardCharsets.UTF_8),
						URLDecoder.decode(e.getValue(), StandardCharsets.UTF_8));
		return ca.getAttributes().isEmpty() ? null : ca;
	}

	public boolean isSymmetric() {
		return !rec.containsKey("public");
	}

	public boolean isDeletable() {
		return !"no".equals(rec.get("deletable"));
	}

	public String getAlgorithm() {
		return rec.get("alg");
	}

	public int getKeySize() {
		if (isSymmetric()) return material().length * 8;
		try {
			return ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(base64(rec.get("public"))))).getModulus().bitLength();
		} catch (Exception e) {
			return 0;
		}
	}

	/** Hex SHA-1 of the key bytes (of the public key for a pair). */
	public String getFingerprint() {
		try {
			byte[] k = isSymmetric() ? material() : base64(rec.get("public"));
			return com.ingrian.internal.ttlv.TTLVUtil.toHexString(MessageDigest.getInstance("SHA-1").digest(k));
		} catch (Exception e) {
			return null;
		}
	}

	public String getDefaultIV() {
		return rec.get("iv");
	}

	public int getAllKeyVersions() {
		return getKeyInfoData(true).length;
	}

	private int countState(String state) {
		int n = 0;
		for (KeyInfoData i : getKeyInfoData(true)) if (i.getKeyVersionState().equals(state)) n++;
		return n;
	}

	public int getActiveKeyVersions() {
		return countState("Active");
	}

	public int getRestrictedKeyVersions() {
		return countState("Restricted");
	}

	public int getRetiredKeyVersions() {
		return countState("Retired");
	}

	/** Entry v-1 describes version v; an unversioned key has none. */
	public KeyInfoData[] getKeyInfoData(boolean all) {
		if (!isVersioned()) return new KeyInfoData[0];
		String[] versions = rec.get("versions").split(",");
		KeyInfoData[] info = new KeyInfoData[versions.length];
		for (int i = 0; i < versions.length; i++) info[i] = new KeyInfoData(versions[i].split(":")[0]);
		return info;
	}

	/** Deletes the named attributes, adds the given ones, and has the server keep the result. */
	public void modifyCustomAttributes(boolean flag, String[] delete, CustomAttributes add) throws NAEException {
		CustomAttributes now = getCustomAttributes();
		if (now == null) now = new CustomAttributes();
		if (delete != null) for (String d : delete) now.getAttributes().remove(d);
		if (add != null) now.getAttributes().putAll(add.getAttributes());
		List<String> words = new ArrayList<String>();
		words.add("SETATTR");
		words.add(getName());
		for (Map.Entry<String, String> e : now.getAttributes().entrySet())
			words.add("attr." + URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
		session.call(words.toArray(new String[0]));
		rec.keySet().removeIf(k -> k.startsWith("attr."));
		rec.putAll(NAESession.parse(String.join(" ", words.subList(2, words.size()))));
	}
}
