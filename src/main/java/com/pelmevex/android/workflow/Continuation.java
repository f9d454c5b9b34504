/*
 * A no-argument callback; DownloadSet holds one for success and one for failure.
 */
package com.pelmevex.android.workflow;

/**
 * A step to run once some asynchronous work has finished.
 */
public interface Continuation {

	public void proceed();

}
