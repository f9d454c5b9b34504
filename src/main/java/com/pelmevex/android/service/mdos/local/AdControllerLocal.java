/*
 * Declares the local contract of an ad controller. It covers the assets it needs, loading its HTML
 * from a map of string lists, aborting, and showing it in an Android Context. It also reads and
 * sets its local URL, ad id, HTML and several string-keyed maps. The notify methods signal
 * lifecycle events from loaded and ready through show, close, cleanup and destroy, plus failure
 * and reward confirmation.
 */
package com.pelmevex.android.service.mdos.local;

import android.content.Context;

import com.pelmevex.android.service.impl.AdControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface AdControllerLocal {

	public Set<String> assets();

	public void loadHTML(HashMap<String, ArrayList<String>> map);

	public void abortLoad();

	public void setListener(AdControllerListener listener);

	public void setLocalUrl(String url);

	public String getLocalUrl();

	public void setLocalAdId(String id);

	public String getLocalAdId();

	public void setHtml(String html);

	public String getHtml();

	public void show(Context context);

	public void setMbrixVars(HashMap<String, String> vars);

	public HashMap<String, String> getSocialVars();

	public void setTargets(HashMap<String, String> var);

	public HashMap<String, String> getTargets();

	public HashMap<String, ArrayList<String>> getSubstitutions();

	public boolean hasRewardedConfirmation();
	
	public boolean isClosed();

	public void notifyLoaded();

	public void notifyReady();

	public void notifyFailed();

	public void notifyShow();

	public void notifyClose();

	public void notifyWillCleanup();

	public void notifyDestroy();

	public void notifyRewardConfirmation();

}
