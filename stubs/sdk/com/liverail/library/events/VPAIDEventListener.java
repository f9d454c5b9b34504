// Stand-in for the LiveRail SDK's VPAIDEventListener (an outside ad SDK, not rebuilt).
package com.liverail.library.events;

/**
 * AdView calls onEvent once for each event of the type the listener was added under.
 */
public interface VPAIDEventListener {
	void onEvent(VPAIDEvent event);
}
