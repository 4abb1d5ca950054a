package com.norsavia.components.mqttsubscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the configuration for the MQTT Subscribe bean when using Plain Text messages.
 */
public class PlainTextConfig implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * @return the subscribeTopic
     */
    public String getSubscribeTopic() {
        return subscribeTopic;
    }

    /**
     * @param subscribeTopic the subscribeTopic to set
     */
    public void setSubscribeTopic(String subscribeTopic) {
        this.subscribeTopic = subscribeTopic;
    }

    private String subscribeTopic = "";

    /**
     * A topic of only whitespace counts as not set.
     */
    public boolean isValid() {
        return !(subscribeTopic.trim().isEmpty());
    }

    public List<String> getKeywords() {
        ArrayList<String> retval = new ArrayList<>();

        // Unlike isValid, this test does not trim. A topic of "  " is invalid, yet it is still
        // returned as a keyword.
        if (!subscribeTopic.isEmpty()) {
            retval.add(subscribeTopic);
        }
        return retval;
    }

}
