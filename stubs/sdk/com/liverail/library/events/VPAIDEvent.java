// Stand-in for the LiveRail SDK's VPAIDEvent (an outside ad SDK, not rebuilt): the event an AdView raises.
package com.liverail.library.events;

/**
 * The type is not kept, so a listener knows an event only by the type it registered for.
 */
public class VPAIDEvent {
	public VPAIDEvent(String type) {
	}
}
