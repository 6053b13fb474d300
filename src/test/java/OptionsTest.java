import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class OptionsTest extends KSTest {
	private static byte[] unwrap(byte[] key, Map<String, String> b) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(hex(b.get("keywrapiv"))));
		return c.doFinal(hex(b.get("keydata")));
	}

	private static byte[] derived(String password, String hexSalt) throws Exception {
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), hex(hexSalt), 65536, 128)).getEncoded();
	}

	private static Map<String, String> secretKey(String conf, String key, String wrap) throws Exception {
		assertEquals(0, new GetSecretKey().Altmain(args("alice", "alice123", conf, key, out(key + ".w"), wrap)));
		return blocks(out(key + ".w")).get(0);
	}

	@Test
	public void getHelp() throws Exception {
		String all = stderr(() -> assertEquals(0, new GetHelp().Altmain(new String[0])));
		assertEquals(12, all.split("\n").length - 1);
		String one = stderr(() -> assertEquals(0, new GetHelp().Altmain(args("GetSecretKeyVers"))));
		assertTrue(one.startsWith("Usage: java GetSecretKeyVers userinfo password infile keyname file keyLabel"));
		String bad = stderr(() -> assertEquals(8, new GetHelp().Altmain(args("GetSecretKeyVer"))));
		assertTrue(bad.contains("Invalid command GetSecretKeyVer"));
	}

	@Test
	public void usageAndMissingConfig() throws Exception {
		assertEquals(8, new GetKeyPair().Altmain(args("alice", "alice123", conf(), "rsa1", out("x"))));
		assertEquals(10, new GetSecretKey().Altmain(args("alice", "alice123", out("none.conf"), "aes1", out("x"), "null")));
	}

	@Test
	public void wrapWithPasswordDerivedKey() throws Exception {
		String conf = conf("kshsmkeywrap=off");
		Map<String, String> b = secretKey(conf, "aes1", "secret");
		assertEquals("secret", b.get("keywrapkey"));
		assertArrayEquals(hex(stored("aes1").get("data")), unwrap(derived("secret", stored("aes1").get("iv")), b));
		// without a default IV the fingerprint is the salt
		b = secretKey(conf, "aes2", "secret");
		assertArrayEquals(hex(stored("aes2").get("data")), unwrap(derived("secret", b.get("keyfingerprint")), b));
	}

	@Test
	public void wrapWithKeyFromServer() throws Exception {
		Map<String, String> b = secretKey(conf("kshsmkeywrap=on"), "aes1", "wrapk");
		assertArrayEquals(hex(stored("aes1").get("data")), unwrap(hex(stored("wrapk").get("data")), b));
	}

	@Test
	public void splitLines() throws Exception {
		assertEquals(0, new GetSecretKey().Altmain(args("alice", "alice123", conf("kssplitlines=on", "kssplitsize=16"), "aes1", out("aes1.w"), "null")));
		List<String> lines = Files.readAllLines(Path.of(out("aes1.w")));
		for (String l : lines) assertTrue(l, l.length() <= 16);
		assertTrue(String.join("", lines).contains("\"keydata\" : \"" + stored("aes1").get("data") + "\","));
	}

	@Test
	public void bufferModeShowsDataInsteadOfWritingFile() throws Exception {
		String conf = conf("kswritetofile=off", "ksshowdata=on");
		GetSecretKey g = new GetSecretKey();
		String err = stderr(() -> assertEquals(0, g.Altmain(args("alice", "alice123", conf, "aes2", out("buffer.key"), "secret"))));
		assertFalse(new File(out("buffer.key")).exists());
		assertTrue(err.contains(" INFO!!! Buffer data=\n" + g.inBuff_str));
		assertTrue(err.contains("\"Okeydata\" : \"" + stored("aes2").get("data") + "\""));
		assertTrue(err.contains("\"Dkeydata\" : \"" + stored("aes2").get("data") + "\""));
		assertTrue(err.contains("\"aeskey\" : \""));
	}

	@Test
	public void sslNeedsClientKey() throws Exception {
		String[] a = args("alice", "alice123", null, "aes1", out("ssl.key"), "null");
		a[2] = conf("ksprotocol=ssl");
		assertEquals(5, new GetSecretKey().Altmain(a));
		assertTrue(lastLogLine().endsWith("ERROR!!! Missing client key alias or password."));
		a[2] = conf("ksprotocol=mtls", "ksclientkeyalias=client", "ksclientkeypassword=changeit");
		assertEquals(0, new GetSecretKey().Altmain(a));
		assertEquals(stored("aes1").get("data"), blocks(out("ssl.key")).get(0).get("keydata"));
		a[2] = conf("ksprotocol=ssl", "ksclientkeyalias=client", "ksclientkeypassword=wrong");
		assertEquals(-1, new GetSecretKey().Altmain(a));
	}

	@Test
	public void ibmProviderWrapsWithLabelKey() throws Exception {
		Map<String, String> b = secretKey(conf("ksprovider=IBMJCECCA", "ksalgorithm=AES"), "aes1", "WRAP.LABEL.1");
		Properties labels = new Properties();
		labels.load(new FileInputStream("stubs/cca-labels.txt"));
		assertArrayEquals(hex(stored("aes1").get("data")), unwrap(hex(labels.getProperty("WRAP.LABEL.1")), b));
	}

	@Test
	public void swapProvidersPutsCcaBehindIbmJce() throws Exception {
		Security.addProvider(new Provider("IBMJCE", "1", "test provider") {
		});
		try {
			new KSCrypto(new KSOptions(), null).SwapProviders();
			List<Provider> p = Arrays.asList(Security.getProviders());
			assertTrue(p.indexOf(Security.getProvider("IBMJCECCA")) > p.indexOf(Security.getProvider("IBMJCE")));
		} finally {
			Security.removeProvider("IBMJCE");
		}
	}

	@Test
	public void showMessagesListsSettingsAndProviders() throws Exception {
		String conf = conf("ksshowmessages=on", "ksshownaeproperties=on");
		String err = stderr(() -> secretKey(conf, "aes1", "null"));
		assertTrue(err.contains(" INFO!!! ksprovider=SunJCE\n"));
		assertTrue(err.contains(" INFO!!! NAE_Port=" + port + "\n"));
		assertTrue(err.contains(" INFO!!! Key_Store_Password=********\n"));
		assertFalse(err.contains("changeit"));
		assertTrue(err.contains("AES/GCM/NOPADDING"));
	}
}
