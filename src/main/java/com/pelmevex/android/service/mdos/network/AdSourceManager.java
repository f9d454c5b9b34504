/*
 * setAdSourceProperties is fed from the manifest's ad source, and getDefaultProvider returns the
 * provider chosen for it.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.manifest.AdSource;

/**
 * Holds one provider per ad source type; the manifest's ad source picks the default one.
 */
public interface AdSourceManager {

	public AdSourceProvider getDefaultProvider();
	public void setAdSourceProperties(AdSource props);

}
