/*
 * Tracks one zone's ad through loading, display and close. It holds the request it came from, the
 * provider's HTML, the local URL, the replaced HTML, ids for the ad, order and line item, and
 * whether a reward was confirmed or the ad closed. show starts AdViewActivity with the zone, and
 * notifyClose records the close and tells Notifier.
 */
package com.pelmevex.android.workflow;

import android.content.Context;
import android.content.Intent;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One zone's ad from load to close: the body the provider returned, the HTML the workflow made of
 * it, and what happened while it was shown.
 */
public class AdState implements Cloneable, Serializable {
	/**
	 * Must be non-null: getZone and getMbrixVars both read through it.
	 */
	private final AdLoadRequestEvent request;
	private final String type;
	private String html;
	private String localUrl;
	/**
	 * Protected so that subclasses can set it directly.
	 */
	protected String replacedHtml;
	private String localAdId;
	private String orderId;
	private String lineItemId;
	/**
	 * Volatile so that a flag set on one thread is seen when read on another.
	 */
	private volatile boolean rewarded;
	private volatile boolean closed;

	public AdState(AdLoadRequestEvent request, String type) {
		this.request = request;
		this.type = type;
	}

	public String getZone() {
		return request.getZone();
	}

	public String getType() {
		return type;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getReplacedHtml() {
		return replacedHtml;
	}

	public void setReplacedHtml(String replacedHtml) {
		this.replacedHtml = replacedHtml;
	}

	/**
	 * The ad's logical URL, as AdLoader sets it with setLocalUrl.
	 */
	public String getURL() {
		// Returns the same field as getLocalUrl.
		return localUrl;
	}

	public String getLocalAdId() {
		return localAdId;
	}

	public void setLocalAdId(String localAdId) {
		this.localAdId = localAdId;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getLineItemId() {
		return lineItemId;
	}

	public void setLineItemId(String lineItemId) {
		this.lineItemId = lineItemId;
	}

	public HashMap<String, String> getMbrixVars() {
		return request.getVars();
	}

	public boolean hasRewardedConfirmation() {
		return rewarded;
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * The page confirmed the reward. The host hears of it with the close.
	 */
	public void notifyRewardConfirmation(Context context) {
		// Only sets the flag; hasRewardedConfirmation reports it afterwards.
		rewarded = true;
	}

	public void notifyClose() {
		// closed is set before Notifier is told, so anything reading isClosed during that
		// notification sees true.
		closed = true;
		Notifier.getInstance().notifyClosed(PelmeVexService.instance, this);
	}

	public void notifyWillCleanup() {
	}

	public void notifyDestroy() {
	}

	public void show(Context context, boolean newTask) {
		context.startActivity(showIntent(context, newTask));
	}

	protected Intent showIntent(Context context, boolean newTask) {
		Intent intent = new Intent(context, AdViewActivity.class);
		// The intent carries only the zone, under "adunit", and not this object.
		intent.putExtra("adunit", getZone());
		if (newTask) {
			// Required when context is not an Activity, since starting an activity from any other
			// context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}
}
