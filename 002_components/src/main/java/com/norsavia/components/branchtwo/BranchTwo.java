/*
 * Implements a design component with one trigger input that, when fired, fires each of its trigger
 * outputs in turn. It starts with two outputs, and the count can be set from two to ten. The input
 * is bound by method name to triggerIn, which readResolve restores on deserialized beans that lack
 * it. setNumBranches rebuilds the output array, keeps existing ports and unlinks dropped ones.
 */
package com.norsavia.components.branchtwo;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;

import java.io.Serializable;

public class BranchTwo
    extends AbstractGAppBean
    implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public BranchTwo()
    {
        TriggerInput inPort = new TriggerInput("Trigger In", this, "triggerIn");
        TriggerOutput out1Port = new TriggerOutput("Out 1");
        TriggerOutput out2Port = new TriggerOutput("Out 2");
        
        setTriggerInputs(new TriggerInput[] {inPort});
        setTriggerOutputs(new TriggerOutput[] {out1Port, out2Port});
    }
    
    /**
     * Fires outputs in array order on the calling thread; an exception from one output propagates,
     * so later outputs are not fired.
     */
    public void triggerIn(TriggerContext context)
        throws Exception
    {
        TriggerOutput[] outPorts = getTriggerOutputs();
        for ( int i=0; i<outPorts.length; i++ )
        {
            outPorts[i].processTrigger(this, context);
        }
    }
    
    public int getNumBranches()
    {
        return getTriggerOutputs().length;
    }
    
    public void setNumBranches(int numBranches)
    {
        // Clamps the count to the range 2 to 10, so 0 becomes 2 and 12 becomes 10.
        if ( numBranches < 2 )
        {
            numBranches = 2;
        }
        else if ( numBranches > 10 )
        {
            numBranches = 10;
        }
        TriggerOutput[] newSet = new TriggerOutput[numBranches];
        TriggerOutput[] oldSet = getTriggerOutputs();
        // Existing ports are reused so their links survive; growing from 2 to 4 keeps Out 1 and
        // Out 2 and adds new ports named Out 3 and Out 4.
        for ( int i=0; i<newSet.length; i++ )
        {
            if ( i < oldSet.length )
            {
                newSet[i] = oldSet[i];
            }
            else
            {
                newSet[i] = new TriggerOutput("Out " + (i+1));
            }
        }
        Design design = getDesign();
        // When shrinking, links on the dropped ports are removed from the design before the array
        // is replaced; going from 4 to 3 unlinks Out 4 if it is connected.
        if ( numBranches < oldSet.length )
        {
            for ( int i=numBranches; i<oldSet.length; i++ )
            {
                if ( oldSet[i].getConnectedTo() != null )
                {
                    design.removeLink(oldSet[i]);
                }
            }
        }
        setTriggerOutputs(newSet);
    }
    
    
    public boolean isConfigured()
    {
        return true;
    }
    
    private Object readResolve()
    {
        TriggerInput inPort = getTriggerInputs(0);
        if ( inPort.getTriggerMethodName() == null )
        {
            inPort.setTriggerMethodName("triggerIn");
        }
        return this;
    }
    
    @Override
    public boolean hasSameConfiguration(GAppBean other)
    {
        // A differing branch count is reported as a different configuration without running the
        // superclass comparison.
        if ( getTriggerOutputs().length != other.getTriggerOutputs().length )
        {
            return false;
        }
        return super.hasSameConfiguration(other);
    }

}
