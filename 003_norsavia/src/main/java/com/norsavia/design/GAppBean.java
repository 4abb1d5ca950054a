/*
 * The contract every component implements, so that Design can drive it without knowing its class.
 * Design sets the back-reference through setDesign when a bean is added or loaded, and passes
 * renames on through designComponentNameChanged. After splitting a reference at its first '.',
 * Design calls the isValid and resolve methods with only the local part. Any exception from
 * resolveStringVariable is turned by Design into a handle that throws it again, while the other
 * resolve methods let it propagate to the caller.
 */
package com.norsavia.design;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;
import com.norsavia.design.variables.IResolvedStringVariable;

/**
 * A component of an application. The names of variables given to the variable methods are local
 * to the bean ("Var", "Arr[3]", "Mat[0][2]"); Design resolves "Component.Variable" through them.
 */
public interface GAppBean {
	String getName();
	void setName(String name) throws InvalidDesignArgument;
	String getCaption();
	void setCaption(String caption);
	Design getDesign();
	void setDesign(Design design);
	long getLastModifiedTime();

	TriggerInput[] getTriggerInputs();
	TriggerOutput[] getTriggerOutputs();
	DesignVariable[] getDesignVariables();

	void applicationStarting() throws Exception;
	void applicationEnding() throws Exception;
	void applicationPreRefresh() throws Exception;
	void applicationRefreshed() throws Exception;
	void copyTransientProperties(GAppBean bean) throws Exception;
	void designComponentNameChanged(String oldName, String newName);
	boolean isConfigured();
	boolean hasSameConfiguration(GAppBean other);
	String[] getSearchKeywords();
	String[] getReferencedVariables();

	boolean isValidNumberVariable(String name);
	boolean isValidNumberArrayVariable(String name);
	boolean isValidNumberMatrixVariable(String name);
	boolean isValidStringVariable(String name);
	boolean isValidStringArrayVariable(String name);
	boolean isValidStringMatrixVariable(String name);

	IResolvedNumberVariable resolveNumberVariable(String name) throws Exception;
	IResolvedNumberArrayVariable resolveNumberArrayVariable(String name) throws Exception;
	IResolvedNumberMatrixVariable resolveNumberMatrixVariable(String name) throws Exception;
	IResolvedStringVariable resolveStringVariable(String name) throws Exception;
	IResolvedStringArrayVariable resolveStringArrayVariable(String name) throws Exception;
	IResolvedStringMatrixVariable resolveStringMatrixVariable(String name) throws Exception;

	Data getNumberVariableValue(String name) throws Exception;
	void setNumberVariableValue(String name, Data value) throws Exception;
	Data[] getNumberArrayVariableValue(String name) throws Exception;
	int getNumberArrayVariableSize(String name) throws Exception;
	String getStringVariableValue(String name) throws Exception;
	void setStringVariableValue(String name, String value) throws Exception;
	String[] getStringArrayVariableValue(String name) throws Exception;
	/**
	 * The only value method declared without throws Exception; Design still checks that the
	 * component exists before calling it.
	 */
	String[] getNumberArrayElementNames(String name);
}
