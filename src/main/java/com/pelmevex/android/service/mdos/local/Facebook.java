/*
 * Wraps a Facebook SDK object built from an app key and passes dialog requests to a static
 * FacebookListener shared by every instance. dialogWithParams copies the string parameters into a
 * Bundle. Only when a listener has been set through setListener does it call showDialog, on a
 * newly started thread, so the caller returns without waiting; with no listener the request goes
 * nowhere.
 */
package com.pelmevex.android.service.mdos.local;

import android.os.Bundle;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.impl.Loggy;

import java.util.HashMap;

public class Facebook
{
	private final PelmeVexService context;
	private final com.facebook.android.Facebook facebook;
	private com.facebook.android.Facebook.DialogListener dialogDelegate;
	private static FacebookListener listener;

	public Facebook(PelmeVexService context, String key)
	{
		this.context = context;
		this.facebook = new com.facebook.android.Facebook(key);
	}

	public static void setListener(FacebookListener l)
	{
		listener = l;
	}

	/**
	 * The map must not be null; each entry becomes a string extra under the same key.
	 */
	private static Bundle hashMapToBundle(HashMap<String, String> map)
	{
		final Bundle bundle = new Bundle();
		for(final String key: map.keySet())
		{
			bundle.putString(key, map.get(key));
		}
		return bundle;
	}

	public com.facebook.android.Facebook getFacebookSdkObject()
	{
		return facebook;
	}

	public void dialogWithParams(final String action, HashMap<String, String> params, final com.facebook.android.Facebook.DialogListener dialogDelegate)
	{
		Loggy.delegate("Facebook.dialogWithParams(");
		final Bundle bundle = hashMapToBundle(params);
		this.dialogDelegate = dialogDelegate;

		if(listener != null)
		{
			new Thread(new Runnable(){
				public void run() {
					listener.showDialog(facebook, action, bundle, dialogDelegate);
				}

			}).start();
		}
	}
}
