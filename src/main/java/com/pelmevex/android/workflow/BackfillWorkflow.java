/*
 * Takes the body still held by the state as the replaced html and ends through WorkflowBase's
 * success or failure path, so the host's notice comes from there.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.impl.Loggy;

/**
 * Where every failed load of a zone ends: a body still attached to the state is shown as the ad,
 * and with no body the load fails.
 */
public class BackfillWorkflow extends WorkflowBase {
	public static final String TYPE = "backfill";
	private final String zone;

	public BackfillWorkflow(String zone) {
		super(TYPE);
		this.zone = zone;
	}

	@Override
	public AdState process(AdState state, PelmeVexRuntime rt) {
		String html = state.getHtml();
		Loggy.service("backfill for zone " + zone + (html == null ? ": no body" : ": showing the body"));
		// An empty body counts as missing, so "" fails the load just as null does.
		if (html == null || html.length() == 0) {
			workflowFailed(state, rt);
		} else {
			state.setReplacedHtml(html);
			workflowSucceeded(state, rt);
		}
		return state;
	}
}
