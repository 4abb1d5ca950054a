/*
 * Reads JSON from a file or from a resolved string variable when triggered, copies each configured
 * field into a design variable, then fires Continue, or Error if anything fails. Design variables
 * are rebuilt from the field list whenever fields are set or properties are updated, one per field
 * at the same index, and triggerIn relies on that alignment when it calls getDesignVariables(i). A
 * parsed file is cached and reused while its modification time and length stay the same.
 */
package com.norsavia.components.parsejson;

import com.norsavia.common.Data;
import com.norsavia.common.ObjectToDouble;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.file.FileUtils;
import com.norsavia.utils.json.JSONUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashSet;

import org.json.JSONObject;

public class ParseJson extends AbstractGAppBean implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public ParseJson() {
		// The port names triggerIn, the method below, as its handler.
		TriggerInput inPort = new TriggerInput("Parse JSON",this,"triggerIn");
		TriggerOutput continuePort = new TriggerOutput("Continue");
		TriggerOutput errorPort = new TriggerOutput("Error");
		setTriggerInputs(new TriggerInput[]{inPort});
		// Order matters: triggerIn fires index 0 as Continue and index 1 as Error.
		setTriggerOutputs(new TriggerOutput[]{continuePort, errorPort});
	}
	
	/**
	 * When true, jsonSource is a file path; when false, it is an expression that the design
	 * resolves to a string variable.
	 */
	private boolean parseFile = false;

	public boolean isParseFile() {
		return parseFile;
	}

	public void setParseFile(boolean parseFile) {
		this.parseFile = parseFile;
	}
	
	private String jsonSource = "";

	public String getJsonSource() {
		return jsonSource;
	}

	public void setJsonSource(String jsonSource) {
		this.jsonSource = jsonSource;
	}
	
	private JsonFieldInfo[] fields = new JsonFieldInfo[0];

	public JsonFieldInfo[] getFields() {
		return fields;
	}

	/**
	 * The fields are assigned before the rebuild, so a duplicate name or an unknown type throws
	 * while the new fields are already stored.
	 */
	public void setFields(JsonFieldInfo[] fields) throws Exception{
		this.fields = fields;
		updateDesignVariables();
	}
	
	public void updateDesignVariables() throws InvalidArgumentException{
		JsonFieldInfo[] newFields = this.fields;
		if(newFields == null){
			setDesignVariables(new DesignVariable[]{});
			return;
		}
		DesignVariable[] variables = new DesignVariable[newFields.length];
		HashSet<String> varNames = new HashSet<>();
		for(int i=0;i<variables.length;i++){
			// Names are compared by exact, case-sensitive string equality.
			if(varNames.contains(newFields[i].getVariableName())){
				throw new InvalidArgumentException("Variable name " + newFields[i].getVariableName() + " is not unique");
			}else{
				varNames.add(newFields[i].getVariableName());
			}
			switch (newFields[i].getVariableType()) {
			case 1:
				// The default number -99999.0 is also what triggerIn writes when a number field is
				// missing.
				variables[i] = new NumberVariable(this, newFields[i].getVariableName(), newFields[i].getVariableName(), -99999.0);
				break;
			case 2:
				variables[i] = new StringVariable(this, newFields[i].getVariableName(), newFields[i].getVariableName(), "");
				break;
			case 3:
				variables[i] = new NumberArrayVariable(this, newFields[i].getVariableName(), newFields[i].getVariableName(), new double[0]);
				break;
			case 4:
				variables[i] = new StringArrayVariable(this, newFields[i].getVariableName(), newFields[i].getVariableName(), new String[]{});
				break;
			default:
				throw new InvalidArgumentException("Variable type is not supported");
			}
		}
		setDesignVariables(variables);
	}

	/**
	 * Errors are printed and dropped, which leaves the previous design variables in place.
	 */
	public void postPropertiesUpdate() {
		try{
			updateDesignVariables();
		}catch(Exception ex){
			ex.printStackTrace(System.err);
		}
	}
	
	/**
	 * Resolved on the first trigger in variable mode and then reused on later triggers.
	 */
	transient IResolvedStringVariable resolvedJsonVariable = null;

	private transient JSONObject parsedFileJson;
	private transient long parsedFileModified;
	private transient long parsedFileLength;

	private JSONObject parseJsonFile() throws Exception {
		File file = new File(jsonSource);
		long modified = file.lastModified();
		long length = file.length();
		// The cached result is reused only when both modification time and length match the values
		// seen at the last successful parse.
		if (parsedFileJson != null && modified == parsedFileModified && length == parsedFileLength) {
			return parsedFileJson;
		}
		JSONObject parsed = new JSONObject(FileUtils.readFileToString(jsonSource));
		// The result is cached only if the file did not change while it was being read; otherwise
		// the cache is cleared, but this parse is still returned.
		if (file.lastModified() == modified && file.length() == length) {
			parsedFileJson = parsed;
			parsedFileModified = modified;
			parsedFileLength = length;
		} else {
			// Invalidate cache; next execution will re-parse.
			parsedFileJson = null;
		}
		return parsed;
	}
	
	@SuppressWarnings("deprecation")
	public void triggerIn(TriggerContext context) throws Exception{
		JSONObject json;
		try{
			if(!parseFile && resolvedJsonVariable == null){
				resolvedJsonVariable = getDesign().resolveStringVariable(jsonSource);
			}
			
			if(parseFile){
				json = parseJsonFile();
			}else{
				json = new JSONObject(resolvedJsonVariable.getStringValue());
			}
		
			Object[] vals = null;
			for(int i=0;i<fields.length;i++){
				// A failure on one field is logged and treated as a missing value, so it does not
				// send the trigger to Error.
				try{
					vals = JSONUtils.getValuesFromJSON(json, fields[i].getFieldPath());
				}catch (Exception ex){
					GriffinLogger.error(name + ": Error getting field value " + fields[i].getFieldPath() + " - " + ex.getMessage(), ex);
					vals = null;
				}
				switch (fields[i].getVariableType()) {
				case 1:
					// A present value stores the first element with status 0; a missing or empty
					// result stores -99999.0 and sets status 2.
					if(vals != null && vals.length > 0){
						((NumberVariable)getDesignVariables(i)).setDoubleValue(ObjectToDouble.toDouble(vals[0]),0);
					}else{
						((NumberVariable)getDesignVariables(i)).setDoubleValue(-99999.0);
						((NumberVariable)getDesignVariables(i)).setStatus(2);
					}
					break;
				case 2:
					// A missing string is stored as "" with status 2.
					if(vals != null && vals.length > 0){
						((StringVariable)getDesignVariables(i)).setStringValue(vals[0].toString(), 0);
					}else{
						((StringVariable)getDesignVariables(i)).setStringValue("", 2);
					}
					break;
				case 3:
					// A missing array result becomes an empty array; arrays take every returned
					// element.
					if(vals != null){
						Data[] dblData = new Data[vals.length];
						for(int j=0;j<dblData.length;j++){
							dblData[j] = new Data(ObjectToDouble.toDouble(vals[j]));
						}
						((NumberArrayVariable)getDesignVariables(i)).setData(dblData);
					}else{
						((NumberArrayVariable)getDesignVariables(i)).setData(new Data[0]);
					}
					break;
				case 4:
					if(vals != null){
						String[] strArr = new String[vals.length];
						for(int j=0;j<strArr.length;j++){
							strArr[j] = vals[j].toString();
						}
						((StringArrayVariable)getDesignVariables(i)).setStringValue(strArr);
					}else{
						((StringArrayVariable)getDesignVariables(i)).setStringValue(new String[0]);
					}
					break;
				}
				
			}
			
			
			// This call is inside the try, so an exception thrown downstream of Continue also
			// fires Error.
			getTriggerOutputs()[0].processTrigger(this,context);
		}catch(Exception ex){
			GriffinLogger.error(name + ": " + ex.getMessage(), ex);
			getTriggerOutputs()[1].processTrigger(this,context);
		}
	}

	public boolean isConfigured() {
		// Variable mode also needs an expression the design accepts; both modes need at least one
		// field and a source that is not blank.
		if(!parseFile && !getDesign().isValidStringVariable(jsonSource)){
			return false;
		}else{
			return (fields.length > 0 && jsonSource.trim().length() > 0);
		}
	}

}
