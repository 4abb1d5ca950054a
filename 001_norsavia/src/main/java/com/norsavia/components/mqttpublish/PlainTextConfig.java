/*
 * Holds the settings for plain-text publishing: the topic, a message template that may reference
 * design variables, and the retain flag. MqttPublish reads these fields when publishing and asks
 * this class to validate itself. A component rename rewrites the references inside the template.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.utils.IMessageWithVariables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlainTextConfig implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private String publishTopic = "";
    public String getPublishTopic() {
        return publishTopic;
    }

    public void setPublishTopic(String publishTopic) {
        this.publishTopic = publishTopic;
    }

    private String message = "";
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    private boolean retainedMessage = false;
    public boolean isRetainedMessage() {
        return retainedMessage;
    }

    public void setRetainedMessage(boolean retainedMessage) {
        this.retainedMessage = retainedMessage;
    }
    
    /**
     * Whitespace-only topic or message fails at once. Otherwise the template's variable references
     * are checked against the design.
     */
    public boolean isValid(Design design) {
        if (publishTopic.trim().isEmpty())
            return false;
        if (message.trim().isEmpty())
            return false;
        IMessageWithVariables messageProcessor = IMessageWithVariables.create(message);
        return messageProcessor.validateMessage(design);
    }
    
    public List<String> getKeywords() {
        ArrayList<String> retval = new ArrayList<String>();
        // The topic is not trimmed here, so a whitespace-only topic still becomes a keyword.
        if (!publishTopic.isEmpty())
            retval.add(publishTopic);
        return retval;
    }

    public void designComponentNameChanged(String oldName, String newName) {
        // The template is rewritten in place so references to the renamed component keep
        // resolving.
        message = IMessageWithVariables.updateComponentName(message, oldName, newName);
    }

}
