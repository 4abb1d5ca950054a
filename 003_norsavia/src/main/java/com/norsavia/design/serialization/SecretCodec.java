/*
 * Turns a secret field's value into a prefixed Base64 string and back, using AES-GCM under one key
 * built once when the class loads. encrypt puts a nonce, hashed from the value, in front of the
 * ciphertext, and decrypt splits that nonce off again. Null, empty and unprefixed values pass
 * through both methods untouched, so only prefixed strings reach the cipher. Failures are logged
 * rather than thrown: encrypt then returns the cleartext and decrypt returns null.
 */
package com.norsavia.design.serialization;

import com.norsavia.utils.GriffinLogger;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the value of a {@link com.norsavia.common.serialization.GriffinSecret} field for storage.
 *
 * <p>The key is derived from a fixed application salt inside the program, so
 * anyone with the program can recover a stored value; it only keeps the value
 * from being stored as cleartext.</p>
 *
 * <p>Encryption uses AES-GCM, so a wrong key or tampered value is detected while
 * decrypting rather than producing garbage.</p>
 */
final class SecretCodec
{
	/**
	 * decrypt only attempts strings that begin with this prefix. The stored form is this prefix
	 * followed by the Base64 of the nonce and then the ciphertext with its tag.
	 */
	private static final String PREFIX = "enc:v1:";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int TAG_BITS = 128;
	private static final int NONCE_BYTES = 12;
	private static final int KEY_BYTES = 16;
	private static final String UTF8 = "UTF-8";
	/**
	 * Built during class initialization, so if deriveKey throws, the first use of the class fails
	 * with ExceptionInInitializerError.
	 */
	private static final SecretKeySpec KEY = deriveKey();

	private SecretCodec()
	{
	}

	/**
	 * Encrypts a secret for storage. Empty and null values are returned as-is.
	 *
	 * @param plaintext the secret value
	 * @return the stored form: the encoded ciphertext for a secret, otherwise the value unchanged
	 */
	static String encrypt(String plaintext)
	{
		if(plaintext == null || plaintext.isEmpty())
		{
			return plaintext;
		}

		try
		{
			/* Derive the nonce from the value itself, so the same value always
			   encrypts to the same stored form. */
			final byte[] plain = plaintext.getBytes(UTF8);
			final byte[] nonce = deriveNonce(plain);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, nonce));
			final byte[] cipherText = cipher.doFinal(plain);

			// The nonce comes first, then the ciphertext with the 16-byte tag (TAG_BITS 128) at
			// its end. A 5-byte value therefore gives 12 + 5 + 16 = 33 bytes before Base64.
			final byte[] encoded = new byte[nonce.length + cipherText.length];
			System.arraycopy(nonce, 0, encoded, 0, nonce.length);
			System.arraycopy(cipherText, 0, encoded, nonce.length, cipherText.length);

			return PREFIX + Base64.getEncoder().encodeToString(encoded);
		}
		catch(final Exception ex)
		{
			/* On failure, store the value as-is and log the failure. */
			GriffinLogger.error("Could not encrypt a secret design field; storing it as cleartext.", ex);
			return plaintext;
		}
	}

	/**
	 * Decrypts a stored secret back to its plaintext value.
	 *
	 * @param stored the stored form, an encoded ciphertext (or anything not carrying the prefix)
	 * @return the plaintext value; null if the value cannot be decrypted
	 */
	static String decrypt(String stored)
	{
		if(stored == null || stored.isEmpty())
		{
			return stored;
		}
		if(!stored.startsWith(PREFIX))
		{
			/* Not an encoded secret: return the value as it is. */
			return stored;
		}

		try
		{
			final byte[] encoded = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
			// A real stored value holds at least the nonce and the tag. Anything of 12 bytes or
			// fewer is rejected here, and a remainder shorter than the tag fails in doFinal.
			if(encoded.length <= NONCE_BYTES)
			{
				throw new IllegalArgumentException("Encoded secret is too short to hold a nonce");
			}

			final byte[] nonce = Arrays.copyOf(encoded, NONCE_BYTES);
			final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, nonce));
			// The remainder after the nonce is passed by offset. doFinal throws if the tag does
			// not match, so a wrong key or altered data never returns text.
			final byte[] plain = cipher.doFinal(encoded, NONCE_BYTES, encoded.length - NONCE_BYTES);

			return new String(plain, UTF8);
		}
		catch(final Exception ex)
		{
			// Bad Base64, a short value, a wrong key and altered data all end here.
			GriffinLogger.error("Could not decrypt a secret design field; treating it as not configured.", ex);
			return null;
		}
	}

	/** Derives the per-value IV deterministically from the value itself. */
	private static byte[] deriveNonce(byte[] plain) throws Exception
	{
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update("griffin.gappj.nonce".getBytes("UTF-8"));
		digest.update(plain);
		// SHA-256 yields 32 bytes, and only the first 12 are kept as the GCM nonce.
		return java.util.Arrays.copyOf(digest.digest(), NONCE_BYTES);
	}

	/** Derives the AES key from the built-in application salt. */
	private static SecretKeySpec deriveKey()
	{
		try
		{
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			/* Fixed, application-owned salt; it ships with the program. */
			final byte[] hash = digest.digest("Griffin .gappj field protection v1".getBytes(UTF8));
			// Only the first 16 of the 32 hash bytes are kept, which gives an AES-128 key.
			return new SecretKeySpec(Arrays.copyOf(hash, KEY_BYTES), "AES");
		}
		catch(final Exception ex)
		{
			throw new IllegalStateException("Cannot derive the .gappj secret key", ex);
		}
	}
}
