package com.norsavia.design.runtime.data;

/**
 * A component whose indexed variables have friendlier names, such as "Values[c][2]" shown as
 * "Column[2]" for the column the live index c points at.
 */
public interface IHaveVariableAliases {
	/**
	 * @param liveData the live values the index variables are read from
	 * @param localName the variable name without the component part
	 * @return the alias, or null when there is none
	 */
	String resolveVariableAlias(IAppLiveData liveData, String localName);
}
