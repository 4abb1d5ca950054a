/*
 * Defines a design component that, when triggered, writes its configured message to the context's
 * logger at information, warning or error level and then fires its single Continue output. The
 * message may contain variables. They are resolved against the component's design on the first
 * trigger, and the resolved form is cached in a transient field, so it is rebuilt after
 * deserialization. setMessage and readResolve both normalise line endings to CR LF pairs.
 */
package com.norsavia.components.logmessage;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class LogMessage extends AbstractGAppBean implements GAppBean, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Level codes stored in messageType; triggerIn treats any value other than 2 or 3 as
     * information.
     */
    public static final int INFORMATION_TYPE = 1;
    public static final int WARNING_TYPE = 2;
    public static final int ERROR_TYPE = 3;

    private String message = "";
    private int messageType = INFORMATION_TYPE;

    /**
     * Built lazily by getProcessedString and then reused on later triggers; being transient, it is
     * null again after deserialization.
     */
    transient IMessageWithVariables messageWithVariables;

    public LogMessage() {
        // The third argument matches the triggerIn method below; readResolve puts it back if a
        // deserialized port has no method name.
        TriggerInput inPort = new TriggerInput("Log Message", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");

        this.setTriggerInputs(new TriggerInput[] { inPort });
        this.setTriggerOutputs(new TriggerOutput[] { outPort });
    }

    /**
     * Called by Java serialization after an object is read: repairs a port with no method name and
     * a null message, then normalises line endings.
     */
    @SuppressWarnings("unused")
    private Object readResolve() {
        TriggerInput inPort = this.getTriggerInputs(0);
        if (inPort.getTriggerMethodName() == null) {
            inPort.setTriggerMethodName("triggerIn");
        }
        if (message == null) {
        	message = "";
        }
        message = fixNewlines(message);
        return this;
    }

    /**
     * For example "a\nb" becomes "a\r\nb" while "a\r\nb" is left as is, so repeated calls do not
     * add extra carriage returns.
     */
    private String fixNewlines(String input) {
    	// Convert line feeds not already preceded by a carriage return to Windows line endings
    	return input.replaceAll("(?<!\r)\n", "\r\n");
	}

	public String getMessage() {
        return message;
    }

    public void setMessage(String msg) {
        this.message = fixNewlines(msg);
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int value) {
        messageType = value;
    }
    
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
    	message = IMessageWithVariables.updateComponentName(message, oldName, newName);
    }


    /**
     * Failures while resolving or logging the message are caught and logged as an error, so the
     * Continue output still fires afterwards.
     */
    public void triggerIn(TriggerContext context) throws Exception {
        try {
            String msgToLog = getProcessedString();
            switch (messageType) {
            case WARNING_TYPE:
                context.getLogger().warn(msgToLog);
                break;
            case ERROR_TYPE:
                context.getLogger().error(msgToLog);
                break;
            default:
                context.getLogger().info(msgToLog);
                break;
            }
        }
        catch (Exception ex) {
            context.getLogger().error(ex);
        }

        // Fires whether or not logging succeeded; exceptions thrown by downstream processing are
        // not caught here and propagate to the caller.
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    public String getProcessedString() {
        Design design = this.getDesign();

        // Resolution happens only on first use; later calls return the cached resolved message.
        if (messageWithVariables == null) {
        	messageWithVariables = IMessageWithVariables.create(this.message);
        	messageWithVariables.resolve(design);
        }

        return messageWithVariables.getResolvedMessage();
    }

    public boolean isConfigured() {
    	// Only an exactly empty message counts as unconfigured; any other text is parsed afresh
    	// and validated against the design, without touching the cache.
    	if (message.equals("")) {
    		return false;
    	}
    	return IMessageWithVariables.create(this.message).validateMessage(getDesign());
    }


    public String[] getReferencedVariables() {
        // Whitespace-only text yields no variables without being parsed.
        if (message.trim().equals("")) {
        	return new String[0];
        }

        IMessageWithVariables msgVars = IMessageWithVariables.create(this.message);
        return msgVars.getVariableNames();
    }

    public String getSummary() {
        return message;
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        // The whole message text is added as a single keyword alongside the inherited ones.
        words.add(message);
        return words.toArray(new String[words.size()]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
    	// Expects other to be a LogMessage, since the cast throws otherwise; message and level are
    	// compared before the inherited configuration check.
    	LogMessage oth = (LogMessage) other;
    	if (!TextUtils.equals(message, oth.message) || messageType != oth.messageType) {
    		return false;
    	} else {
    		return super.hasSameConfiguration(other);
    	}
    }
}
