import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeySecureStatusTest extends KSTest {
	@Test
	public void logsPassForGoodPasswordAndFailForWrongOne() throws Exception {
		String conf = conf();
		assertEquals(0, new GetKeySecureStatus().Altmain(new String[] { "alice", "alice123", conf }));
		assertTrue(lastLogLine().endsWith("INFO!!!-Connection status check passed."));
		assertEquals(-1, new GetKeySecureStatus().Altmain(new String[] { "alice", "wrong", conf }));
		assertTrue(lastLogLine().contains("ERROR!!!-Connection status check failed"));
	}
}
