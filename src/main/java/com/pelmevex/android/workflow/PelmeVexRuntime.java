/*
 * Gives workflows access to the device's managers through the DeviceManager and forwards engine
 * stop and error notices to the PelmeVexService singleton. It also offers regex extraction and
 * HTTP GET helpers. The HTTP client is built on first use and then reused for every request from
 * this runtime, sharing one connection pool and one cookie store. doStringGet reads a whole body
 * through doStreamGet, which throws on any status other than 200 and unwraps gzip bodies.
 */
package com.pelmevex.android.workflow;

import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.network.AdSourceManager;
import com.pelmevex.android.service.mdos.network.DeviceManager;
import com.pelmevex.android.service.mdos.network.ManifestManager;
import com.pelmevex.android.service.mdos.network.StorageManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PelmeVexRuntime {
	DeviceManager deviceManager;
	/**
	 * Null until the first getHttpClient call, then reused.
	 */
	HttpClient httpClient;

	public PelmeVexRuntime(DeviceManager d) {
		this.deviceManager = d;
	}

	public DeviceManager getDeviceManager() {
		return this.deviceManager;
	}

	public ManifestManager getManifestManager() {
		return this.deviceManager.getManifestManager();
	}
	
	public AdSourceManager getAdSourceManager() {
		return this.deviceManager.getAdSourceManager();
	}

	public void engineStop() {
		PelmeVexService.instance.engineStop();
	}

	public void notifyError(int code, String message) {
		PelmeVexService.instance.notifyError(code, message);
	}

	public StorageManager getStorageManager() {
		return this.deviceManager.getStorageManager();
	}

	/**
	 * Compiles the pattern on each call, case-insensitively, and returns the given group of the
	 * first match only. It returns null on null text or no match. For example, "ADID" : "9"
	 * matched by adid" : "(.*?)" yields 9. A group number beyond the pattern's groups throws
	 * IndexOutOfBoundsException.
	 */
	public String getRegEx(String txt, String pattern, int groupNumber) {
		if (txt == null) {
			return null;
		}
		Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		Matcher matcher = compiledPattern.matcher(txt);
		if (matcher.find()) {
			return matcher.group(groupNumber);
		}
		return null;
	}

	private boolean isGzipped(HttpResponse response) {
		// Only the first Content-Encoding header is checked, compared without regard to case.
		Header hdr = response.getFirstHeader("Content-Encoding");
		if (hdr != null) {
			if (hdr.getValue().equalsIgnoreCase("gzip")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized so that concurrent first calls build a single client. Timeouts are 120 s to
	 * connect and 60 s per socket read.
	 */
	private synchronized HttpClient getHttpClient() {
		if (httpClient != null) {
			return httpClient;
		}

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 120000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		// set max total connection to 1000
		ConnManagerParams.setMaxTotalConnections(params, 1000);
		// Caps connections at 100 per route, within the pool's total of 1000.
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(100);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		ThreadSafeClientConnManager clientMan = new ThreadSafeClientConnManager(params, schemeRegistry);

		DefaultHttpClient httpClient = new DefaultHttpClient(clientMan, params);

		CookieSpecFactory csf = new CookieSpecFactory() {
			public CookieSpec newInstance(HttpParams params) {
				return new BrowserCompatSpec() {
					@Override
					public void validate(Cookie cookie, CookieOrigin origin) throws MalformedCookieException {
						// accept cookies without validation
					}
				};
			}
		};
		// Registering the spec and setting it as the client's cookie policy makes every request
		// from this client use it.
		httpClient.getCookieSpecs().register("sleasy", csf);
		// One store per client, so cookies set by one response are sent on later requests from
		// this runtime.
		httpClient.setCookieStore(new BasicCookieStore());
		httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, "sleasy");

		this.httpClient = httpClient;
		return httpClient;
	}

	/**
	 * The returned stream holds a pooled connection until it is read to the end or closed, so
	 * callers own it and must close it.
	 */
	public InputStream doStreamGet(URI url, Map<String, String> headers) throws Exception {

		HttpClient client = getHttpClient();

		HttpRequestBase request = new HttpGet(url);

		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				// setHeader replaces an earlier header of the same name rather than adding a
				// second one.
				request.setHeader(entry.getKey(), entry.getValue());
			}
		}

		HttpResponse response = client.execute(request);

		int statusCode = response.getStatusLine().getStatusCode();

		// Any status other than 200, for example 204 or 206, counts as a failure.
		if (statusCode != 200) {
			// The body is read off so the pooled connection goes back to the manager.
			if (response.getEntity() != null) response.getEntity().consumeContent();
			throw new Exception(url + " failed to download. HttpResponse: " + statusCode);
		}

		InputStream stream = response.getEntity().getContent();

		InputStream streamToUse = stream;

		if (isGzipped(response)) {
			streamToUse = new GZIPInputStream(stream);
		}

		return streamToUse;
	}

	/**
	 * Decodes with the named charset, and an unsupported name throws. It reads 4 KiB chunks until
	 * read returns -1. Closing the reader also closes the response stream and releases its
	 * connection.
	 */
	public String doStringGet(URI url, String encoding, Map<String, String> headers) throws Exception {

		InputStream is = this.doStreamGet(url, headers);

		BufferedReader rd = new BufferedReader(new InputStreamReader(is, encoding));

		StringWriter sw = new StringWriter();

		try {
			char[] cbuf = new char[4 * 1024];
			int x = rd.read(cbuf);
			while (x >= 0) {
				sw.write(cbuf, 0, x);
				x = rd.read(cbuf);
			}
		} finally {
			rd.close();
		}

		return sw.toString();
	}
}
