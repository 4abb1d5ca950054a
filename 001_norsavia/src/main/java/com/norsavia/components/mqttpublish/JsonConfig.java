/*
 * Holds the topic, retain flag and fields of one JSON publication, kept by serialization. isValid
 * checks them against a design, and getKeywords gives their texts. designComponentNameChanged
 * rewrites the component part of each field's variable name. resolveVariables binds every field to
 * its design variable, and must run before any field value is read.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.GriffinLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Topic, fields and retain flag for JSON publishing: one object of jsonField → variable value.
 */
public class JsonConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String publishTopic = "";
	public String getPublishTopic() {
		return publishTopic;
	}
	public void setPublishTopic(String publishTopic) {
		this.publishTopic = publishTopic;
	}

	private JsonField[] jsonFields = new JsonField[0];
	public JsonField[] getJsonFields() {
		return jsonFields;
	}
	public void setJsonFields(JsonField[] jsonFields) {
		this.jsonFields = jsonFields;
	}

	private boolean retainedMessage = false;
	public boolean isRetainedMessage() {
		return retainedMessage;
	}
	public void setRetainedMessage(boolean retainedMessage) {
		this.retainedMessage = retainedMessage;
	}

	/**
	 * A non-blank topic and at least one field, each naming a variable of its type.
	 */
	public boolean isValid(Design design) {
		// A topic of only spaces counts as blank, and an empty field array fails before the loop
		// runs.
		if (publishTopic.trim().isEmpty() || jsonFields.length == 0)
			return false;
		// Blank field names are checked here because JsonField.isValid looks only at the variable.
		for (JsonField field : jsonFields)
			if (field.jsonField.trim().isEmpty() || !field.isValid(design))
				return false;
		return true;
	}

	public List<String> getKeywords() {
		ArrayList<String> retval = new ArrayList<>();
		// Only the topic is skipped when empty; empty field names and variable names are still
		// added.
		if (!publishTopic.isEmpty())
			retval.add(publishTopic);
		for (JsonField field : jsonFields) {
			retval.add(field.jsonField);
			retval.add(field.variableName);
		}
		return retval;
	}

	public void designComponentNameChanged(String oldName, String newName) {
		for (JsonField field : jsonFields)
			field.variableName = VariableUtilities.updateVariableComponentName(field.variableName, oldName, newName);
	}

	/**
	 * Resolves each field's variable; a field that does not resolve is logged, and left out of
	 * the messages.
	 */
	public void resolveVariables(Design design) {
		for (JsonField field : jsonFields) {
			try {
				// The catch is per field, so one failure does not stop the others. The failed
				// field keeps no resolved variable, so its value getter throws.
				field.resolveVariable(design);
			} catch (Exception ex) {
				GriffinLogger.error("JSON field " + field.jsonField + ": cannot resolve variable " + field.variableName, ex);
			}
		}
	}
}
