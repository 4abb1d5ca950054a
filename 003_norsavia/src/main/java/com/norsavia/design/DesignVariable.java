/*
 * Base for the variables that beans publish: a name, a description, a value and a type code
 * indexing TYPE_NAMES. The owner bean is transient, so after reading it stays null until
 * Design.restoreAfterLoad calls restoreOwnerBean for each variable the bean lists. The no-argument
 * constructor leaves every field null or zero, which gives type "Any" and a lastModified of 0. The
 * fields are protected, so subclasses set them directly.
 */
package com.norsavia.design;

import java.io.Serializable;

/**
 * A named value a bean publishes to the rest of the design. Other beans refer to it as
 * "Component.Variable".
 */
public abstract class DesignVariable implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Display names indexed by type code; 0 stands for any type. */
	public static final String[] TYPE_NAMES = { "Any", "Number", "String", "Number Array", "String Array",
			"Number Matrix", "String Matrix", "Multidimensional Data" };

	protected String name;
	protected String description;
	protected Object value;
	/**
	 * Index into TYPE_NAMES; stays 0 ("Any") unless a subclass sets it.
	 */
	protected int type;
	/**
	 * Set to the current time by the three-argument constructor.
	 */
	protected long lastModified;
	/** Set again after loading by restoreOwnerBean. */
	protected transient GAppBean ownerBean;

	protected DesignVariable() {
	}

	protected DesignVariable(GAppBean ownerBean, String name, String description) {
		this.ownerBean = ownerBean;
		this.name = name;
		this.description = description;
		lastModified = System.currentTimeMillis();
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public GAppBean getOwnerBean() {
		return ownerBean;
	}

	public int getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @return the qualified name, "Component.Variable"
	 */
	public String getUniqueName() {
		return (ownerBean == null ? "" : ownerBean.getName()) + "." + name;
	}

	public long lastModified() {
		return lastModified;
	}

	/**
	 * Package-private, so only code in this package, such as Design.restoreAfterLoad, can attach
	 * an owner again.
	 */
	void restoreOwnerBean(GAppBean ownerBean) {
		this.ownerBean = ownerBean;
	}
}
