/*
 * Fills process-wide tables, once in the static initializer and afterwards on any registerLinkType
 * call. The tables map each type name to a config class name and, optionally, a settings panel
 * class name. Each line of the standard list, then of the custom list, is registered in file
 * order. A name repeated later overwrites its class mapping, while linkTypeNames keeps both
 * entries. Only class names are stored; nothing here loads the classes.
 */
package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Registers the names of known link types with their corresponding IDataLinkConfig
 * class names and optional settings panel class names.  It loads stdlinks.cfg on class
 * load, and also checks for customlinks.cfg in the same directory.
 *
 */
public class DataLinkTypes
{
	private static final String STD_CFG_FILE_NAME = "stdlinks.cfg";
	private static final String CUSTOM_CFG_FILE_NAME = "customlinks.cfg";
	private static final HashMap<String, String> registeredLinkTypes = new HashMap<String, String>();
	private static final HashMap<String, String> registeredLinkSettingsPanelTypes = new HashMap<String, String>();
	/**
	 * Keeps registration order, including duplicate names.
	 */
	private static final ArrayList<String> linkTypeNames = new ArrayList<String>();

	static
	{
		final File stdLinkCfg = new File(PlatformSettings.GetCfgDirectory(), STD_CFG_FILE_NAME);
		// An existing stdlinks.cfg is read as it is and never rewritten here. If creating it
		// fails, the trace is printed and loadLinkConfig skips the missing file, so no standard
		// types are registered.
		if (! stdLinkCfg.exists())
		{
			try { createStdLinkConfigFile(); } catch (IOException ex) { ex.printStackTrace(System.err); }
		}
		loadLinkConfig(stdLinkCfg);
		
		final File customLinkCfg = new File(PlatformSettings.GetCfgDirectory(), CUSTOM_CFG_FILE_NAME);
		if (customLinkCfg.exists())
			loadLinkConfig(customLinkCfg);
	}
	
	public static String[] getLinkTypeNames()
	{
		// Returns a new array each call, so changing it does not alter the registered list.
		return linkTypeNames.toArray(new String[linkTypeNames.size()]);
	}
	
	public static void registerLinkType(String name, String linkConfigClassName, String settingsPanelClassName)
	{
		linkTypeNames.add(name);
		registeredLinkTypes.put(name, linkConfigClassName);
		// settingsPanelClassName must not be null. An empty value adds no panel and leaves any
		// earlier panel entry for that name in place.
		if (! settingsPanelClassName.equals(""))
		{
			registeredLinkSettingsPanelTypes.put(name, settingsPanelClassName);
		}
	}
	
	/**
	 * Returns null for a name that was never registered.
	 */
	public static String getLinkConfigClassName(String typeName)
	{
		return registeredLinkTypes.get(typeName);
	}
	
	/**
	 * Keyed by type name. Returns null for unknown types and for types registered without a panel.
	 */
	public static String getLinkSettingsPanelClassName(String linkName)
	{
		if (registeredLinkSettingsPanelTypes.containsKey(linkName))
		{
			return registeredLinkSettingsPanelTypes.get(linkName);
		}
		return null;
	}

	private static void createStdLinkConfigFile() throws IOException
	{
		final File cfgFile = new File(PlatformSettings.GetCfgDirectory(), STD_CFG_FILE_NAME);
		// FileWriter replaces any existing content. The lines starting with # are skipped when the
		// file is read back.
		try (final BufferedWriter writer = new BufferedWriter(new FileWriter(cfgFile)))
		{
			writer.write("# Griffin standard links are listed in this file"); writer.newLine();
			writer.write("# Add custom links to " + CUSTOM_CFG_FILE_NAME); writer.newLine();
			writer.write("# This file gets overwriten when the software is updated."); writer.newLine();
			writer.write("OPC|com.norsavia.datalinks.opc.OPCLinkConfig|com.norsavia.datalinks.opc.OPCLinkCommonSettingsPanel"); writer.newLine();
			writer.write("OPC UA|com.norsavia.datalinks.opcua.OPCUALinkConfig"); writer.newLine();
			writer.write("ModbusTCP|com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig"); writer.newLine();
			writer.write("Modbus Slave Hub|com.norsavia.datalinks.modbustcpslave.ModbusSlaveServerConfig"); writer.newLine();
			writer.write("WebSocket-JSON|com.norsavia.datalinks.websocket.WebSocketLinkConfig"); writer.newLine();
			writer.write("MQTT|com.norsavia.datalinks.mqtt.MqttSubscriberLinkConfig"); writer.newLine();
			writer.write("IEC61850|com.norsavia.datalinks.iec61850.IEC61850LinkConfig"); writer.newLine();
			writer.write("PI (AF Client)|com.norsavia.datalinks.piservice.PILinkConfig"); writer.newLine();
			writer.write("File|com.norsavia.datalinks.filein.FileInConfig"); writer.newLine();
			writer.write("OPC Link Monitor|com.norsavia.datalinks.opc.OPCBackupLinkConfig"); writer.newLine();
			writer.write("Web Data (REST API)|com.norsavia.datalinks.webdata.WebDataLinkConfig"); writer.newLine();
			writer.write("IotaWatt|com.norsavia.datalinks.iotawatt.IotaWattDataLinkConfig"); writer.newLine();
		}
	}


	private static void loadLinkConfig(File cfgFile)
	{
		if (cfgFile.exists())
		{
			try (final BufferedReader reader = new BufferedReader(new FileReader(cfgFile)))
			{
				String line;
				while((line = reader.readLine()) != null)
				{
					// ignore blank and commented lines
					if (line.trim().equals("") || line.trim().startsWith("#"))
						continue;
					
					// The pipe is escaped because split takes a regular expression. "OPC
					// UA|com.norsavia.datalinks.opcua.OPCUALinkConfig" gives the name
					// "OPC UA" with no panel; lines with a single field are skipped.
					String[] tokens = line.split("\\|");
					if (tokens.length > 1)
					{
						String name = tokens[0];
						String className = tokens[1];
						String settingsClassName = "";
						// Only the panel class name is trimmed. The name and config class are
						// stored as written, so "OPC |x" registers "OPC " with the space.
						if (tokens.length > 2)
						{
							settingsClassName = tokens[2].trim();
						}
						else {
							// backward compat
							if (name.equals("OPC"))
								settingsClassName = "com.norsavia.datalinks.opc.OPCLinkCommonSettingsPanel";
						}
						if (name.trim().length() > 0 && className.trim().length() > 0)
							registerLinkType(name, className, settingsClassName);
					}
				}
			}
			catch (IOException ex)
			{
				// A read error stops at that point; types registered from earlier lines stay
				// registered.
				ex.printStackTrace(System.err);
			}
		}
	}
}
