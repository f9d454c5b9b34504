/*
 * Subclasses implement process and finish by calling one of the three protected endings; the type
 * string only labels log lines.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

/**
 * Ends a workflow: success tells the host the ad is ready, failure hands the state to the failure
 * workflow when one is set and otherwise tells the host the ad is unavailable.
 */
public abstract class WorkflowBase implements Workflow {
	private final String type;
	/**
	 * Null until set; while it is null, a failure goes straight to the host.
	 */
	private Workflow failureWorkflow;

	public WorkflowBase(String type) {
		this.type = type;
	}

	public void setFailureWorkflow(Workflow failureWorkflow) {
		this.failureWorkflow = failureWorkflow;
	}

	protected void workflowSucceeded(AdState state, PelmeVexRuntime rt) {
		Loggy.service(type + " workflow succeeded for zone " + state.getZone());
		Notifier.getInstance().notifyLoaded(PelmeVexService.instance, state);
	}

	protected void workflowFailed(AdState state, PelmeVexRuntime rt) {
		Loggy.service(type + " workflow failed for zone " + state.getZone());
		if (failureWorkflow != null) {
			// The failure workflow's returned state is dropped, so it must report the outcome
			// itself, as BackfillWorkflow does.
			failureWorkflow.process(state, rt);
		} else {
			Notifier.getInstance().notifyFailed(PelmeVexService.instance, state);
		}
	}

	/**
	 * The engine stops and the host gets the error; the load fails without a backfill.
	 */
	protected void workflowHardFailure(AdState state, PelmeVexRuntime rt, int code, String message) {
		Loggy.service(type + " workflow hard failure " + code + ": " + message);
		// The engine stops before the error and the failed notice go out, and the failure workflow
		// is skipped even when one is set.
		rt.engineStop();
		rt.notifyError(code, message);
		Notifier.getInstance().notifyFailed(PelmeVexService.instance, state);
	}
}
