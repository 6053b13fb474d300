import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SecretKeyJobsTest extends KSTest {
	@Test
	public void getSecretKeyWritesDefaultOrAskedVersion() throws Exception {
		String conf = conf();
		assertEquals(0, new GetSecretKey().Altmain(args("alice", "alice123", conf, "aes1", out("aes1.key"), "null")));
		Map<String, String> b = blocks(out("aes1.key")).get(0);
		assertEquals(stored("aes1").get("data"), b.get("keydata"));
		assertEquals("yes", b.get("keydefault"));

		assertEquals(0, new GetSecretKey().Altmain(args("alice", "alice123", conf, "aesv", out("aesv2.key"), "null", "2")));
		b = blocks(out("aesv2.key")).get(0);
		assertEquals(version("aesv", 2), b.get("keydata"));
		assertEquals("2", b.get("keyversion"));
		assertEquals("", b.get("keydefault"));
		assertTrue(lastLogLine().endsWith(" Extracting versioned secret key aesv#2"));

		assertEquals(0, new GetSecretKey().Altmain(args("alice", "alice123", conf, "aesv#3", out("aesv3.key"), "null")));
		assertEquals("yes", blocks(out("aesv3.key")).get(0).get("keydefault"));
	}

	@Test
	public void getSecretKeyVersWritesEveryVersionNewestFirst() throws Exception {
		String conf = conf();
		assertEquals(0, new GetSecretKeyVers().Altmain(args("alice", "alice123", conf, "aesv", out("aesv.all"), "null")));
		List<Map<String, String>> blocks = blocks(out("aesv.all"));
		assertEquals(3, blocks.size());
		String[] states = { "Retired", "Restricted", "Active" };
		String[] encrypt = { "no", "no", "yes" };
		for (int i = 0; i < 3; i++) {
			Map<String, String> b = blocks.get(i);
			int v = 3 - i;
			assertEquals("aesv#" + v, b.get("keyname"));
			assertEquals("" + v, b.get("keyversion"));
			assertEquals(version("aesv", v), b.get("keydata"));
			assertEquals(states[v - 1] + " Version=" + v, b.get("keySTATE"));
			assertEquals(encrypt[v - 1], b.get("keyencrypt"));
		}
		assertEquals(0, new GetSecretKeyVers().Altmain(args("alice", "alice123", conf, "aes2", out("aes2.all"), "null")));
		assertEquals(1, blocks(out("aes2.all")).size());
	}

	@Test
	public void getKeysByAttrWritesOneFilePerMatchingKey() throws Exception {
		File dir = Files.createTempDirectory(KSTest.dir, "attr").toFile();
		assertEquals(0, new GetKeysByAttr().Altmain(args("alice", "alice123", conf(), "x-ICSFLABEL", "PAYROLL", dir.getPath(), "null")));
		assertEquals(2, dir.list().length);
		assertEquals(stored("aes1").get("data"), blocks(dir + "/aes1").get(0).get("keydata"));
		assertEquals(version("aesv", 3), blocks(dir + "/aesv").get(0).get("keydata"));
		assertTrue(lastLogLine().endsWith("INFO!!! Keys: Total=13 Matched Keys=2 Exported=2 Not Exportable=0 Wrong Type= 0"));
	}

	@Test
	public void getAllKeysByAttrWritesAllVersionsOrTheDefault() throws Exception {
		File dir = Files.createTempDirectory(KSTest.dir, "all").toFile();
		assertEquals(0, new GetAllKeysByAttr().Altmain(args("alice", "alice123", conf(), "x-ICSFLABEL", "PAYROLL", dir.getPath(), "null", "1")));
		List<Map<String, String>> blocks = blocks(dir + "/aesv");
		assertEquals(3, blocks.size());
		assertEquals(version("aesv", 1), blocks.get(2).get("keydata"));
		assertEquals(0, new GetAllKeysByAttr().Altmain(args("alice", "alice123", conf(), "x-ICSFLABEL", "PAYROLL", dir.getPath(), "null", "0")));
		assertEquals(1, blocks(dir + "/aesv").size());
	}

	@Test
	public void setSecretKeyAttrAddsKeepsAndReplaces() throws Exception {
		String conf = conf();
		assertEquals(0, new SetSecretKeyAttr().Altmain(args("alice", "alice123", conf, "aes2", "x-owner", "ann")));
		assertEquals(2, new SetSecretKeyAttr().Altmain(args("alice", "alice123", conf, "aes2", "x-owner", "ann")));
		assertEquals(1, new SetSecretKeyAttr().Altmain(args("alice", "alice123", conf, "aes2", "x-owner", "ben smith")));
		assertEquals("ben+smith", stored("aes2").get("attr.x-owner"));
		File dir = Files.createTempDirectory(KSTest.dir, "set").toFile();
		assertEquals(0, new GetKeysByAttr().Altmain(args("alice", "alice123", conf, "x-owner", "ben smith", dir.getPath(), "null")));
		assertEquals(stored("aes2").get("data"), blocks(dir + "/aes2").get(0).get("keydata"));
		assertEquals(4, new SetSecretKeyAttr().Altmain(args("alice", "alice123", conf, "aesnx", "x-owner", "ann")));
		assertNull(stored("aesnx").get("attr.x-owner"));
	}

	@Test
	public void attributeSearchCodes() throws Exception {
		String conf = conf();
		String dir = Files.createTempDirectory(KSTest.dir, "codes").toString();
		assertEquals(7, new GetKeysByAttr().Altmain(args("alice", "alice123", conf, "x-ICSFLABEL", "NONE", dir, "null")));
		assertEquals(12, new GetKeysByAttr().Altmain(args("alice", "alice123", conf, "x-ICSFLABEL", "LOCKED", dir, "null")));
		assertEquals(14, new GetAllKeysByAttr().Altmain(args("alice", "alice123", conf, "x-group", "ops", dir, "null")));
		assertTrue(lastLogLine().endsWith("Matched Keys=6 Exported=1 Not Exportable=1 Wrong Type= 4"));
		// bob sees only his own key
		assertEquals(0, new GetKeysByAttr().Altmain(args("bob", "bob456", conf, "x-ICSFLABEL", "PAYROLL", dir, "null")));
		assertTrue(lastLogLine().endsWith("Total=1 Matched Keys=1 Exported=1 Not Exportable=0 Wrong Type= 0"));
	}

	@Test
	public void singleKeyFailures() throws Exception {
		String conf = conf();
		assertEquals(4, new GetSecretKey().Altmain(args("alice", "alice123", conf, "aesnx", out("x.key"), "null")));
		assertTrue(lastLogLine().endsWith("ERROR!!! non-exportable key data aesnx"));
		assertEquals(-1, new GetSecretKey().Altmain(args("alice", "bad", conf, "aes1", out("x.key"), "null")));
		assertTrue(lastLogLine().contains("ERROR!!!-com.ingrian.security.nae.NAEException"));
		assertEquals(-1, new GetSecretKey().Altmain(args("alice", "alice123", conf, "aesv", out("x.key"), "null", "9")));
		assertEquals(11, new GetSecretKey().Altmain(args("alice", "alice123", conf, "aesv", out("x.key"), "null", "4001")));
		assertTrue(lastLogLine().endsWith("ERROR!!! aesv verion parameter is out of range-4001"));
		assertEquals(-1, new GetSecretKey().Altmain(args("bob", "bob456", conf, "aes1", out("x.key"), "null")));
		assertEquals(4, new GetSecretKeyVers().Altmain(args("alice", "alice123", conf, "aesnx", out("x.key"), "null")));
		assertFalse(new File(out("x.key")).exists());
	}
}
