/*
 * Keeps per-variable comment text for one table of one application and saves it with Java
 * serialization to a file named after the application and table. Callers get an instance from
 * Load, which falls back to an empty set when the file is missing, unreadable or rejected. They
 * change it through setComment and write it back with save. getComment and hasComment only read
 * the in-memory map, so edits are lost unless save is called afterwards.
 */
package com.norsavia.components.tableview;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

public class TableComments implements Serializable {
	private static final long serialVersionUID = 1L;
	
	String appName;
	String tableName;
	/**
	 * Maps variable text to its comment; only non-blank comments are stored, so hasComment is
	 * false for cleared entries.
	 */
	HashMap<String, String> comments;
	
	public TableComments(String appName, String tableName) {
		this.appName = appName;
		this.tableName = tableName;
		this.comments = new HashMap<String, String>();
	}
	
	/**
	 * Returns an empty string rather than null for variables without a comment.
	 */
	public String getComment(String variable) {
		if (this.comments.containsKey(variable)) {
			return this.comments.get(variable);
		} else {
			return "";
		}
	}
	
	public boolean hasComment(String variable) {
		return this.comments.containsKey(variable);
	}
	
	public void setComment(String variable, String comment) {
		// Whitespace-only text counts as clearing: "  " removes any existing entry instead of
		// storing it.
		if (comment.trim().isEmpty()) {
			if (this.comments.containsKey(variable)) {
				this.comments.remove(variable);
			}
		} else {
			this.comments.put(variable, comment);
		}	
	}
	
	public synchronized void save() throws Exception {
		File saveFile = getSerializedFile(this.appName, this.tableName);
    
    	FileOutputStream outStream = new FileOutputStream(saveFile);
    	try {
			ObjectOutputStream objOut = new ObjectOutputStream(outStream);
		
			objOut.writeObject(this);
			objOut.close();
    	} finally {
			outStream.close();
		}
    
    	// Passing false as ownerOnly grants read, write and execute to all users, not just the
    	// file owner.
    	saveFile.setReadable(true, false);
    	saveFile.setWritable(true, false);
    	saveFile.setExecutable(true, false);
	}
	
	public static TableComments Load(String appName, String tableName) {
		File saveFile = getSerializedFile(appName, tableName);
		// A missing file fails canRead, so a first load returns a fresh, empty instance.
		if (!saveFile.canRead()) {
			return new TableComments(appName, tableName);
		}
		try {
			FileInputStream inStream = new FileInputStream(saveFile);
			
			ObjectInputStream objIn = new ObjectInputStream(inStream) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only the three listed class names may appear in the stream; any other raises
					// InvalidClassException, which the catch below turns into an empty instance.
					String name = desc.getName();
					if (!name.equals(TableComments.class.getName())
							&& !name.equals(HashMap.class.getName())
							&& !name.equals(String.class.getName())) {
						throw new InvalidClassException(name, "Unexpected class in comments file");
					}
					return super.resolveClass(desc);
				}
			};
			
			TableComments result = (TableComments)objIn.readObject();
			objIn.close();
			
			return result;
			
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			return new TableComments(appName, tableName);
		}
	}
	
	private static File getSerializedFile(String appName, String tableName) {
		File saveFolder = new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName));
		if (!saveFolder.exists()) {
			saveFolder.mkdirs();
		}
		// For example, table "Flows" maps to "Flows_comments.ser" inside the application's runtime
		// data directory, which is created first if absent.
		return new File(saveFolder, tableName + "_comments.ser");
	}
}
