/*
 * Callbacks for a dialog's outcome: completed, cancelled, Facebook error or other error.
 */
package com.pelmevex.android.service.mdos.local;

import mdos.ProxyInterface;

public interface DialogDelegate extends ProxyInterface
{
    public void onComplete();

    public void onCancel();

    public void onFacebookError();

    public void onError();

}
