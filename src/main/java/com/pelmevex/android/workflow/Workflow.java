/*
 * Processes a state with the runtime and can chain to a failure workflow.
 */
package com.pelmevex.android.workflow;

/**
 * One ad type's work from the provider's body to an ad ready to show.
 */
public interface Workflow {
	AdState process(AdState state, PelmeVexRuntime rt);

	void setFailureWorkflow(Workflow failureWorkflow);
}
