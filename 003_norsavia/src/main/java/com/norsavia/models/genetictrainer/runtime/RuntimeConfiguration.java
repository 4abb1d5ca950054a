/*
 * Stores which hidden/output activation-function pairs are enabled and persists them with Java
 * object serialization. Load reads a saved instance through a class filter and stamps its load
 * time, falling back to a fresh instance on any failure.
 */
package com.norsavia.models.genetictrainer.runtime;

import com.norsavia.models.neuralnet.NeuralNetModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class RuntimeConfiguration implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final String  FILE_NAME = "runtime.cfg";
	
	/**
	 * Set only by load, to wall-clock milliseconds; new or fallback instances keep 0.
	 */
	long loadTime;
	
	HashMap<String, Boolean> activationComboEnabled = new HashMap<>(); // AF_h : AF_o, true
	
	public void setActivationComboEnabled(int hiddenLayerAF, int outputLayerAF, boolean enabled) {
		// The key joins the two array entries with a colon; an index outside the array throws.
		String k = NeuralNetModel.ACTIVATION_FUNCTION_CHARS[hiddenLayerAF] + ":" + NeuralNetModel.ACTIVATION_FUNCTION_CHARS[outputLayerAF];
		
		activationComboEnabled.put(k, enabled);
	}
	
	public boolean isActivationComboEnabled(int hiddenLayerAF, int outputLayerAF) {
		String k = NeuralNetModel.ACTIVATION_FUNCTION_CHARS[hiddenLayerAF] + ":" + NeuralNetModel.ACTIVATION_FUNCTION_CHARS[outputLayerAF];
		
		// Pairs never set count as enabled, so only an explicit false disables one.
		if(activationComboEnabled.containsKey(k)) {
			return activationComboEnabled.get(k).booleanValue();
		}
		
		//Anything else is assumed to be valid
		return true;
	}
	
	public synchronized void save(final File saveFile) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(saveFile);
		     ObjectOutputStream output = new ObjectOutputStream(fos)) {
			output.writeObject(this);
		}
		// Open the file up to all users
		saveFile.setReadable(true, false);
		saveFile.setWritable(true, false);
		// Runs after the streams close; the false argument grants each permission to all users,
		// not just the owner.
		saveFile.setExecutable(true, false);
	}
	
	public static RuntimeConfiguration load(final File file) {
		try (FileInputStream fis = new FileInputStream(file);
			     ObjectInputStream input = new ObjectInputStream(fis)) {
			RuntimeConfiguration loadedConfig;
			
			// Only the listed classes may be deserialized and "!*" rejects any other, making
			// readObject throw.
			input.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					RuntimeConfiguration.class.getName()
					+ ";java.util.HashMap;java.util.Map$Entry;java.lang.String;java.lang.Boolean;!*"));
			loadedConfig = (RuntimeConfiguration)input.readObject();
			loadedConfig.loadTime = System.currentTimeMillis();
			return loadedConfig;
		} catch (Exception e) {
			// Any failure, including a missing file, yields an empty configuration with every pair
			// enabled.
			return new RuntimeConfiguration();
		}
	}
}
