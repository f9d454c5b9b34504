/*
 * Lazily keeps one shared factory and builds an AdState for a workflow type, with its own subclass
 * for each of the two known workflow types.
 */
package com.pelmevex.android.workflow;

/**
 * Makes the ad state for a body's type.
 */
public class AdStateFactory {
	private static AdStateFactory instance;

	public static synchronized AdStateFactory getInstance() {
		if (instance == null) {
			instance = new AdStateFactory();
		}
		return instance;
	}

	/**
	 * Returns null for a type with no state of its own.
	 */
	public AdState create(String type, AdLoadRequestEvent request) {
		if (PelmeVexWorkflow.TYPE.equals(type)) {
			return new PelmeVexAdState(request);
		}
		if (LiveRailWorkflow.TYPE.equals(type)) {
			return new LiveRailAdState(request);
		}
		return null;
	}

	/**
	 * Builds a plain state with a null type; createDefault below differs only in giving the type
	 * "default", so callers can tell the two apart.
	 */
	public AdState createNull(AdLoadRequestEvent request) {
		return new AdState(request, null);
	}

	public AdState createDefault(AdLoadRequestEvent request) {
		return new AdState(request, "default");
	}
}
