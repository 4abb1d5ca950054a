/*
 * A logic component that, when triggered, finds the FunctionStart bean in its design whose
 * function name matches its own. It passes that bean the stored argument expressions and then
 * fires its single "Continue" output. The function name, argument names and argument values are
 * parallel configuration fields set by the customizer. isConfigured checks them against the
 * target's current argument names and types. Component renames in the design rewrite the function
 * name and every argument through VariableUtilities, and search keywords and configuration
 * equality use the same name and values.
 */
package com.norsavia.components.callfunction;

import com.norsavia.components.functionstart.FunctionStart;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallFunction extends AbstractGAppBean implements Serializable,Cloneable{

    private static final long serialVersionUID = 1L;
    /**
     * Creates a new instance of CallFunction
     */
    public CallFunction() {
        // The port names "triggerIn" as its method, so firing this input dispatches by name to
        // triggerIn below.
        TriggerInput inPort = new TriggerInput("Call Function",this,"triggerIn");
        TriggerOutput outPort = new TriggerOutput("Continue");
        this.setTriggerInputs(new TriggerInput[]{inPort});
        this.setTriggerOutputs(new TriggerOutput[]{outPort});
    }
    
    /**
     * On deserialization, a port stored without a method name gets "triggerIn" back, so input 0
     * still reaches triggerIn.
     */
    private Object readResolve(){
    	TriggerInput inPort = this.getTriggerInputs(0);
        if(inPort.getTriggerMethodName()==null)
        	inPort.setTriggerMethodName("triggerIn");
        return this;
    }
    
    /**
     * Returns the first FunctionStart whose name equals the given one, or null when none matches.
     * With duplicate names, the design's list order picks the target.
     */
    static FunctionStart getFunctionCall(Design design, String functionName)
    {
    	List<FunctionStart> funcStarts = design.getBeanList(FunctionStart.class,
    			(t)-> t.getFunctionName().equals(functionName));
    	
    	if(funcStarts.size()>0)
    	{
    		return funcStarts.get(0);	
    	}
    	return null;    	
    }    
        
    public void triggerIn(TriggerContext context)throws Exception{    	
    	// With no name set or no matching function, the call is skipped but Continue still fires.
    	// When a function is found, it is invoked before Continue fires.
    	if(functionName!=null){
    		FunctionStart call = getFunctionCall(getDesign(),functionName);    		
    		if(call!=null){
    			call.callFunction(context,arguments);
    		}
    	}
    	getTriggerOutputs()[0].processTrigger(this,context);
    }
              
    
    protected String functionName = null;
    public String getFunctionName(){
        return this.functionName;
    }
    public void setFunctionName(String functionName){
        this.functionName=functionName;
    }
    
    /**
     * Target argument names captured at commit, parallel to arguments; isConfigured compares them
     * with the function's current names to detect renamed or reordered arguments.
     */
    protected String[] argumentNames = null;
    public String[] getArgumentNames(){
        return this.argumentNames;
    }
    public void setArgumentNames(String[] argNames){
        this.argumentNames=argNames;
    }
    
    /**
     * Argument value expressions; entry i belongs to argumentNames[i] and is passed unchanged to
     * callFunction.
     */
    protected String[] arguments = null;
    public String[] getArguments(){
        return this.arguments;
    }
    public void setArguments(String[] arguments){
        this.arguments=arguments;
    }
    /**
     * Throws when arguments is null or index is out of range.
     */
    public String getArguments(int index){
        return arguments[index];
    }
    
    @Override
    public void designComponentNameChanged(String oldName, String newName) 
    {
    	String updatedFunctionName = VariableUtilities.updateVariableComponentName(functionName, oldName, newName);
    	functionName = updatedFunctionName;
    	
    	// Arguments are rewritten in place, so any caller holding the array from getArguments sees
    	// the change.
    	if(this.arguments==null)return;
    	for(int i=0;i<arguments.length;i++){
    		String updatedArgument = VariableUtilities.updateVariableComponentName(arguments[i], oldName, newName);
    		arguments[i]=updatedArgument;
    	}    	
    }
    
    public boolean isConfigured() {
    	
    	// Missing argument names are filled from the target function, so this check can change the
    	// bean's state.
    	if(argumentNames==null)
    	{
    		FunctionStart call = getFunctionCall(getDesign(),functionName);
    		if(call==null)
        		return false;
    		
    		argumentNames = call.getArgumentNames();
    	}
    			
    	boolean verifyResult = true;
    	if(functionName!=null){
    		FunctionStart call = getFunctionCall(getDesign(),functionName);    		
    		if(call==null)
        		return false;
    		
    		int[] argTypes = call.getArgumentTypes();
            String[] argNames = call.getArgumentNames();
    		// Values are checked only when the target declares argument types. For example, with
    		// target names {a,b} and types {1,0}, stored names {a,b} pass only if arguments[0] is
    		// a valid number variable; b is not checked. Stored names {b,a} fail at index 0.
    		if(argTypes!=null && argTypes.length>0){
                        if(arguments==null || argumentNames==null)
            			verifyResult = false;
                        if(arguments!=null && argumentNames!=null){
                            if(arguments.length==argTypes.length){
                                for(int i=0;i<arguments.length;i++){
                                    if(argumentNames[i].equals(argNames[i])==false){
                                        verifyResult=false;
                                        break;
                                    }
                                    // type 1 marks a numeric argument
                                    if(argTypes[i]==1){
                                        if(this.getDesign().isValidNumberVariable(arguments[i])==false){
                                            verifyResult = false;
                                            break;
                                        }
                                    }
                                }
                            }else{
                                verifyResult = false;
                            }
                        }
    		}
    	}
    	return verifyResult;
    }
    
    /**
     * Returns the live arguments array, or null when none are set.
     */
    public String[] getReferencedVariables(){
    	return arguments;
    }
    
	@Override
	public String[] getSearchKeywords() {
		// Inherited keywords come first, then the function name, then every argument entry as
		// stored.
		ArrayList<String> words = new ArrayList<>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		if(functionName!=null)
			words.add(functionName);
		if(arguments!=null)
		{
			for(int i=0;i<arguments.length;i++)
				words.add(arguments[i]);
		}		
		return words.toArray(new String[words.size()]);
	}
	
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// other must be a CallFunction or the cast throws; argument names take no part in the
		// comparison.
		CallFunction otherFunc = (CallFunction)other;
		return TextUtils.equals(functionName, otherFunc.functionName) &&
			TextUtils.deepEquals(arguments, otherFunc.arguments);
	}
}
