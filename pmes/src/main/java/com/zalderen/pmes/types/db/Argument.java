/*
 * Holds one application argument as a plain bean: its name, stored default, the value given in a
 * submission, a prefix and two flags, each with its own getter and setter.
 */
package com.zalderen.pmes.types.db;

/**
 * An argument of an application: its stored default and, in a submission, the value given.
 */
public class Argument {

	private String name;
	private String def;
	/**
	 * Null until setValue is called; nothing in this class falls back to def.
	 */
	private String value;
	private String prefix;
	private boolean optional;
	private boolean input;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDef() {
		return def;
	}

	public void setDef(String def) {
		this.def = def;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public boolean isOptional() {
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isInput() {
		return input;
	}

	public void setInput(boolean input) {
		this.input = input;
	}
}
