/*
 * Plain stand-in for the IBM CCA hardware provider (no such hardware here). Registered like the
 * real one through a java.security overlay (stubs/java.security). It offers SecureRandom
 * "IBMSecureRandom", a SecretKeyFactory "AES" that turns a KeyLabelKeySpec into the key held
 * under that label in the file named by the security property ibmjcecca.labels (label=hex, see
 * stubs/cca-labels.txt), and Cipher "AES", all handing the work to the JDK.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.FileInputStream;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

public class IBMJCECCA extends Provider {
	public IBMJCECCA() {
		super("IBMJCECCA", "1.0", "Stand-in for the IBM CCA hardware provider");
		put("SecureRandom.IBMSecureRandom", Random.class.getName());
		put("SecretKeyFactory.AES", LabelKeyFactory.class.getName());
		put("Cipher.AES", AESCipher.class.getName());
	}

	public static class Random extends SecureRandomSpi {
		private final SecureRandom random = new SecureRandom();

		protected void engineSetSeed(byte[] seed) {
			random.setSeed(seed);
		}

		protected void engineNextBytes(byte[] bytes) {
			random.nextBytes(bytes);
		}

		protected byte[] engineGenerateSeed(int n) {
			return random.generateSeed(n);
		}
	}

	public static class LabelKeyFactory extends SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
			if (!(spec instanceof KeyLabelKeySpec)) throw new InvalidKeySpecException("KeyLabelKeySpec expected");
			Properties labels = new Properties();
			String file = Security.getProperty("ibmjcecca.labels");
			try (FileInputStream in = new FileInputStream(file == null ? "" : file)) {
				labels.load(in);
			} catch (Exception e) {
				throw new InvalidKeySpecException("key label file " + file + ": " + e);
			}
			String hex = labels.getProperty(((KeyLabelKeySpec) spec).getLabel());
			if (hex == null) throw new InvalidKeySpecException("no key under label " + ((KeyLabelKeySpec) spec).getLabel());
			return new SecretKeySpec(HexFormat.of().parseHex(hex.trim()), "AES");
		}

		protected KeySpec engineGetKeySpec(SecretKey key, Class<?> spec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("label keys stay in the provider");
		}

		protected SecretKey engineTranslateKey(SecretKey key) {
			return key;
		}
	}

	/** AES in the mode and padding asked for, done by the JDK's own cipher. */
	public static class AESCipher extends CipherSpi {
		private String mode = "ECB", padding = "PKCS5Padding";
		private Cipher jdk;

		protected void engineSetMode(String mode) {
			this.mode = mode;
		}

		protected void engineSetPadding(String padding) {
			this.padding = padding;
		}

		private void open(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.GeneralSecurityException {
			jdk = Cipher.getInstance("AES/" + mode + "/" + padding, "SunJCE");
			jdk.init(opmode, new SecretKeySpec(key.getEncoded(), "AES"), params, random);
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
			try {
				open(opmode, key, null, random);
			} catch (java.security.GeneralSecurityException e) {
				throw new java.security.InvalidKeyException(e);
			}
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException {
			try {
				open(opmode, key, params, random);
			} catch (java.security.InvalidKeyException | java.security.InvalidAlgorithmParameterException e) {
				throw e;
			} catch (java.security.GeneralSecurityException e) {
				throw new java.security.InvalidKeyException(e);
			}
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws java.security.InvalidKeyException {
			throw new java.security.InvalidKeyException("use an AlgorithmParameterSpec");
		}

		protected byte[] engineUpdate(byte[] in, int off, int len) {
			return jdk.update(in, off, len);
		}

		protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException {
			return jdk.update(in, off, len, out, outOff);
		}

		protected byte[] engineDoFinal(byte[] in, int off, int len) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return jdk.doFinal(in, off, len);
		}

		protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
			return jdk.doFinal(in, off, len, out, outOff);
		}

		protected int engineGetBlockSize() {
			return 16;
		}

		protected int engineGetOutputSize(int len) {
			return jdk.getOutputSize(len);
		}

		protected byte[] engineGetIV() {
			return jdk == null ? null : jdk.getIV();
		}

		protected AlgorithmParameters engineGetParameters() {
			return jdk == null ? null : jdk.getParameters();
		}
	}
}
