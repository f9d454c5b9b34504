/*
 * start is the one call made into the page's side.
 */
package com.pelmevex.android.service.mdos.network;

import mdos.ProxyInterface;

/**
 * The page's side of the delegate, reached through the runtime.
 */
public interface JSDelegate extends ProxyInterface {

	public void start();
}
