/*
 * Derives an RSA key pair from a password and moves text through it. makeKeyPair seeds the
 * generator from the password's digest. The encrypt and decrypt methods rebuild keys from their
 * Base64 encodings and pass the bytes to crypt, which feeds the padded cipher in blocks.
 * EzLicenseInfo relies on makePublicKey giving equal strings for equal passwords when it compares
 * a key's password with a caller's public key.
 */
package com.vs.ezlicrun;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import javax.crypto.Cipher;

/**
 * RSA encryption with a key pair derived from an application password:
 * text encrypted with the private key is decrypted with the public key.
 * Keys and encrypted text are Base64 (they hold no ':').
 */
public class PkCrypt {
	
	private static final int KEY_BITS = 1024;
	
	/**
	 * Returns <code>{publicKey, privateKey}</code>, the same pair for the same password.
	 */
	public static String[] makeKeyPair(String seed, String password)
	throws EzLicExceptionBase {
		KeyPair pair = null;
		try {
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			// Seeding SHA1PRNG before it gives any output makes its stream follow from this seed
			// alone, so the generated pair follows from the password.
			random.setSeed(MessageDigest.getInstance("SHA-256").digest(
				password.getBytes(StandardCharsets.UTF_8)));
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(KEY_BITS, random);
			pair = gen.generateKeyPair();
		} catch(GeneralSecurityException e){
			// throwLicenseException always throws, so the return below never sees a null pair.
			EzLicExceptionBase.throwLicenseException(9, e.getMessage());
		}
		Base64.Encoder b64 = Base64.getEncoder();
		return new String[] { b64.encodeToString(pair.getPublic().getEncoded()),
			b64.encodeToString(pair.getPrivate().getEncoded()) };
	}
	
	public static String makePublicKey(String password) throws EzLicExceptionBase {
		// Each call generates a whole 1024-bit pair just to return its public half.
		return makeKeyPair(null, password)[0];
	}
	
	public static String encryptWithPrivateKey(String seed, String text,
		String privateKey) throws EzLicExceptionBase {
		String crypted = null;
		try {
			Key key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
			crypted = Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE,
				key, text.getBytes(StandardCharsets.UTF_8)));
		} catch(GeneralSecurityException | IllegalArgumentException e){
			EzLicExceptionBase.throwLicenseException(9, e.getMessage());
		}
		return crypted;
	}
	
	public static String decryptWithPublicKey(String text, String publicKey)
	throws EzLicExceptionBase {
		String clear = null;
		try {
			Key key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
			clear = new String(crypt(Cipher.DECRYPT_MODE, key,
				Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch(GeneralSecurityException | IllegalArgumentException e){
			// Decryption failures use code 1, where encryption failures use 9.
			EzLicExceptionBase.throwLicenseException(1, e.getMessage());
		}
		return clear;
	}
	
	//runs the cipher block by block: PKCS#1 padding takes 11 bytes of each block
	private static byte[] crypt(int mode, Key key, byte[] input)
	throws GeneralSecurityException {
		// A 1024-bit modulus gives 128-byte blocks, so encryption reads 117-byte slices and
		// decryption reads 128 bytes at a time. For example, 200 bytes of text become two blocks,
		// or 256 bytes. Empty input skips the loop and gives an empty result.
		int blockLength = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		int chunk = (mode == Cipher.ENCRYPT_MODE ? blockLength - 11 : blockLength);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int off = 0;off < input.length;off += chunk){
			out.writeBytes(cipher.doFinal(input, off, Math.min(chunk,
				input.length - off)));
		}
		return out.toByteArray();
	}
}
