/*
 * Passes each incoming trigger to a named event thread of the design as a new event, looking the
 * thread up by threadName on every trigger. The component has a single input and no outputs:
 * setDesign strips any outputs it carries and unlinks them on both sides. isConfigured,
 * hasSameConfiguration and getSearchKeywords all use the same threadName, which the customizer
 * sets.
 */
package com.norsavia.components.triggerthread;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.GAppThread;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * TriggerThread component
 */
public class TriggerThread extends AbstractGAppBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a new instance of TriggerThread component
     */
    public TriggerThread() {
        // The only input, named "trigger" as both label and handler; triggerIn below also
        // delegates to trigger.
        TriggerInput tin = new TriggerInput("Trigger", this, "trigger");
       
        setTriggerInputs(new TriggerInput[]{tin});
    }

    @Override
    public void setDesign(Design value) {
        // The base design is set first, so removal works with the new design; a null design skips
        // the design-side unlinking but still clears the links.
        super.setDesign(value);
        removeObsoleteOutputs(value);
    }

    private void removeObsoleteOutputs(Design design) {
        TriggerOutput[] outputs = getTriggerOutputs();
        if (outputs.length == 0) {
            return;
        }

        for (TriggerOutput to : outputs) {
            if (design != null) {
                // The link is removed from the design's records before the two endpoints are
                // detached.
                design.removeLink(to);
            }
            TriggerInput connectedTo = to.getConnectedTo();
            if (connectedTo == null) {
                continue;
            }

            // The input's back-reference is cleared only when it points at this output, so an
            // input already linked elsewhere keeps that link.
            if (connectedTo.getConnectedTo() == to) {
                connectedTo.setConnectedTo(null);
            }

            to.setConnectedTo(null);
        }

        // Leaves the component with zero outputs, whatever it had before.
        setTriggerOutputs(new TriggerOutput[0]);
    }

    private String threadName;

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String value) {
        threadName = value;
    }

    /**
     * Trigger method
     *
     * @param context TriggerContext
     * @throws Exception any unhandled exception thrown
     */
    public void trigger(TriggerContext context) throws Exception {
        // The thread is looked up by name on every call, so a thread that has been renamed or
        // removed is reported as missing and only logged, with no exception thrown.
        GAppThread thread = getDesign().getGAppThread(threadName);
        if (thread != null) {
            // Passes this component's name, inherited from the base class, to the thread's
            // newEvent.
            thread.newEvent(name);
        } else {
            GriffinLogger.error("Error triggering event on thread " + threadName + ". Thread doesn't exists.");
        }
    }

    /**
     * TriggerIn method
     *
     * @param context TriggerContext
     * @throws Exception any unhandled exception thrown
     */
    public void triggerIn(TriggerContext context) throws Exception {
        trigger(context);
    }

    /**
     * Has the component been successfully configured?
     *
     * @return true if the component has been successfully configured, else
     * false
     */
    public boolean isConfigured() {
        // The component counts as configured only while the named thread exists in the design.
        return getDesign().getGAppThread(threadName) != null;
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // other must be a TriggerThread, or this cast throws ClassCastException.
        TriggerThread oth = (TriggerThread) other;
        // TextUtils.equals compares the two thread names before the base class compares the rest.
        if (!TextUtils.equals(threadName, oth.threadName)) {
           return false;
        }
        return super.hasSameConfiguration(other);
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> keywords = new ArrayList<>();
        Collections.addAll(keywords, super.getSearchKeywords());
        // The thread name is appended so a search can find the component by the thread it fires.
        keywords.add(threadName);
        return keywords.toArray(new String[keywords.size()]);
    }

}
