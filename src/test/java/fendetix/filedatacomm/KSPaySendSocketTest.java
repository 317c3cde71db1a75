/*
 * Runs kspay_send_socket against a local PaymentHost that decrypts each request, records it in
 * received and echoes it back encrypted in two parts. The 160-byte telegram repeats A to Z, with
 * type JA at offsets 6 and 7.
 */
package fendetix.filedatacomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class KSPaySendSocketTest {

	private PaymentHost host;
	private final byte[] telegram = new byte[160];

	@Before
	public void startHost() throws IOException {
		StubKeys.install();
		host = new PaymentHost();
		host.start();
		for (int i = 0; i < telegram.length; i++)
			telegram[i] = (byte) ('A' + i % 26);
		telegram[6] = 'J';
		telegram[7] = 'A';
	}

	@After
	public void stopHost() throws IOException {
		host.close();
	}

	@Test
	public void sendsTheTelegramAndReturnsTheAnswer() {
		assertArrayEquals(telegram, KSPayEncSocket.kspay_send_socket("127.0.0.1", host.port(), telegram));
		assertEquals(1, host.received.size());
		assertArrayEquals(telegram, host.received.get(0));
	}

	@Test
	public void cancelsTheOriginalWithoutEot() {
		// After ACK the host now answers NAK instead of EOT; with the last argument true, the
		// client then sends a second, cancel telegram.
		host.withholdEot = true;
		byte[] answer = KSPayEncSocket.kspay_send_socket("127.0.0.1", host.port(), telegram, true);
		assertEquals(2, host.received.size());
		byte[] cancel = host.received.get(1);
		assertEquals("JE", new String(cancel, 6, 2));
		// The cancel telegram copies original bytes 79-90 to 129-140 and bytes 34-39 to 141-146.
		assertArrayEquals(Arrays.copyOfRange(telegram, 79, 91), Arrays.copyOfRange(cancel, 129, 141));
		assertArrayEquals(Arrays.copyOfRange(telegram, 34, 40), Arrays.copyOfRange(cancel, 141, 147));
		assertArrayEquals(cancel, answer);
		String[][] types = { { "JA", "JE" }, { "JG", "JI" }, { "JM", "JS" }, { "BA", "BC" }, { "BE", "BG" }, { "JE", "JE" } };
		for (String[] type : types)
			assertEquals(type[1], KSPayEncSocket.cncl_gubuncheck(type[0]));
	}
}
