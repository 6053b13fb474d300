import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;

public class KeyPairJobsTest extends KSTest {
	private static RSAPrivateCrtKey storedPrivate(String key) throws Exception {
		return (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored(key).get("private"))));
	}

	/** The tools write the modulus and exponents as hex of their hex text. */
	private static String hexText(java.math.BigInteger n) {
		return HexFormat.of().withUpperCase().formatHex(n.toString(16).getBytes());
	}

	private static String storedPublicHex(String key) throws Exception {
		return HexFormat.of().withUpperCase().formatHex(Base64.getDecoder().decode(stored(key).get("public")));
	}

	@Test
	public void getPublicKeyWritesKeyModulusAndExponent() throws Exception {
		assertEquals(0, new GetPublicKey().Altmain(args("alice", "alice123", conf(), "rsa1", out("rsa1.pub"), "null")));
		Map<String, String> b = blocks(out("rsa1.pub")).get(0);
		assertEquals(storedPublicHex("rsa1"), b.get("keydata"));
		assertEquals(hexText(storedPrivate("rsa1").getModulus()), b.get("keypublicmodulus"));
		assertEquals("65537", b.get("keypublicexponent"));
	}

	@Test
	public void getPrivateKeyWritesPkcs1KeyAndPrivateExponent() throws Exception {
		assertEquals(0, new GetPrivateKey().Altmain(args("alice", "alice123", conf(), "rsa1", out("rsa1.pvt"), "null")));
		Map<String, String> b = blocks(out("rsa1.pvt")).get(0);
		RSAPrivateCrtKey k = storedPrivate("rsa1");
		assertTrue(HexFormat.of().withUpperCase().formatHex(k.getEncoded()).endsWith(b.get("keydata")));
		assertEquals(hexText(k.getModulus()), b.get("keypublicmodulus"));
		assertEquals(hexText(k.getPrivateExponent()), b.get("keyprivateexponent"));
	}

	@Test
	public void getKeyPairWritesPrivateKeyAndCertificate() throws Exception {
		assertEquals(0, new GetKeyPair().Altmain(args("alice", "alice123", conf(), "rsa1", out("rsa1.pair"), "null")));
		Map<String, String> b = blocks(out("rsa1.pair")).get(0);
		assertEquals("[\"Public\",\"Private\",\"Certificate\"]", b.get("keytype"));
		assertEquals("", b.get("keypublicdata"));
		assertEquals(hexText(storedPrivate("rsa1").getModulus()), b.get("keypublicmodulus"));
		String cert = new String(hex(b.get("keydatacertwithpub")));
		String certB64 = cert.replaceAll("-----[A-Z ]+-----|\n", "");
		assertEquals(stored("rsa1").get("cert"), certB64);
		String withPvt = new String(hex(b.get("keydatacertwithpvt")));
		assertTrue(withPvt.startsWith(cert));
		assertTrue(withPvt.contains("-----BEGIN RSA PRIVATE KEY-----\n"));
	}

	@Test
	public void getAsymKeyWithoutCertificateOrPrivateExport() throws Exception {
		String conf = conf();
		// no certificate: error 1548, the public key data is written instead
		assertEquals(0, new GetAsymKey().Altmain(args("alice", "alice123", conf, "rsa2", out("rsa2.pair"), "null")));
		Map<String, String> b = blocks(out("rsa2.pair")).get(0);
		assertEquals("[\"Public\",\"Private\",\"\"]", b.get("keytype"));
		assertEquals(storedPublicHex("rsa2"), b.get("keypublicdata"));
		assertEquals(hexText(storedPrivate("rsa2").getPrivateExponent()), b.get("keyprivateexponent"));
		assertNull(b.get("keydatacertwithpub"));
		// private half not exportable: error 1552, no private data
		assertEquals(0, new GetKeyPair().Altmain(args("alice", "alice123", conf, "rsa3", out("rsa3.pair"), "null")));
		b = blocks(out("rsa3.pair")).get(0);
		assertEquals("[\"Public\",\"\",\"\"]", b.get("keytype"));
		assertEquals(storedPublicHex("rsa3"), b.get("keypublicdata"));
		assertNull(b.get("keyprivatedata"));
		assertNull(b.get("keyprivateexponent"));
	}

	@Test
	public void getAsymKeyByAttrWritesEachPairOnce() throws Exception {
		File dir = Files.createTempDirectory(KSTest.dir, "asym").toFile();
		assertEquals(0, new GetAsymKeyByAttr().Altmain(args("alice", "alice123", conf(), "x-ICSFLABEL", "PKI", dir.getPath(), "null")));
		assertEquals(3, dir.list().length);
		assertEquals(1, blocks(dir + "/rsa1").size());
		assertEquals(hexText(storedPrivate("rsa2").getModulus()), blocks(dir + "/rsa2").get(0).get("keypublicmodulus"));
		assertTrue(lastLogLine().endsWith("Keys: Total=13 Matched Keys=3 Exported=3 Not Exportable=0 Wrong Type= 0"));
	}

	@Test
	public void setPublicKeyAttrIsKeptAndFound() throws Exception {
		String conf = conf();
		assertEquals(0, new SetPublicKeyAttr().Altmain(args("alice", "alice123", conf, "rsa2", "x-team", "blue")));
		assertEquals(2, new SetPublicKeyAttr().Altmain(args("alice", "alice123", conf, "rsa2", "x-team", "blue")));
		assertEquals(1, new SetPublicKeyAttr().Altmain(args("alice", "alice123", conf, "rsa2", "x-team", "red")));
		assertEquals("red", stored("rsa2").get("attr.x-team"));
		assertEquals("PKI", stored("rsa2").get("attr.x-ICSFLABEL"));
		File dir = Files.createTempDirectory(KSTest.dir, "team").toFile();
		assertEquals(0, new GetAsymKeyByAttr().Altmain(args("alice", "alice123", conf, "x-team", "red", dir.getPath(), "null")));
		assertEquals(storedPublicHex("rsa2"), blocks(dir + "/rsa2").get(0).get("keypublicdata"));
		assertEquals(4, new SetPublicKeyAttr().Altmain(args("alice", "alice123", conf, "rsa4", "x-team", "red")));
	}

	@Test
	public void failedExportClosesTheSession() throws Exception {
		int open = standin.KeyServer.openSessions.get();
		assertEquals(-1, new GetPrivateKey().Altmain(args("alice", "alice123", conf("kshsmkeywrap=on"), "rsa1", out("rsa1w.pvt"), "nowrap")));
		assertTrue(lastLogLine().endsWith("Key: no such key nowrap"));
		assertEquals(open, openSessions(open));
	}

	@Test
	public void nonExportableAndSearchCodes() throws Exception {
		String conf = conf();
		assertEquals(4, new GetPrivateKey().Altmain(args("alice", "alice123", conf, "rsa3", out("rsa3.pvt"), "null")));
		assertTrue(lastLogLine().endsWith("ERROR!!! non-exportable key data rsa3"));
		assertEquals(4, new GetPublicKey().Altmain(args("alice", "alice123", conf, "rsa4", out("rsa4.pub"), "null")));
		assertEquals(4, new GetAsymKey().Altmain(args("alice", "alice123", conf, "rsa4", out("rsa4.pair"), "null")));
		assertFalse(new File(out("rsa4.pair")).exists());
		String dir = Files.createTempDirectory(KSTest.dir, "codes").toString();
		assertEquals(7, new GetAsymKeyByAttr().Altmain(args("alice", "alice123", conf, "x-ICSFLABEL", "NONE", dir, "null")));
		assertEquals(12, new GetAsymKeyByAttr().Altmain(args("alice", "alice123", conf, "x-ICSFLABEL", "SEALED", dir, "null")));
		assertEquals(14, new GetAsymKeyByAttr().Altmain(args("alice", "alice123", conf, "x-group", "ops", dir, "null")));
		assertTrue(lastLogLine().endsWith("Matched Keys=4 Exported=1 Not Exportable=1 Wrong Type= 2"));
	}
}
