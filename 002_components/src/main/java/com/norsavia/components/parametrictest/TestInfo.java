/*
 * Serializable settings for one test: a name, a duration in seconds that defaults to 300, and its
 * output parameters. The copy constructor builds a new TestOutputParameter for each source
 * parameter instead of sharing them.
 */
package com.norsavia.components.parametrictest;

import java.io.Serializable;

public class TestInfo  implements Serializable {
	private static final long serialVersionUID = 1L;
	public TestInfo() {
	}
	
	public TestInfo(TestInfo from) {
		name = from.name;
		durationInSeconds = from.durationInSeconds;
		parameters = new TestOutputParameter[from.parameters.length];
		for(int i=0;i<parameters.length;i++){
			parameters[i] = new TestOutputParameter(from.parameters[i]);
		}
	}
	
	private String name = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	private int durationInSeconds = 300;

	public int getDurationInSeconds() {
		return durationInSeconds;
	}

	public void setDurationInSeconds(int durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}
	
	private TestOutputParameter[] parameters = null;

	public TestOutputParameter[] getParameters() {
		return parameters;
	}

	public void setParameters(TestOutputParameter[] parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Rebuilds the parameters in the order of the tags, keeping any existing parameter whose tag
	 * matches ignoring case and adding new ones with value "0"; parameters whose tags are not
	 * listed are dropped. For example, existing [A=5, B=2] with tags ["b", "C"] become [B=2, C=0].
	 */
	public void setParameters(String[] tags){
		TestOutputParameter[] tmp = new TestOutputParameter[tags.length];
		for(int i=0;i<tags.length;i++){
			if(this.parameters != null){
				for(TestOutputParameter parameter:this.parameters){
					if(parameter.getTag().equalsIgnoreCase(tags[i])){
						tmp[i] = parameter;
						break;
					}
				}
				if(tmp[i] == null){
					tmp[i] = new TestOutputParameter();
					tmp[i].setTag(tags[i]);
					tmp[i].setValue("0");
				}
			}else{
				tmp[i] = new TestOutputParameter();
				tmp[i].setTag(tags[i]);
				tmp[i].setValue("0");
			}
		}
		this.parameters = tmp;
	}
}
