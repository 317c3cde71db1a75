/*
 * Encrypts and decrypts whole byte arrays with SEED in CBC mode with PKCS#5 padding, using one
 * shared BouncyCastle provider and the key given to the constructor. Each call builds and
 * initialises a fresh Cipher, so calls in either direction can follow one another on one instance.
 */
package fendetix.filedatacomm;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * SEED 블록 암호 CBC 모드 (PKCS#5 Padding, IV 0), BouncyCastle Provider 사용
 *
 */
class KSPaySeed {

	private static final Provider BC = new BouncyCastleProvider();
	/**
	 * Sixteen zero bytes make up one SEED block, so equal key and plaintext always give equal
	 * ciphertext.
	 */
	private static final byte[] IV = new byte[16];

	private final byte[] key;

	public KSPaySeed(byte[] key) {
		this.key = key;
	}

	public byte[] cbc_encrypt(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		// Output is padded to the next full block: 30 bytes give 32, and 32 give 48.
		return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
	}

	public byte[] cbc_decrypt(byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
		return cipher(Cipher.DECRYPT_MODE).doFinal(data);
	}

	private Cipher cipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(key, "SEED"), new IvParameterSpec(IV));
		return cipher;
	}
}
