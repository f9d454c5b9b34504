package com.pelmevex.android.service.geography;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URI;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
* <code>GeoLookup</code> is used to get the geolocation information about a given IP address
*/
public class GeoLookup {
	
	/**
	 * Finds the geolocation information about the IP address this is being called on
	 */
	public static Address Find() throws Exception
	{
		// The empty string selects the form without an IpAddress parameter, so the service locates
		// the caller's own address.
		return Find("");
	}

	
	/**
	 * Finds the geolocation information about the given IP address
	 *
	 * @param ipAddress An IP address to find the location of
	 * @return A <code>Address</code> which contains the resultant information
	 * @throws Exception
	 */
	public static Address Find(String ipAddress) throws Exception
	{
		String url = "";
		// An empty string omits the query parameter. Any other value is appended as given.
		if("".equals(ipAddress)) {
			url += "http://geoservice.example/geoencode"; 
		}
		else {
			url += "http://geoservice.example/geoencode?IpAddress=" + ipAddress;
		}
		
		// Create a result
		Address result = new Address();
		
		// Create a connection and connect to the server
		String jsonString = "";
		HttpParams httpParams = new BasicHttpParams();
		// Connect timeout is 120000 ms and read timeout is 60000 ms. This call blocks, and Android
		// forbids network access on the main thread.
		HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
		HttpConnectionParams.setSoTimeout(httpParams, 60000);
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpGet httpGet = new HttpGet();
		httpGet.setHeader("Accept", "application/json; charset=UTF-8");
		httpGet.setHeader("Accept-Encoding", "gzip, deflate");
		httpGet.setHeader("Accept-Language", "en-US,en;q=0.8");
		
		
		// Set the Uri and execute
		httpGet.setURI(new URI(url));
		
		// Send request and wait for response
		HttpResponse response = httpClient.execute(httpGet);

		// Read the response stream from the server
		HttpEntity entity = response.getEntity();
		InputStream inputStream = entity.getContent();
		// The request accepts gzip and deflate, so the body is decoded as the server encoded it.
		Header encoding = response.getFirstHeader("Content-Encoding");
		if (encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
			inputStream = new GZIPInputStream(inputStream);
		} else if (encoding != null && encoding.getValue().equalsIgnoreCase("deflate")) {
			inputStream = new InflaterInputStream(inputStream);
		}
		// Decoded with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringWriter writer = new StringWriter();
		// Copies in chunks of 4096 chars until read returns -1 at end of stream.
		final char[] buffer = new char[0x1000];

		int l = reader.read(buffer);
		while (l >= 0) {
			writer.write(buffer, 0, l);
			l = reader.read(buffer);
		}
		reader.close();

		jsonString = writer.toString();
		
		// A body that is not a JSON object makes this throw JSONException to the caller.
		JSONObject jObject = new JSONObject(jsonString);
		result.read(jObject);
		
		return result;
	}
}
