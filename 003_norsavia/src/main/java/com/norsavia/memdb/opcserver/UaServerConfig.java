/*
 * Holds the OPC UA server settings: the on/off switch, TCP and HTTPS endpoints, allowed
 * authentication and security modes, user credentials, and the read-only and read-write tag lists
 * that ServerNamespace turns into nodes. The whole object is stored with Java serialization in
 * opcuaserver.dat under the platform data link directory; loadConfig reads it and saveConfig
 * writes it. Most setters mark the object modified, and isModified reports whether any edit
 * happened since the last load or save. isEndpointsSame and isNamespaceSame compare two configs on
 * separate groups of settings.
 */
package com.norsavia.memdb.opcserver;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UaServerConfig implements Serializable{
	/**
	 * Being static final, the path is resolved once when the class is initialized, and every load
	 * and save uses that file.
	 */
	static final File CONFIG_FILE = new File(PlatformSettings.GetDataLinkDirectory(), "opcuaserver.dat");
	/**
	 * This must match the value stored in an existing file; changing it makes loadConfig fail with
	 * InvalidClassException on files already written.
	 */
	private static final long serialVersionUID = 1L;
	
	//General config
	private boolean enable = false;
	public boolean isEnable() { return enable; }
	public void setEnable(boolean enable) { if(this.enable==enable) return; this.enable = enable; modified=true; }
	
	//-----------------------------
	//Endpoints
	private boolean enableTCP = true;
	public boolean isEnableTCP() { return enableTCP; }
	public void setEnableTCP(boolean enableTCP) { this.enableTCP = enableTCP; modified=true; }
	
	/**
	 * 4840 is the registered default port for OPC UA over TCP.
	 */
	private int tcpPort = 4840;
	public int getTcpPort() { return tcpPort; }
	public void setTcpPort(int tcpPort) { if(this.tcpPort==tcpPort) return; this.tcpPort = tcpPort; modified=true; }
	
	private boolean enableHTTPS = false;
	public boolean isEnableHTTPS() { return enableHTTPS; }
	public void setEnableHTTPS(boolean enableHTTPS) { this.enableHTTPS = enableHTTPS; modified=true; }
	
	private int httpsPort = 8443;
	public int getHttpsPort() { return httpsPort; }
	public void setHttpsPort(int httpsPort) { this.httpsPort = httpsPort; modified=true; }
	
	
	private boolean debug = false;
	public boolean isDebug() { return debug; }
	public void setDebug(boolean debug) { this.debug = debug; modified=true; }

	/**
	 * Transient, so it is always false right after loadConfig. The setters set it (setEnable and
	 * setTcpPort only on a change), and saveConfig clears it.
	 */
	private transient boolean modified=false;
	public boolean isModified() { return modified; }

	//-----------------------------
	//Authentication methods  - user/pass, certificate and anonymous
	private boolean enableAnonymous = true;
	public boolean isEnableAnonymous() { return enableAnonymous; }
	public void setEnableAnonymous(boolean enableAnonymous) { this.enableAnonymous = enableAnonymous; modified=true; }
	
	private boolean enableUserAuth = true;
	public boolean isEnableUserAuth() { return enableUserAuth; }
	public void setEnableUserAuth(boolean enableUserAuth) { this.enableUserAuth = enableUserAuth; modified=true; }
	
	private boolean enableCertAuth = true;
	public boolean isEnableCertAuth() { return enableCertAuth; }
	public void setEnableCertAuth(boolean enableCertAuth) { this.enableCertAuth = enableCertAuth; modified=true; }

	//-----------------------------
	//Encryption options - none/sign/signandencrypt
	private boolean enableNoSignOrEncrypt = true;
	public boolean isEnableNoSignOrEncrypt() { return enableNoSignOrEncrypt; }
	public void setEnableNoSignOrEncrypt(boolean enableNoSignOrEncrypt) { this.enableNoSignOrEncrypt = enableNoSignOrEncrypt; modified=true; }
	
	private boolean enableSignOnly = true;
	public boolean isEnableSignOnly() { return enableSignOnly; }
	public void setEnableSignOnly(boolean enableSignOnly) { this.enableSignOnly = enableSignOnly; modified=true; }
		
	private boolean enableSignAndEncrypt = true;
	public boolean isEnableSignAndEncrypt() { return enableSignAndEncrypt; }
	public void setEnableSignAndEncrypt(boolean enableSignAndEncrypt) { this.enableSignAndEncrypt = enableSignAndEncrypt; modified=true; }

	//-----------------------------
	//Valid users and passwords
	private UserCredential[] userCredentials;
	/**
	 * Returns the stored array itself, so changing its elements does not set modified; only
	 * setUserCredentials does.
	 */
	public UserCredential[] getUserCredentials() { return userCredentials; }
	public void setUserCredentials(UserCredential[] userCredentials) { this.userCredentials = userCredentials; modified=true; }
	/**
	 * Returns true at the first credential that accepts the user and password pair. It returns
	 * false when no credential matches or no credentials were ever set.
	 */
	public boolean isValidUserCredential(String user, String pass) { 
		if(userCredentials==null) return false;
		for(UserCredential cred : userCredentials) {
			if(cred.isValidCredential(user, pass)) return true;
		}
		return false; 
		
	}
	
	//-----------------------------
	private boolean restartServer;
	public boolean isRestartServer() { return restartServer; }
	/**
	 * Unlike the other setters, this one leaves modified untouched, although the field is not
	 * transient and is saved with the rest.
	 */
	public void setRestartServer(boolean restartServer) { this.restartServer = restartServer; }
	
	//-----------------------------
	//Library Namespace nodes - the stuff our particular OPC server provides
	private GriffinNodeInfo[] readOnlyNodes = new GriffinNodeInfo[0];
	/**
	 * Both tag lists default to empty arrays rather than null, which lets addNodes and
	 * isNamespaceSame work on a fresh config.
	 */
	public GriffinNodeInfo[] getReadOnlyNodes() { return readOnlyNodes; }
	public void setReadOnlyNodes(GriffinNodeInfo[] readOnlyNodes) { this.readOnlyNodes=readOnlyNodes; modified=true; }
	
	private GriffinNodeInfo[] readWriteNodes = new GriffinNodeInfo[0];
	public GriffinNodeInfo[] getReadWriteNodes() { return readWriteNodes; }
	public void setReadWriteNodes(GriffinNodeInfo[] readWriteNodes) { this.readWriteNodes=readWriteNodes; modified=true; }
	
	
	
	/**
	 * Deserialization does not run field initializers. Any field absent from the stored file gets
	 * the Java default (false, 0 or null) instead of the value written above. A missing file
	 * surfaces as FileNotFoundException to the caller.
	 */
	public static UaServerConfig loadConfig() throws FileNotFoundException, IOException, ClassNotFoundException {
				
		try(ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(CONFIG_FILE))) {
			return (UaServerConfig)inStream.readObject();
		}
	}
	
	/**
	 * The file is overwritten each time. modified is cleared only after writeObject and the stream
	 * close succeed, so a failed write leaves the config marked modified.
	 */
	public static void saveConfig(UaServerConfig config) throws FileNotFoundException, IOException {
				
		try(ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(CONFIG_FILE))) {
			outStream.writeObject(config);
		}		
		config.modified = false; //reset modified flag after saving.
	}
	
	/**
	 * Compares the authentication, security mode, transport and port settings, ten fields in
	 * total. It ignores enable, debug, credentials, restartServer and both tag lists, so two
	 * configs that differ only in debug still match. other must be non-null.
	 */
	public boolean isEndpointsSame(UaServerConfig other) {
		return enableAnonymous == other.enableAnonymous &&
				enableCertAuth == other.enableCertAuth &&
				enableHTTPS == other.enableHTTPS &&
				enableNoSignOrEncrypt == other.enableNoSignOrEncrypt &&
				enableSignAndEncrypt == other.enableSignAndEncrypt &&
				enableSignOnly == other.enableSignOnly &&
				enableTCP == other.enableTCP &&
				enableUserAuth == other.enableUserAuth &&
				httpsPort == other.httpsPort &&
				tcpPort == other.tcpPort 
				;
	}
	
	/**
	 * The comparison ignores order, so [A, B] matches [B, A] when GriffinNodeInfo.equals holds
	 * pairwise; each node must match as often as it occurs. Both configs' node arrays must be
	 * non-null.
	 */
	public boolean isNamespaceSame(UaServerConfig other) {
		// Equal lengths are checked first, so proving that each node here removes a distinct
		// partner from the other list is enough for an exact match.
		if(readOnlyNodes.length != other.readOnlyNodes.length) return false;
		if(readWriteNodes.length != other.readWriteNodes.length) return false;
		
		// For example, this [A, A, B] against other [A, B, B]: the first A is removed, the second
		// A finds nothing left to remove, and the result is false.
		List<GriffinNodeInfo> unmatched = new ArrayList<>(Arrays.asList(other.readOnlyNodes));
		for(GriffinNodeInfo ni : readOnlyNodes) {
			if(!unmatched.remove(ni)) return false;
		}
		
		// A fresh copy of the other read-write list is used, so a node is never matched across the
		// read-only and read-write lists.
		unmatched = new ArrayList<>(Arrays.asList(other.readWriteNodes));
		for(GriffinNodeInfo ni : readWriteNodes) {
			if(!unmatched.remove(ni)) return false;
		}
		
		return true;
	}
}
