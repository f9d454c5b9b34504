/*
 * Lazily keeps one shared registry; retrieve builds a fresh workflow on each call, so a failure
 * workflow set on one never reaches another.
 */
package com.pelmevex.android.workflow;

/**
 * Gives a new workflow for each ad type it knows, null for any other.
 */
public class WorkflowRegistry {
	private static WorkflowRegistry instance;

	public static synchronized WorkflowRegistry getInstance() {
		if (instance == null) {
			instance = new WorkflowRegistry();
		}
		return instance;
	}

	public Workflow retrieve(String type) {
		if (PelmeVexWorkflow.TYPE.equals(type)) {
			return new PelmeVexWorkflow();
		}
		if (LiveRailWorkflow.TYPE.equals(type)) {
			return new LiveRailWorkflow();
		}
		return null;
	}
}
