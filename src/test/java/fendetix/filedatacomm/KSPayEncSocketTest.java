/*
 * Checks KSPayEncSocket's static helpers: SEED encryption under a 16-byte key, RSA wrapping of
 * that key, and fixed-width field formatting with its byte conversion.
 */
package fendetix.filedatacomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class KSPayEncSocketTest {

	@Test
	public void seedRoundTripAndRsaKeyWrap() throws Exception {
		byte[] key = KSPayEncSocket.s2b("1234567890123456");
		byte[] m = KSPayEncSocket.s2b("가맹점 전문 데이터 0123456789");
		byte[] c = KSPayEncSocket.ks_seed_encrypt(key, m);

		assertArrayEquals(m, KSPayEncSocket.ks_seed_decrypt(key, c));
		assertFalse(Arrays.equals(m, Arrays.copyOf(c, m.length)));
		// Padding makes every ciphertext a whole number of 16-byte blocks.
		assertEquals(0, c.length % 16);
		assertFalse(Arrays.equals(c, KSPayEncSocket.ks_seed_encrypt(KSPayEncSocket.s2b("6543210987654321"), m)));
		// 128 bytes is the size of one block under a 1024-bit RSA modulus.
		assertEquals(128, KSPayEncSocket.ks_rsa_encrypt(key).length);
	}

	@Test
	public void formatFillsAndCutsFields() {
		assertEquals("00042", KSPayEncSocket.fmt(42, 5, '9'));
		assertEquals("AB   ", KSPayEncSocket.format("AB", 5, 'X'));
		// Widths count bytes of the s2b encoding: one Hangul syllable takes two bytes, and one
		// space brings the total to 3.
		assertEquals("가 ", KSPayEncSocket.fmt("가", 3, 'X'));
		assertEquals(6, KSPayEncSocket.s2b(KSPayEncSocket.format("ABCDEFGHIJ", 6, 'X')).length);
		assertEquals(10, KSPayEncSocket.s2b(KSPayEncSocket.format("가나다라마바사아", 10, 'X')).length);
		assertEquals("가나", KSPayEncSocket.b2s(new byte[] { (byte) 0xB0, (byte) 0xA1, (byte) 0xB3, (byte) 0xAA }));
	}
}
