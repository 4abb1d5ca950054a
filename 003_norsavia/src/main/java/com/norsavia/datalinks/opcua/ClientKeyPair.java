package com.norsavia.datalinks.opcua;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Period;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;

/**
 * Handles access to private key and certificate files
 * used by OPC UA client.  
 *
 */
public class ClientKeyPair {
	
	private static final String APP_NAME = "GriffinOpcUa";
	
	private KeyPair keypair = null;
	private X509Certificate certificate = null;
	File certFile = new File(PlatformSettings.GetCfgDirectory(), APP_NAME + ".der");
	File privateKeyFile = new File(PlatformSettings.GetCfgDirectory(), APP_NAME + ".pem");
	String applicationUri = APP_NAME;
	
	public ClientKeyPair() {
		
	}
	
	/**
	 * @return keypair; null if initialize() has not been called
	 */
	public KeyPair getKeyPair() {
		return keypair;
	}

	/**
	 * @return certificate; null if initialize() has not been called
	 */
	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * 
	 * @return the application URI from the loaded or generated certificate,
	 * or APP_NAME if the loaded certificate has none
	 */
	public String getApplicationUri() {
		return applicationUri;
	}

	/**
	 * Loads the certificate and private key files, generating new ones
	 * if they cannot be read.
	 */
	public void initialize() throws CertificateException, NoSuchAlgorithmException, InvalidKeySpecException, CertificateEncodingException, Exception  {
		// Once both are set, later calls return at once and never reread the files.
		if (keypair != null && certificate != null) {
			return;
		}
		
		// read the certificate and private key files
		try {
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			try (FileInputStream certIn = new FileInputStream(certFile)) {
				certificate = (X509Certificate) certFactory.generateCertificate(certIn);
			}

			// Without a SAN URI, applicationUri keeps its previous value, APP_NAME on first use.
			Optional<String> sanUri = CertificateUtil.getSanUri(certificate);
			if (sanUri.isPresent())
				applicationUri = sanUri.get();

			// Get private key bytes
			byte[] keyBytes = Files.readAllBytes(privateKeyFile.toPath());

			// Rebuild the key pair from the key bytes and certificate
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			// The key factory takes its algorithm from the certificate's public key, so the key
			// file must hold a PKCS#8 encoding of that same algorithm, as written by
			// generateKeyPair.
			KeyFactory keyFactory = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm());
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
			PublicKey publicKey = certificate.getPublicKey();
			keypair = new KeyPair(publicKey, privateKey);
		} catch (IOException ioe) {

			// Only IOException, such as a missing file, leads here; that replaces both files and
			// the URI, even if the certificate was already read. Malformed contents throw instead.
			generateKeyPair();
			if (keypair == null) {
				throw new GeneralSecurityException("Unable to generate key pair");
			}
		}		
	}

	/**
	 * Generates a new RSA key pair and self-signed certificate and
	 * writes them to the certificate and private key files.
	 */
	private void generateKeyPair() throws FileNotFoundException, IOException, CertificateEncodingException, NoSuchAlgorithmException, Exception {
		String hostName = InetAddress.getLocalHost().getHostName();
		String ipAddress = InetAddress.getLocalHost().getHostAddress();

		
		// For host "plc01" this gives "urn:plc01:GriffinOpcUa". The same value goes into the
		// certificate's SAN, so a later load yields it again.
		applicationUri = "urn:" + hostName
				+ ":"
				+ APP_NAME;
	
		
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		keypair = kpg.generateKeyPair();

		// Generate certificate
		SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keypair)
											.setCommonName(APP_NAME)
											.setOrganization("Example Org")
											.setOrganizationalUnit("R&D")
											.setLocalityName("Example City")
											.setStateName("Example State")
											.setCountryCode("US")
											.setApplicationUri(applicationUri)
											.addDnsName(hostName)
											.addIpAddress(ipAddress)
			                                .setValidityPeriod(Period.ofYears(10));

		// The fields hold the new pair before anything is written, so a failed write still leaves
		// this instance set up.
		certificate = builder.build();
		
		// Write certificate and key files
		try (FileOutputStream certOut = new FileOutputStream(certFile)) {
		    certOut.write(certificate.getEncoded()); }
	
		// The raw encoded key bytes are written, which is the form PKCS8EncodedKeySpec reads back.
		try (FileOutputStream keyOut = new FileOutputStream(privateKeyFile)) {
		    keyOut.write(keypair.getPrivate().getEncoded()); }
	}
}
