package fendetix.filedatacomm;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in for the servers' RSA key pair (not the real one): ks_rsa_encrypt wraps the session key
 * under a public key whose private half only the real server holds. This class generates a 1024-bit
 * pair instead; install() puts a provider first whose KeyFactory.RSA returns its public key, so that
 * the stand-in servers can unwrap the session key. It also does the stand-ins' own SEED
 * (CBC, PKCS#5 padding, all-zero IV) through BouncyCastle.
 */
public class StubKeys extends Provider {

	static final KeyPair PAIR;
	private static final Provider BC = new BouncyCastleProvider();

	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			PAIR = generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	StubKeys() {
		super("StubKeys", 1.0, "stand-in RSA public key of the servers");
		put("KeyFactory.RSA", Factory.class.getName());
	}

	/** Puts the stand-in key first for KeyFactory.RSA in this JVM. */
	public static void install() {
		if (Security.getProvider("StubKeys") == null)
			Security.insertProviderAt(new StubKeys(), 1);
	}

	public static class Factory extends KeyFactorySpi {
		protected PublicKey engineGeneratePublic(KeySpec keySpec) {
			return PAIR.getPublic();
		}

		protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("public key only");
		}

		protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("public key only");
		}

		protected Key engineTranslateKey(Key key) {
			return key;
		}
	}

	/** The 16-byte session key out of the 128 bytes that ks_rsa_encrypt made. */
	static byte[] unwrap(byte[] wrapped) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, PAIR.getPrivate());
		return cipher.doFinal(wrapped);
	}

	static byte[] seed(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(key, "SEED"), new IvParameterSpec(new byte[16]));
		return cipher.doFinal(data);
	}
}
