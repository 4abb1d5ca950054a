/*
 * Holds MQTT broker connection settings (URL, credentials, quality of service and SSL certificate
 * data) behind plain getters and setters. isValid and getKeywords read only the URL and username,
 * while the static validateBrokerURL checks a candidate URL without touching any instance.
 */
package com.norsavia.mqtt.client;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.utils.ssl.SSLCertificateInfo;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class BrokerConfig implements Serializable
{
	/* Serial Version*/
	private static final long serialVersionUID = 1L;

	/* The MQTT Broker URL */
	private String brokerUrl = "";
	public String getBrokerUrl()
	{
		return brokerUrl;
	}
	public void setBrokerUrl(String brokerUrl)
	{
		this.brokerUrl = brokerUrl;
	}

	/* Username */
	private String username = "";
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}

	/* Password */
	@GriffinSecret
	private String password = "";
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}

	/* MQTT Quality of Service */
	private int qos = 1;
	public int getQos()
	{
		return qos;
	}
	public void setQos(int qos)
	{
		this.qos = qos;
	}

	/* SSL Certificate info*/
	private SSLCertificateInfo sslCertificateInfo;
	public SSLCertificateInfo getSslCertificateInfo()
	{
		return sslCertificateInfo;
	}
	public void setSslCertificateInfo(SSLCertificateInfo sslCertificateInfo)
	{
		this.sslCertificateInfo = sslCertificateInfo;
	}

	public boolean isValid()
	{
		// Only an empty URL counts as invalid; its format is checked separately by
		// validateBrokerURL.
		return !brokerUrl.isEmpty();
	}

	public List<String> getKeywords()
	{
		ArrayList<String> retval = new ArrayList<String>();
		
		// Empty values are left out, so a config with only a URL yields a one-item list.
		if (!brokerUrl.isEmpty())
			retval.add(brokerUrl);
		
		if (!username.isEmpty())
			retval.add(username);
		
		return retval;
	}

	public static void validateBrokerURL(String url) throws Exception
	{
		if (url.length() < 8)
			throw new Exception("Invalid URL for MQTT Broker");

		String checkStr = url.toLowerCase();
		if (!checkStr.startsWith("tcp://") && !checkStr.startsWith("ssl://"))
			throw new Exception("Invalid protocol in MQTT Broken URL. Only ssl:// and tcp:// are supported");

		checkStr = checkStr.substring(6);
		int colonIdx = checkStr.lastIndexOf(':');
		if (colonIdx < 0)
			throw new Exception("No port number specified in MQTT Broken URL");

		String port = checkStr.substring(colonIdx + 1);
		try
		{
			// An out-of-range port throws a plain Exception, which the NumberFormatException catch
			// does not intercept, so that message reaches the caller unchanged.
			int portNum = Integer.parseInt(port);
			if (portNum < 1 || portNum > 65535)
				throw new Exception("Port number in URL must be between 1 and 65535");
		}
		catch (NumberFormatException ex)
		{
			throw new Exception("Invalid port number (" + port + ") specified in MQTT Broker URL");
		}

		String host = checkStr.substring(0, colonIdx);
		try
		{
			// The lowercased host is resolved, which may need a name lookup; any failure is
			// reported with that lowercased host.
			InetAddress.getByName(host);
		}
		catch (Exception ex)
		{
			throw new Exception("Invalid hostname " + host + " specified in MQTT Broker URL.");
		}
	}
}
