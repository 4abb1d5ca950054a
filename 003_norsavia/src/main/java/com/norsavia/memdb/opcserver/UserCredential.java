/*
 * Holds one login as a random salt and the SHA-256 digest of that salt followed by the UTF-8
 * password, both made once in the constructor and used again on every login check.
 */
package com.norsavia.memdb.opcserver;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * A user allowed to log in to the OPC UA server. Only a salted SHA-256 hash of the password is
 * kept, so the saved server config holds no password.
 */
public class UserCredential implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String user;
	private final byte[] salt;
	private final byte[] passwordHash;

	public UserCredential(String user, String password) {
		this.user = user;
		// 16 fresh random bytes per credential, so two users with the same password store
		// different hashes.
		salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		passwordHash = hash(salt, password);
	}

	public String getUser() {
		return user;
	}

	public boolean isValidCredential(String user, String pass) {
		// User names compare case-sensitively and a null password always fails; isEqual compares
		// the digests without stopping at the first differing byte.
		return this.user.equals(user) && pass != null && MessageDigest.isEqual(passwordHash, hash(salt, pass));
	}

	private static byte[] hash(byte[] salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest(password.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
