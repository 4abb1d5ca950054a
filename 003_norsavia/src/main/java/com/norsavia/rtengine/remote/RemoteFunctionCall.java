/*
 * Always a type 11 call, naming a bean, one of its methods and the arguments.
 */
package com.norsavia.rtengine.remote;

/**
 * Calls a public method of a bean of a running app.
 */
public class RemoteFunctionCall extends AppCall {
	private static final long serialVersionUID = 1L;
	private final String beanName;
	private final String functionName;
	/**
	 * Written by serialization along with the call, so each argument must be serializable for the
	 * call to be sent.
	 */
	private final Object[] functionArguments;

	public RemoteFunctionCall(String appPath, String beanName, String functionName, Object[] functionArguments) {
		super(appPath, 11);
		this.beanName = beanName;
		this.functionName = functionName;
		this.functionArguments = functionArguments;
	}

	public String getBeanName() {
		return beanName;
	}

	public String getFunctionName() {
		return functionName;
	}

	public Object[] getFunctionArguments() {
		return functionArguments;
	}
}
