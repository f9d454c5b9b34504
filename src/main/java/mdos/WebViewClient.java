/*
 * Carries service requests between page JavaScript and native code through two locked queues keyed
 * by queue id. JavaScript stores a request in localQ and navigates to an mdb: URL.
 * shouldOverrideUrlLoading takes that item and hands it to native exec, either inline or on the
 * single background thread. Replies go the other way: setQItem puts them in jsQ for JavaScript to
 * read, and getReply blocks until JavaScript stores an item in localQ for an id.
 */
package mdos;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.pelmevex.android.service.impl.Loggy;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewClient extends android.webkit.WebViewClient{
	private String clid;
	
	private native void exec(WebView view, final String qId, final String svcid, final String headers, final String data);
	public native void cleanup();

	public Map<String, List<String>> localQ = new HashMap<String, List<String>>();
	/**
	 * Holds, per queue id, the condition of a thread waiting in getReply;
	 * JavaScriptInterface.setQItem removes it and signals it.
	 */
	public Map<String, Condition> localQCond = new HashMap<String, Condition>();
	public Lock localQLock = new ReentrantLock();
			
	public Map<String, List<String>> jsQ = new HashMap<String, List<String>>();
	public Lock jsQLock = new ReentrantLock();
	
	public static final Handler uiHandler = new Handler(Looper.getMainLooper());
	public static final ExecutorService bgQ = Executors.newSingleThreadExecutor();

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		final URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			return false;
		}
		
		String scheme = uri.getScheme();
		if(scheme != null && scheme.equals("mdb")) {
			// Extract the servicerequest from the URI
			final String qId = uri.getHost();
			String path = uri.getPath();
			final String svcid;
			String query = uri.getQuery();
			final String headers;
			final String data;
			
			// pull events off the queue
			List<String> qItem = null;
			Boolean async = false;
			
			localQLock.lock();
			qItem = localQ.remove(qId);
			localQLock.unlock();
			
			if (qItem == null) {
				return true;
			}
					
			headers = qItem.get(0);
			data = qItem.get(1);
			
			JSONObject json;
			try {
				json = new JSONObject(headers);
			} catch (JSONException e) {
				json = null;
			}
			
			if(json != null) {
				// Only the presence of the header key matters, not its value; headers that fail to
				// parse leave the request synchronous.
				async = json.has("X-MDOS-Async");
			}
			
			if ( query == null) {
				svcid = path;
			} else {
				svcid = path.concat("?").concat(query);
			}
			
			if(async) {
				bgQ.submit(new Runnable() {
					public void run(){
						exec(view, qId, svcid, headers, data);
					}
				});
			} else {
				exec(view, qId, svcid, headers, data);
			}
			return true;
		}
		return false;
	}
	
	public void execJS(final WebView view, final String jsSource) {
		// Posted to the main looper because WebView methods must run on the UI thread, so execJS
		// can be called from any thread.
		uiHandler.post(new Runnable() {
			public void run() {
				try {
					view.loadUrl("javascript:" + jsSource);
				} catch (java.lang.Exception e) {
					Loggy.activity("problem encountered attempting to laod javascript in webview."+
					"  javascript:" + jsSource, e);
				}
			}
		});
	}
	
	public void setQItem(String qId, String headers, String data) {
		List<String> qItem = new ArrayList<String>();
		qItem.add(headers);
		qItem.add(data);
		
		jsQLock.lock();
		jsQ.put(qId, qItem);
		jsQLock.unlock();
	}
	
	public List<String> getReply(String qId) {
		localQLock.lock();
		List<String> qItem = localQ.remove(qId);
		if (qItem == null) {
			// The condition comes from localQLock, so awaiting releases the lock and lets
			// JavaScript store the reply and signal.
			Condition cond = localQLock.newCondition();
			localQCond.put(qId, cond);
			cond.awaitUninterruptibly();
			qItem = localQ.remove(qId);
		}
		localQLock.unlock();

		return qItem;
	}
}
