package com.pelmevex.android.service.mdos.local;

import mdos.ProxyInterface;

/**
 * The delegate service a page reaches through the runtime.
 */
public interface AndroidDelegate extends ProxyInterface {
}
