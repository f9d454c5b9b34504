/*
 * Bridge methods exposed to page JavaScript for exchanging queue items with the WebViewClient:
 * JavaScript stores requests into localQ, which wakes a Java thread blocked on that queue id, and
 * reads replies from jsQ in two steps.
 */
package mdos;

import android.webkit.JavascriptInterface;

import com.pelmevex.android.service.PelmeVexService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Condition;

/**
 *	Queue items are lists of two strings: the headers and the data.
 */
public class JavaScriptInterface {
	WebViewClient webClient;
	
	public JavaScriptInterface(WebViewClient client) {
		webClient = client;
	}

	// Stores a queue item from JavaScript and wakes a thread waiting for it.
	@JavascriptInterface
	public void setQItem(String qId, String headers, String data) {
		List<String> qItem = new ArrayList<String>();
		qItem.add(headers);
		qItem.add(data);

		webClient.localQLock.lock();
		
		webClient.localQ.put(qId, qItem);
		// Removing the condition means it is signalled at most once, and the signal happens while
		// localQLock is held, as Condition requires.
		Condition cond = webClient.localQCond.remove(qId);
		if(cond != null) { 
			cond.signal();
		}
		
		webClient.localQLock.unlock();
	}


	@JavascriptInterface
	public String getQHeaders(String qId) {
		List<String> qItem = null;
		String headers = null;
		webClient.jsQLock.lock();
		qItem = webClient.jsQ.get(qId);
		
		if(qItem != null) {
			headers = qItem.get(0);
		}
		webClient.jsQLock.unlock();
		
		return headers;
	}

	@JavascriptInterface
	public String getQData(String qId) {	
		List<String> qItem = null;
		String data = null;
		webClient.jsQLock.lock();
		qItem = webClient.jsQ.remove(qId);
		
		if(qItem != null) {
			data = qItem.get(1);
		}
		webClient.jsQLock.unlock();
		
		return data;
	}

	@JavascriptInterface
	public String getSessionId() {
		return PelmeVexService.getSessionId();
	}

	@JavascriptInterface
	public String getAppId() {
		return PelmeVexService.getAppId();
	}

}
