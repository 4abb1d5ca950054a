/*
 * Appends one CSV row per trigger, built from configured design variables, to a file whose path
 * may itself contain variables. On each trigger, triggerIn resolves the column variables once and
 * caches the resolved path, then optionally rotates an oversized file. It writes a header when
 * starting a file, then the timestamp or row header followed by each column's value.
 * checkAndRotateFile renames the full file aside and may copy its newest rows back under the
 * original name. The Continue output fires after every write attempt, even a failed one.
 */
package com.norsavia.components.fileout;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class FileOut extends AbstractGAppBean implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    //properties...
    protected ColumnVariablePair[] columnVariablePairs; /** @designable */
    public ColumnVariablePair[] getColumnVariablePairs() {
        return columnVariablePairs;
    }
    public void setColumnVariablePairs(ColumnVariablePair[] columnVariablePairs) {
        this.columnVariablePairs = columnVariablePairs;
    }
    public ColumnVariablePair getColumnVariablePairs(int index) {
        return columnVariablePairs[index];
    }
    public void setColumnVariablePairs(int index, ColumnVariablePair newColumnVariablePairs) {
        this.columnVariablePairs[index] = newColumnVariablePairs;
    }

    protected String filePath; /** @designable */
    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    protected boolean includeTimeStamp = true; /** @designable */
    public boolean isIncludeTimeStamp() {
        return includeTimeStamp;
    }
    public void setIncludeTimeStamp(boolean includeTimeStamp) {
        this.includeTimeStamp = includeTimeStamp;
    }

    protected String rowHeader = null; /** @designable */
    public String getRowHeader() {
        return rowHeader;
    }
    public void setRowHeader(String rowHeader) {
        this.rowHeader = rowHeader;
    }

    protected boolean enableRotate = false; /** @designable */
    public boolean isEnableRotate() {
        return enableRotate;
    }
    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
    }
    
    protected int rotateSizeThreshold = 100; /** @designable */
	public int getRotateSizeThreshold() {
		return rotateSizeThreshold;
	}
	public void setRotateSizeThreshold(int rotateThreshold) {
		this.rotateSizeThreshold = rotateThreshold;
	}
	
	protected int numPatternsToRetain = 10000; /** @designable */
	public int getNumPatternsToRetain() {
		return numPatternsToRetain;
	}
	public void setNumPatternsToRetain(int numPatternsToRetain) {
		this.numPatternsToRetain = numPatternsToRetain;
	}
	
	/**
	 * Forwards a component rename so each pair's variable reference follows the new name.
	 */
	public void designComponentNameChanged(String oldName, String newName) {
		if (columnVariablePairs == null) {
			return;
		}
		for (ColumnVariablePair pair : columnVariablePairs) {
			pair.designComponentNameChanged(oldName, newName);
		}
	}

    //public constructor...
    public FileOut() {
       // The port's method name must match triggerIn, which the input invokes by name.
       TriggerInput inPort1 = new TriggerInput("Write File", this, "triggerIn");
       TriggerOutput outPort1 = new TriggerOutput("Continue");
       setTriggerInputs(new TriggerInput[] {inPort1});
       setTriggerOutputs(new TriggerOutput[] {outPort1});
    }
    
    /**
     * When set, the file is truncated and given a new header on every trigger rather than appended
     * to.
     */
    private boolean createNewFile;
	public boolean isCreateNewFile() {
		return createNewFile;
	}
	public void setCreateNewFile(boolean createNewFile) {
		this.createNewFile = createNewFile;
	}

	/**
	 * Transient, so the variables are resolved again after deserialization.
	 */
	private transient boolean variablesResolved = false;

    //port handler...
    public void triggerIn(TriggerContext context) throws Exception {
    	// A new formatter per call, so no SimpleDateFormat instance is shared between triggers.
    	SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
    	
    	if (!variablesResolved) {
    		try {
	    		for (ColumnVariablePair pair : columnVariablePairs) {
	    			pair.resolveVariable(getDesign());
	    		}
	    		// Set only after every pair resolves; if one throws, the flag stays false and the
	    		// next trigger retries them all.
	    		variablesResolved = true;
    		} catch (Exception ex) {
    			//no valid variables...fine.
    		}
    	}
    	
    	BufferedWriter writer = null;
    	try {
    		// The path is resolved once and cached; later triggers reuse the first resolved path.
    		if (filePathWithVariables == null) {
    			filePathWithVariables = IMessageWithVariables.create(filePath);
    			filePathWithVariables.resolve(getDesign());
    		}
    		File outFile = new File(filePathWithVariables.getResolvedMessage());
    		
    		//check for rotation
    		if (enableRotate) {
	    		// Rotation runs before the existence check, so a file renamed away gets a new
	    		// header below.
	    		checkAndRotateFile(outFile, context.getLogger());
    		}
    		
    		File parentDir = outFile.getParentFile();
    		if (parentDir != null && !parentDir.exists()) {
    			parentDir.mkdirs();
    		}
    		if (!outFile.exists() || createNewFile) {
    			// FileWriter without the append flag truncates any existing file.
    			writer = new BufferedWriter(new FileWriter(outFile));
    			//headers
    			if (includeTimeStamp) {
    				writer.write("Date_Time,");
    			} else if (rowHeader != null) {
    				writer.write("Row_Header,");
    			}
    			int index = 0;
    			for (ColumnVariablePair pair : columnVariablePairs) {
    				writer.write(pair.columnName);
    				// A comma follows every column but the last; with three columns, commas follow
    				// indexes 0 and 1.
    				if (index++ < columnVariablePairs.length - 1) {
    					writer.write(",");
    				}
    			}
    			writer.newLine();
    		} else {
    			// The append mode keeps existing rows, and no header is written.
    			writer = new BufferedWriter(new FileWriter(outFile, true));
    		}
    		
    		if (includeTimeStamp) {
    			writer.write(format.format(new Date()) + ",");
    		} else if (rowHeader != null) {
    			//resolve the variable or message
    			if (getDesign().isValidStringVariable(rowHeader)) {
    				writer.write(getDesign().getStringVariableValue(rowHeader) + ",");
    			} else {
    				//not a valid string variable, write it as is
    				writer.write(rowHeader + ",");
    			}
    		}
    		
    		int index = 0;
    		for (ColumnVariablePair pair : columnVariablePairs) {
    			// A leading single quote marks a literal, so "'N/A" is written as N/A.
    			if (pair.variableName.startsWith("'")) {
    				//constant
    				writer.write(pair.variableName.substring(1));
    			} else {
    				switch (pair.columnType) {
    				case ColumnVariablePair.COLUMN_TYPE_NUMBER:
	    				if (pair.resolvedNumberVariable != null) {
	    					Data val = pair.resolvedNumberVariable.getNumberValue();
	    					// status 2: value unavailable
	    					if (val.getStatus() == 2) {
	    						writer.write("-99999");
	    					} else {
	    						writer.write(TextUtils.FormatDoubleCsv(val.getDoubleValue()));
	    					}
	    				}
	    				break;
    				case ColumnVariablePair.COLUMN_TYPE_STRING:
	    				if (pair.resolvedStringVariable != null) {
	    					writer.write(pair.resolvedStringVariable.getStringValue());
	    				}
	    				break;
    				case ColumnVariablePair.COLUMN_TYPE_TIMESTAMP:
	    				if (pair.resolvedNumberVariable != null) {
	    					Data val = pair.resolvedNumberVariable.getNumberValue();
	    					if (val.getStatus() == 2) {
	    						writer.write("");
	    					} else {
		    					// The long value is taken as epoch milliseconds and written in the
		    					// same format as the row timestamp.
		    					java.util.Date dte = new java.util.Date(val.getLongValue());
		    					writer.write(format.format(dte));
	    					}
	    				}
	    				break;
    				}
    				
    				// Literal columns skip this check, so only real variables are reported.
    				if (pair.resolvedNumberVariable == null && pair.resolvedStringVariable == null) {
    					context.getLogger().error("Invalid variable {} for column {}", pair.variableName, pair.columnName);
    				}
    			}
    			if (index++ < columnVariablePairs.length - 1) {
    				writer.write(",");
    			}
    		}
    		writer.newLine();
    		writer.close();
    	} catch (Exception ex) {
    		// The writer is closed on failure so the file handle is released, and the error is
    		// logged rather than rethrown.
    		if (writer != null) {
    			//swallow exception
    			try {
    				writer.close();
    			} catch (IOException ex2) {
    				
    			}
    		}
    		context.getLogger().error(ex.getMessage(), ex);
    	}
    	// Runs after both success and failure, so downstream components always continue.
    	getTriggerOutputs()[0].processTrigger(this, context);
    }
    
    private void checkAndRotateFile(File outFile, Logger logger) {
    	if (!outFile.exists()) {
    		return;
    	}
    	
    	// Converts bytes to MiB, so a 157286400-byte file is 150.0 and rotates at the default
    	// threshold of 100.
    	double fileSizeInMB = ((double)outFile.length() / (1024.0 * 1024.0));
    	if (fileSizeInMB < rotateSizeThreshold) {
    		return;
    	}
    	
    	//rotate files...
    	SimpleDateFormat datePrefixFormat = new SimpleDateFormat("MMddyyyy_HHmmss_");
		// The old file keeps the original name behind a date and time prefix, in the same
		// directory.
		File oldFile = new File(outFile.getParentFile(), datePrefixFormat.format(new Date()) + outFile.getName());
		outFile.renameTo(oldFile);
		
		// With zero or less to retain, no file is left at outFile, so triggerIn starts a fresh
		// file with a header.
		if (numPatternsToRetain <= 0) {
			//nothing to retain
			return;
		}
		
		int numPatternsInOldFile = CsvFileReader.CountNumberOfPatterns(oldFile.getAbsolutePath());
		// A negative count, or a count within the limit, means nothing is copied back.
		if (numPatternsInOldFile < 0 || numPatternsInOldFile <= numPatternsToRetain) {
			return;
		}
		
		// For example, 12000 rows with 10000 to retain gives 2000 to skip.
		int numPatternsToSkip = numPatternsInOldFile - numPatternsToRetain;
		try (CsvFileReader reader = new CsvFileReader(oldFile.getAbsolutePath(), null)){
			double[] data = reader.readData();
			if (data == null) {
				//there should be something!
				return;
			}
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(outFile))) {
				//transfer header
				writer.write(reader.getHeaderLine());
				writer.newLine();
				
				// Counts the data row just read, starting at 1, so rows 2001 to 12000 pass the
				// check when 2000 are skipped.
				int linesRead=1;
				while (data != null) {
					if (linesRead > numPatternsToSkip) {
						writer.write(reader.getLastReadLine());
						writer.newLine();
					}
					data = reader.readData();
					linesRead++;
				}
			}
		} catch (Exception ex) {
			//swallow here
			if (logger != null) {
				// Errors are logged and swallowed, so the write still goes ahead on whatever file
				// is present.
				logger.error("{} : Error rotating file {}", name, filePath + "(" + outFile.getAbsolutePath() + ")", ex);
			}
		}
    }
    
    /**
     * Cache for the resolved file path, built lazily by triggerIn.
     */
    transient IMessageWithVariables filePathWithVariables;

	/**
	 * Needs a non-blank path and a column array. Each non-literal column that is not of string
	 * type must name a valid number variable; string columns are not checked here.
	 */
	public boolean isConfigured() {
		if (filePath != null && !filePath.trim().equals("") && columnVariablePairs != null) {
			//verify that all variables are valid as well
			for (ColumnVariablePair cvp : columnVariablePairs) {
				if (!cvp.variableName.startsWith("'") && cvp.columnType != ColumnVariablePair.COLUMN_TYPE_STRING && !getDesign().isValidNumberVariable(cvp.variableName)) {
					//its a variable and its not resolvable as number...
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the names of non-literal columns, or null when the path or the column array is
	 * missing.
	 */
	public String[] getReferencedVariables() {
		if (filePath != null && !filePath.trim().equals("") && columnVariablePairs != null) {
			ArrayList<String> retlist = new ArrayList<String>();
			for (ColumnVariablePair cvp : columnVariablePairs) {
				//exclude constants
				if (!cvp.variableName.startsWith("'")) {
					retlist.add(cvp.variableName);
				}
			}
			return retlist.toArray(new String[retlist.size()]);
		}
		return null;
	}
	
	@Override
	public String[] getSearchKeywords() {
		// Starts from the inherited keywords and skips column and variable names already present.
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if (filePath != null && !filePath.trim().equals("")) {
			words.add(filePath);
		}
		if (columnVariablePairs != null) {
			for (ColumnVariablePair pair : columnVariablePairs) {
				if (!words.contains(pair.columnName)) {
					words.add(pair.columnName);
				}
				if (!words.contains(pair.variableName)) {
					words.add(pair.variableName);
				}
			}
		}
		return words.toArray(new String[words.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// The cast assumes the other bean is a FileOut. Columns are compared with
		// TextUtils.deepEquals and the remaining properties one by one before deferring to the
		// superclass.
		FileOut oth = (FileOut)other;
		if (!TextUtils.deepEquals(this.columnVariablePairs, oth.columnVariablePairs) ||
				this.enableRotate != oth.enableRotate ||
				!TextUtils.equals(this.filePath, oth.filePath) ||
				this.includeTimeStamp != oth.includeTimeStamp ||
				this.numPatternsToRetain != oth.numPatternsToRetain ||
				this.rotateSizeThreshold != oth.rotateSizeThreshold ||
				!TextUtils.equals(this.rowHeader, oth.rowHeader)) {
			return false;
		}
		return super.hasSameConfiguration(other);
	}
	
}
