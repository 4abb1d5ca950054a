/*
 * Holds two settings, a flag and a CA certificate file path, and turns them into TLS trust.
 * loadServerCACertificates parses every X.509 certificate in the file. getSSLSocketFactory builds
 * on it: it puts those certificates into an in-memory key store that alone backs the trust
 * managers of a new TLS context. Neither method reads the flag, so callers decide whether to use
 * the factory at all. The copy constructor lets an editor work on a copy before the caller takes
 * the result.
 */
package com.norsavia.utils.ssl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificates of an SSL (TLS) connection to a server: with useServerCACertificate, the
 * server is trusted when its certificate is signed by the CA certificate(s) in the file (X.509, PEM
 * or DER; a PEM file may hold several) instead of by the Java default trust store.
 */
public class SSLCertificateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean useServerCACertificate = false;
	private String serverCACertificateFile = "";

	public SSLCertificateInfo() {
	}

	public SSLCertificateInfo(SSLCertificateInfo from) {
		useServerCACertificate = from.useServerCACertificate;
		serverCACertificateFile = from.serverCACertificateFile;
	}

	public boolean isUseServerCACertificate() {
		return useServerCACertificate;
	}

	public void setUseServerCACertificate(boolean useServerCACertificate) {
		this.useServerCACertificate = useServerCACertificate;
	}

	public String getServerCACertificateFile() {
		return serverCACertificateFile;
	}

	public void setServerCACertificateFile(String serverCACertificateFile) {
		this.serverCACertificateFile = serverCACertificateFile;
	}

	/**
	 * The certificates of the CA certificate file.
	 * @throws Exception when the file cannot be read or holds no certificate
	 */
	public Certificate[] loadServerCACertificates() throws Exception {
		try (InputStream in = new FileInputStream(serverCACertificateFile)) {
			// generateCertificates reads every certificate in the stream, so a PEM file with
			// several CAs yields them all.
			Collection<? extends Certificate> certificates = CertificateFactory.getInstance("X.509").generateCertificates(in);
			// An empty result becomes an exception, so getSSLSocketFactory never builds a trust
			// store that trusts no one.
			if (certificates.isEmpty())
				throw new Exception("No certificate in " + serverCACertificateFile);
			return certificates.toArray(new Certificate[0]);
		}
	}

	/**
	 * Sockets that trust the servers whose certificates the CA certificate file signs.
	 * @throws Exception when the CA certificate file cannot be read
	 */
	public SSLSocketFactory getSSLSocketFactory() throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// load(null, null) initialises an empty store; without it, setCertificateEntry throws
		// KeyStoreException because the store is not loaded.
		trustStore.load(null, null);
		Certificate[] certificates = loadServerCACertificates();
		for (int i = 0; i < certificates.length; i++)
			trustStore.setCertificateEntry("ca" + i, certificates[i]);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Built from this store alone, the trust managers accept only chains ending at the file's
		// certificates, not the JVM's default trusted CAs.
		trust.init(trustStore);
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers, so no client certificate is offered; a null SecureRandom lets the
		// provider use its default.
		context.init(null, trust.getTrustManagers(), null);
		return context.getSocketFactory();
	}
}
