/*
 * Declares three nesting kinds as an enum, NA, SINGLE and AS_COLLECTION, which also implements the
 * Groovy object interface so its constants can be handled as Groovy objects.
 */
package com.eg.ch.qos.logback.classic.gaffer;

import groovy.lang.GroovyObject;
import groovy.lang.MetaClass;

public enum NestingType implements GroovyObject {
	NA,
	SINGLE,
	AS_COLLECTION;

	/**
	 * Enum constructors are always private, so the three constants above are the only instances
	 * that can exist.
	 */
	private NestingType() {
	}

	public static final NestingType MIN_VALUE = null;
	public static final NestingType MAX_VALUE = null;

	public MetaClass getMetaClass() {
		return null;
	}

	public void setMetaClass(MetaClass mc) {
	}

	public Object invokeMethod(String method, Object arguments) {
		return null;
	}

	public Object getProperty(String property) {
		return null;
	}

	public void setProperty(String property, Object value) {
	}

	public NestingType next() {
		return null;
	}

	public NestingType previous() {
		return null;
	}

	public static final NestingType $INIT(Object... para) {
		return null;
	}

}
