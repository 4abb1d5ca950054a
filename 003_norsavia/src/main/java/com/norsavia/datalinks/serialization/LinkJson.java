/*
 * Converts link configurations to and from JSON text. The mapping of fields is left to DesignJson;
 * this class adds the empty-input and missing-class checks, turns every failure into an
 * IOException, and writes files through a temporary file. load reads the stream to its end but
 * does not close it; that stays with the caller.
 */
package com.norsavia.datalinks.serialization;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.IDataLinkConfig;
import com.norsavia.design.serialization.DesignJson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes a link configuration as JSON (.linkj), the counterpart of the Java-serialized
 * .link: the configuration's fields as in an app's .gappj (DesignJson), with the configuration
 * class under "@class", for example
 * <pre>
 * { "@class": "com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig", "slaveHostName": "127.0.0.1",
 *   "slavePort": 502, "readInterval": 10, "readTags": [ {"linkTagName": "Flow", "variableName": "Flow", "valueType": 0} ],
 *   "mappings": [ {"name": "Flow", "addressType": "Holding_Register", "address": 0, "dataType": "Float_32"} ] }
 * </pre>
 * Fields left out keep the configuration's defaults. GriffinSecret fields (passwords) are stored
 * encrypted.
 */
public final class LinkJson
{
	private LinkJson()
	{
	}

	/**
	 * @return the configuration, or null when the stream holds no JSON object with "@class"
	 * @throws IOException when the JSON cannot be parsed or names a class that is not a link
	 *     configuration
	 */
	public static IDataLinkConfig load(InputStream in) throws IOException
	{
		// Reads the whole stream into memory as UTF-8. Blank input returns null rather than
		// failing.
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (text.trim().isEmpty())
			return null;
		try {
			JSONObject json = new JSONObject(text);
			// Valid JSON without "@class" returns null. Text that is not a JSON object fails in
			// the constructor and is reported through the JSONException branch.
			if (!json.has("@class"))
				return null;
			return DesignJson.readObject(json, IDataLinkConfig.class);
		} catch (JSONException ex) {
			throw new IOException("Not a link configuration: " + ex.getMessage(), ex);
		} catch (IOException ex) {
			// Rethrown as is, so its message is not prefixed a second time by the general branch
			// below.
			throw ex;
		} catch (Exception ex) {
			throw new IOException("Cannot read the link configuration: " + ex.getMessage(), ex);
		}
	}

	/**
	 * The JSON text of a configuration, indented by 2.
	 */
	public static String toJson(IDataLinkConfig config) throws IOException
	{
		try {
			return DesignJson.writeObject(config).toString(2);
		} catch (Exception ex) {
			throw new IOException("Cannot write the link configuration: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Writes the configuration to a .linkj file (UTF-8), through a temporary file so a failed write
	 * leaves the old file. The configuration is named after the file first, as save does.
	 */
	public static void save(IDataLinkConfig config, File file) throws IOException
	{
		// The configuration is renamed before anything is written, so it keeps the new name even
		// if the write fails.
		config.setLinkName(PlatformSettings.GetCanonicalLinkFileName(file));
		File temp = PlatformSettings.GetTempWriteFile(file);
		Files.write(temp.toPath(), toJson(config).getBytes(StandardCharsets.UTF_8));
		// The finished temporary file replaces the target, so the target never holds a
		// half-written file.
		Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
