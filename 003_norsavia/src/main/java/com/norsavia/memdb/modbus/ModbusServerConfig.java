/*
 * Holds the Modbus server settings (enable flag, port, debug flag, and four arrays of address maps
 * for coils, discrete inputs, holding registers and input registers) and stores them by Java
 * serialization in one fixed file. The enable, port and debug setters raise a transient modified
 * flag only when the value really changes. saveConfig writes the whole object and then clears that
 * flag, and loadConfig returns a new instance read from the same file.
 */
package com.norsavia.memdb.modbus;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ModbusServerConfig
implements Serializable
{
	/**
	 * Fixed serial version: changing it makes files saved earlier fail to load in loadConfig.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Resolved once, when the class is initialised, so the file location cannot change at runtime.
	 */
	static final File CONFIG_FILE = new File(PlatformSettings.GetDataLinkDirectory(), "modbusserver.dat");
	
	private boolean enable = false;
	public boolean isEnable()
	{
		return enable;
	}
	public void setEnable(boolean enable)
	{
		// Setting the value it already has returns early, so the modified flag stays as it was.
		if (this.enable == enable)
			return;
		this.enable = enable;
		modified = true;
	}

	private int port = 502;
	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		if (this.port == port)
			return;
		this.port = port;
		modified = true;
	}

	
	private ModbusAddressMap[] coils = new ModbusAddressMap[0];
	public ModbusAddressMap[] getCoils()
	{
		return coils;
	}
	public void setCoils(ModbusAddressMap[] coils)
	{
		this.coils = coils;
	}
	
	
	private ModbusAddressMap[] discreteInputs = new ModbusAddressMap[0];
	public ModbusAddressMap[] getDiscreteInputs()
	{
		return discreteInputs;
	}
	public void setDiscreteInputs(ModbusAddressMap[] discreteInputs)
	{
		this.discreteInputs = discreteInputs;
	}
	
	
	private ModbusAddressMap[] holdingRegisters = new ModbusAddressMap[0];
	public ModbusAddressMap[] getHoldingRegisters()
	{
		return holdingRegisters;
	}
	public void setHoldingRegisters(ModbusAddressMap[] holdingRegisters)
	{
		this.holdingRegisters = holdingRegisters;
	}
	
	
	private ModbusAddressMap[] inputRegisters = new ModbusAddressMap[0];
	public ModbusAddressMap[] getInputRegisters()
	{
		return inputRegisters;
	}
	public void setInputRegisters(ModbusAddressMap[] inputRegisters)
	{
		this.inputRegisters = inputRegisters;
	}


	
	
    private boolean debug = false;
	public boolean isDebug()
	{
		return debug;
	}
	public void setDebug(boolean debug)
	{
		if (this.debug == debug)
			return;
		this.debug = debug;
		modified = true;
	}
    
    
    /**
     * Transient, so it is never written to the file; a freshly loaded instance therefore starts
     * with false.
     */
    private transient boolean modified = false;
	public boolean isModified()
	{
		return modified;
	}


	public ModbusServerConfig()
    {
    }
	

    

    public static ModbusServerConfig loadConfig()
    throws FileNotFoundException, IOException, ClassNotFoundException
    {
    	// A missing file throws FileNotFoundException, and try-with-resources closes the stream
    	// even if readObject or the cast fails.
    	try (ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(CONFIG_FILE)))
    	{
			return (ModbusServerConfig)inStream.readObject();
    	}
    }
    
    
    public static void saveConfig(ModbusServerConfig config)
    throws FileNotFoundException, IOException
    {
    	try (ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(CONFIG_FILE)))
    	{
			outStream.writeObject(config);
    	}
    	// Reached only if writing and closing succeeded, so a failed save leaves the flag set.
    	config.modified = false;
    }
}
