package com.eg.agent.ux;

import java.util.ArrayList;

/**
 * One IC measure, parsed by IcMeasureRegistry from its custom.props definition.
 */
public class IcMeasure {

	private final String measureId;
	private final String parameterName;
	private final int type;
	private final boolean overwrite;
	private final ArrayList<String> urlPatterns;
	private final String className;
	private final String methodName;
	private final String argument;

	/**
	 * The constructor is package-private, so only classes in this package create measures.
	 */
	IcMeasure(String measureId, String parameterName, int type, boolean overwrite, ArrayList<String> urlPatterns,
			String className, String methodName, String argument) {
		this.measureId = measureId;
		this.parameterName = parameterName;
		this.type = type;
		this.overwrite = overwrite;
		this.urlPatterns = urlPatterns;
		this.className = className;
		this.methodName = methodName;
		this.argument = argument;
	}

	public String getMeasureId() {
		return measureId;
	}

	/** The request parameter, the session attribute, or the name a method measure's value is given. */
	public String getParameterName() {
		return parameterName;
	}

	/** 1: read at the start of the transaction, 2: at its end. */
	public int getType() {
		return type;
	}

	public boolean isAtStart() {
		// Any type but 1 counts as end; parse only produces 1 or 2.
		return type == 1;
	}

	/** An overwriting measure replaces the transaction's measure value; otherwise it is appended. */
	public boolean isOverwrite() {
		return overwrite;
	}

	public ArrayList getUrlPatterns() {
		// This is the stored list itself, so a caller that changes it changes the measure.
		return urlPatterns;
	}

	/** The class (dotted name) of a static-method or method-parameter measure. */
	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	/** A static-method measure whose method takes the request as its only argument. */
	public boolean needsInstance() {
		// A null argument gives false.
		return "REQUEST".equalsIgnoreCase(argument);
	}

	/** The 1-based index of the parameter a method measure reads, or 0 when none is given. */
	public int getParamIndex() {
		try {
			// "REQUEST", null and non-numeric arguments give 0; negative numbers come back as they
			// are.
			return Integer.parseInt(argument);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
