/*
 * Builds and runs a Milo OPC UA server over the memdb tags. startup first loads or creates the key
 * pair and certificate, then builds the endpoints and identity validator from the UaServerConfig
 * flags. It then creates the server and its ServerNamespace and starts both; shutdown stops the
 * namespace first, then the server. The certificate field is set by loadOrCreateKeyPair and read
 * later in startup and createEndpoints, so the key pair has to be loaded first.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.common.PlatformSettings;
import com.norsavia.memdb.server.MemDBServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Period;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator;

/**
 * The OPC UA server of the memdb: a Milo OpcUaServer built from a UaServerConfig, with the
 * ServerNamespace of the configured tags. It listens on MemDBServer.getServerBindAddress() at the
 * configured TCP (and HTTPS) port, with the enabled security modes (Basic256Sha256 for Sign and
 * SignAndEncrypt) and user tokens. Its certificate is created on first use as
 * {@code <home>/cfg/GriffinOpcUaServer.der} (key in GriffinOpcUaServer.key); client certificates are
 * trusted through {@code <home>/cfg/opcuaserver-pki/trusted/certs}.
 */
public class GriffinOpcUaServer {

	private static final String APP_NAME = "GriffinOpcUaServer";
	private static final String PRODUCT_URI = "urn:griffin:aitoolkit:opcuaserver";

	private final MemDBServer dbServer;
	private final UaServerConfig config;
	private final Logger logger;
	private OpcUaServer server;
	private ServerNamespace namespace;
	/**
	 * Set only by loadOrCreateKeyPair; null until startup has loaded it.
	 */
	private X509Certificate certificate;

	public GriffinOpcUaServer(MemDBServer dbServer, UaServerConfig config, Logger logger) {
		this.dbServer = dbServer;
		this.config = config;
		this.logger = logger;
	}

	public UaServerConfig getConfig() {
		return config;
	}

	/**
	 * Builds the server and starts it.
	 */
	public synchronized void startup() throws Exception {
		File cfgDir = PlatformSettings.GetCfgDirectory();
		KeyPair keyPair = loadOrCreateKeyPair(new File(cfgDir, APP_NAME + ".der"), new File(cfgDir, APP_NAME + ".key"));
		// The application URI is read from the certificate's SAN URI so the two match; a
		// certificate without one falls back to a fixed URI.
		String applicationUri = CertificateUtil.getSanUri(certificate).orElse("urn:griffin:" + APP_NAME);

		// The same trust list backs both the certificate validator and the X.509 user-token check
		// built below.
		DefaultTrustListManager trustListManager = new DefaultTrustListManager(new File(cfgDir, "opcuaserver-pki"));
		DefaultCertificateManager certificateManager = new DefaultCertificateManager(keyPair, certificate);

		OpcUaServerConfig serverConfig = OpcUaServerConfig.builder()
				.setApplicationUri(applicationUri)
				.setApplicationName(LocalizedText.english("Griffin MemDB OPC UA Server"))
				.setProductUri(PRODUCT_URI)
				.setBuildInfo(new BuildInfo(PRODUCT_URI, "Norsavia", "Griffin MemDB OPC UA Server", OpcUaServer.SDK_VERSION, "", DateTime.now()))
				.setEndpoints(createEndpoints(certificate))
				.setCertificateManager(certificateManager)
				.setTrustListManager(trustListManager)
				.setCertificateValidator(new DefaultServerCertificateValidator(trustListManager))
				.setHttpsKeyPair(keyPair)
				.setHttpsCertificateChain(new X509Certificate[] { certificate })
				.setIdentityValidator(createIdentityValidator(trustListManager))
				.build();

		// The namespace is started before the server. Server startup is awaited for at most 30
		// seconds, and a timeout or failure throws out of startup.
		server = new OpcUaServer(serverConfig);
		namespace = new ServerNamespace(server, dbServer, config, logger);
		namespace.startup();
		server.startup().get(30, TimeUnit.SECONDS);
		logger.info("OPC UA server listening on {}:{}", MemDBServer.getServerBindAddress(), config.getTcpPort());
	}

	public synchronized void shutdown() {
		// Returns at once before startup, or after an earlier shutdown, because server is cleared
		// at the end.
		if (server == null)
			return;
		// Failures while stopping are only logged and server is cleared regardless, so a later
		// startup builds a new one.
		try {
			namespace.shutdown();
			server.shutdown().get(10, TimeUnit.SECONDS);
		} catch (Exception ex) {
			logger.error("Error stopping OPC UA server", ex);
		}
		server = null;
	}

	private Set<EndpointConfiguration> createEndpoints(X509Certificate certificate) throws Exception {
		String bindAddress = MemDBServer.getServerBindAddress();
		String hostname = "0.0.0.0".equals(bindAddress) ? HostnameUtil.getHostname() : bindAddress;
		List<UserTokenPolicy> tokenPolicies = new ArrayList<>();
		if (config.isEnableAnonymous())
			tokenPolicies.add(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS);
		if (config.isEnableUserAuth())
			tokenPolicies.add(OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME);
		if (config.isEnableCertAuth())
			tokenPolicies.add(OpcUaServerConfig.USER_TOKEN_POLICY_X509);
		// Every enabled user-token kind is offered on every endpoint; a config with none of them,
		// or with neither transport, is rejected before any endpoint is built.
		if (tokenPolicies.isEmpty())
			throw new Exception("OPC UA server config enables no authentication method");
		if (!config.isEnableTCP() && !config.isEnableHTTPS())
			throw new Exception("OPC UA server config enables neither TCP nor HTTPS");

		EndpointConfiguration.Builder base = EndpointConfiguration.newBuilder()
				.setBindAddress(bindAddress)
				.setHostname(hostname)
				.setCertificate(certificate)
				.addTokenPolicies(tokenPolicies.toArray(new UserTokenPolicy[0]));
		// One builder per enabled security mode, with Sign and SignAndEncrypt both on
		// Basic256Sha256; a config that enables no mode is rejected.
		List<EndpointConfiguration.Builder> secured = new ArrayList<>();
		if (config.isEnableNoSignOrEncrypt())
			secured.add(base.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None));
		if (config.isEnableSignOnly())
			secured.add(base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256).setSecurityMode(MessageSecurityMode.Sign));
		if (config.isEnableSignAndEncrypt())
			secured.add(base.copy().setSecurityPolicy(SecurityPolicy.Basic256Sha256).setSecurityMode(MessageSecurityMode.SignAndEncrypt));
		if (secured.isEmpty())
			throw new Exception("OPC UA server config enables no security mode");
		if (!config.isEnableNoSignOrEncrypt()) // clients need an unsecured endpoint to discover the others
			secured.add(base.copy().setPath("/discovery").setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None));

		// A LinkedHashSet keeps the endpoints in insertion order.
		Set<EndpointConfiguration> endpoints = new LinkedHashSet<>();
		// Each builder is emitted once per enabled transport. With TCP and HTTPS on and only Sign
		// and SignAndEncrypt enabled, TCP gets Sign, SignAndEncrypt and /discovery and HTTPS gets
		// Sign and /discovery, five endpoints in all.
		for (EndpointConfiguration.Builder builder : secured) {
			if (config.isEnableTCP())
				endpoints.add(builder.copy().setTransportProfile(TransportProfile.TCP_UASC_UABINARY).setBindPort(config.getTcpPort()).build());
			// HTTPS allows no SignAndEncrypt
			if (config.isEnableHTTPS() && builder.build().getSecurityMode() != MessageSecurityMode.SignAndEncrypt)
				endpoints.add(builder.copy().setTransportProfile(TransportProfile.HTTPS_UABINARY).setBindPort(config.getHttpsPort()).build());
		}
		return endpoints;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private IdentityValidator createIdentityValidator(DefaultTrustListManager trustListManager) {
		List<IdentityValidator> validators = new ArrayList<>();
		// The username validator receives the anonymous flag and so also handles anonymous logins;
		// the plain anonymous validator is added only when user auth is off.
		if (config.isEnableUserAuth())
			validators.add(new UsernameIdentityValidator(config.isEnableAnonymous(),
					challenge -> config.isValidUserCredential(challenge.getUsername(), challenge.getPassword())));
		else if (config.isEnableAnonymous())
			validators.add(AnonymousIdentityValidator.INSTANCE);
		// An X.509 user token is accepted only if its certificate equals one in the trusted list.
		if (config.isEnableCertAuth())
			validators.add(new X509IdentityValidator(cert -> trustListManager.getTrustedCertificates().contains(cert)));
		return new CompositeValidator(validators);
	}

	/**
	 * Loads the certificate (into the certificate field) and its key, or makes a self-signed pair
	 * (RSA 2048, 10 years) and saves it.
	 */
	private KeyPair loadOrCreateKeyPair(File certFile, File keyFile) throws Exception {
		// Loading needs both files; if either one is missing, a new pair is generated and both
		// files are overwritten.
		if (certFile.exists() && keyFile.exists()) {
			try (FileInputStream certIn = new FileInputStream(certFile)) {
				certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certIn);
			}
			// The key algorithm comes from the certificate's public key, and the key file is read
			// as PKCS#8 DER bytes.
			PrivateKey privateKey = KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
					.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
			return new KeyPair(certificate.getPublicKey(), privateKey);
		}
		String hostName = HostnameUtil.getHostname();
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keyPair = kpg.generateKeyPair();
		certificate = new SelfSignedCertificateBuilder(keyPair)
				.setCommonName(APP_NAME)
				.setOrganization("Norsavia")
				.setApplicationUri("urn:" + hostName + ":" + APP_NAME)
				.addDnsName(hostName)
				.addDnsName("localhost")
				.addIpAddress("127.0.0.1")
				.setValidityPeriod(Period.ofYears(10))
				.build();
		// The certificate is saved DER-encoded and the key PKCS#8-encoded, the forms the load
		// branch reads back.
		try (FileOutputStream certOut = new FileOutputStream(certFile)) {
			certOut.write(certificate.getEncoded());
		}
		try (FileOutputStream keyOut = new FileOutputStream(keyFile)) {
			// setReadable(false, false) removes read access for everyone and setReadable(true,
			// true) gives it back to the owner only, before any key bytes are written.
			keyFile.setReadable(false, false);
			keyFile.setReadable(true, true);
			keyOut.write(keyPair.getPrivate().getEncoded());
		}
		return keyPair;
	}
}
