/*
 * Merges several trigger inputs into one trigger output. Every input port is bound to triggerIn,
 * which passes the incoming context straight to output 0, so the same downstream chain runs
 * whichever input fires. The constructor creates two inputs. setNumBranches grows or shrinks the
 * input array while keeping the existing ports and their links. readResolve puts back the handler
 * name on the first two inputs after deserialization.
 */
package com.norsavia.components.mergetwo;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;

import java.io.Serializable;

public class MergeTwo extends AbstractGAppBean implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    public MergeTwo() {
        TriggerInput in1Port = new TriggerInput("In 1", this, "triggerIn");
        TriggerInput in2Port = new TriggerInput("In 2", this, "triggerIn");
        TriggerOutput outPort = new TriggerOutput("Trigger Out");
        setTriggerInputs(new TriggerInput[] { in1Port, in2Port });
        setTriggerOutputs(new TriggerOutput[] { outPort });
    }

    /**
     * Runs after deserialization and restores the handler name on any port whose name came back
     * null. Only indexes 0 and 1 are checked.
     */
    private Object readResolve() {
        // Restore the trigger method name on the first two inputs if missing
        TriggerInput inPort = getTriggerInputs(0);
        if (inPort.getTriggerMethodName() == null) {
            inPort.setTriggerMethodName("triggerIn");
        }
        inPort = getTriggerInputs(1);
        if (inPort.getTriggerMethodName() == null) {
            inPort.setTriggerMethodName("triggerIn");
        }
        return this;
    }

    public void triggerIn(TriggerContext context) throws Exception {
        getTriggerOutputs()[0].processTrigger(this, context);
    }

    public boolean isConfigured() {
        // Nothing to configure
        return true;
    }

    public int getNumBranches() {
        return getTriggerInputs().length;
    }

    public void setNumBranches(int numBranches) {
        // Clamps the count to the range 2..10, so 12 becomes 10 and 1 becomes 2.
        if (numBranches < 2)
            numBranches = 2;
        else if (numBranches > 10)
            numBranches = 10;
        TriggerInput[] newSet = new TriggerInput[numBranches];
        TriggerInput[] oldSet = getTriggerInputs();
        for (int i = 0; i < newSet.length; i++) {
            // Existing ports are reused as they are, so their links survive. New ports are named
            // by one-based position, so index 2 gets "In 3".
            if (i < oldSet.length) {
                newSet[i] = oldSet[i];
            } else {
                newSet[i] = new TriggerInput("In " + (i + 1), this, "triggerIn");
            }
        }

        /* Disconnect inputs if deleting branches */
        Design design = getDesign();
        // When shrinking, for example from 4 to 2, the links on "In 3" and "In 4" are removed from
        // the design before the array is replaced, so no link is left pointing at a dropped port.
        if (numBranches < oldSet.length) {
            for (int i = numBranches; i < oldSet.length; i++) {
                if (oldSet[i].getConnectedTo() != null) {
                    design.removeLink(oldSet[i].getConnectedTo());
                }
            }
        }

        setTriggerInputs(newSet);
    }
}
