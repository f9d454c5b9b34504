/*
 * Collects named parameters, maps and optionally URL-encodes each value as it is stored, and
 * renders them after an optional base url as name, value delimiter, value pairs joined by the
 * field delimiter. renderOrder holds each name in first-insertion order and items holds its
 * current value, so a repeated name replaces its value but keeps its first position. Callers fill
 * it with setItem, setItems or parseItems, set the base with setUrl, and read the result through
 * toString, toURL or toURI.
 */
package com.pelmevex.android.service.impl;

import com.pelmevex.android.workflow.CharacterMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class EncodedKeyValues {

	protected Map<String, String> items = new HashMap<String, String>();
	ArrayList<String> fieldReplaceChars = new ArrayList<String>();
	/**
	 * Names in first-insertion order; toString renders in this order and may re-sort this list in
	 * place.
	 */
	ArrayList<String> renderOrder = new ArrayList<String>();

	protected String url;

	protected final String fieldDelimiter;
	protected final String valueDelimiter;
	final String queryDelimiter;

	protected final CharacterMapper mapper;

	protected EncodedKeyValues(String queryDelimiter, String fieldDelimiter, String valueDelimiter,
			CharacterMapper mapper) {
		this.queryDelimiter = queryDelimiter;
		this.fieldDelimiter = fieldDelimiter;
		this.valueDelimiter = valueDelimiter;
		this.mapper = mapper;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}

	public void setItem(String name, long value) {
		this.setItem(name, String.valueOf(value), true);
	}

	public void setItem(String name, long value, boolean encode) {
		this.setItem(name, String.valueOf(value), encode);
	}

	public void setItem(String name, String value) {
		this.setItem(name, value, true);
	}

	public void setItem(String name, String value, boolean shouldUrlEncode) {
		try {
			// The mapper runs before encoding, so URL-encoding applies to the already mapped text.
			value = this.mapper.replace(value);
			// Only a new name is appended; for example setting a, b, then a again still renders a
			// first, now with its latest value.
			if (!items.containsKey(name)) {
				renderOrder.add(name);
			}
			items.put(name, (shouldUrlEncode == true) ? URLEncoder.encode(value, "UTF-8") : value);
		} catch (Exception e) {
		}
	}

	public void setItems(Map<String, String> items) {
		this.setItems(items, true);
	}

	public void setItems(Map<String, String> items, boolean shouldUrlEncode) {
		if (null == items)
			return;
		for (Map.Entry<String, String> entry : items.entrySet()) {
			this.setItem(entry.getKey(), entry.getValue(), shouldUrlEncode);
		}
	}

	public void parseItems(String items) {
		if (null == items)
			return;
		// Both delimiters act as String.split regular expressions; a piece with no value part is
		// skipped and any parts after the second are ignored. Parsed values go through setItem, so
		// they are mapped and URL-encoded again.
		for (String item : items.split(this.fieldDelimiter)) {
			String[] pairs = item.split(this.valueDelimiter);
			if (pairs.length < 2)
				continue;
			this.setItem(pairs[0], pairs[1]);
		}
	}

	public String getItem(String name) {
		return this.items.get(name);
	}

	public URL toURL() throws MalformedURLException {
		return new URL(this.toString());
	}

	public URI toURI() throws URISyntaxException {
		return new URI(this.toString());
	}

	@Override
	public String toString() {
		// smartclip urls get their parameters in a fixed order
		if (null != this.url && this.url.indexOf("smartclip") >= 0) {
			// Sorting changes renderOrder itself, so the sorted order stays for later renders and
			// later insertions append after it.
			Collections.sort(this.renderOrder, smartClipComparer);
		}

		StringBuffer out = new StringBuffer();
		if (null != this.url) {
			out.append(this.url);
			out.append(this.queryDelimiter);
		}

		if (renderOrder.size() < 1)
			return "";

		for (int i = 0; i < renderOrder.size() - 1; ++i) {
			String name = renderOrder.get(i);
			out.append(name);
			out.append(this.valueDelimiter);
			out.append(items.get(name));
			out.append(this.fieldDelimiter);
		}

		// last item is written outside of the loop so no trailing delimiter is appended
		String name = renderOrder.get(renderOrder.size() - 1);
		out.append(name);
		out.append(this.valueDelimiter);
		out.append(items.get(name));

		return out.toString();
	}

	private static final Comparator<String> smartClipComparer = new SmartClipComparer();

	/**
	 * Names in the list come ahead of other names, earlier list entries first, and names not in
	 * the list fall back to String.compareTo. For example compare("rnd", "sz") finds "sz" at index
	 * 4 as the right argument and returns 1, so sz renders before rnd.
	 */
	static class SmartClipComparer implements Comparator<String> {
		@Override
		public int compare(String left, String right) {
			// the weight of an argument
			String[] list = { "t", "p", "pl", "test", "sz", "rnd" };
			for (int i = 0; i < list.length; i++) {
				String item = list[i];
				if (left.equals(item)) {
					return -1;
				} else if (left.equals(item) && right.equals(item)) {
					return 0;
				} else if (right.equals(item)) {
					return 1;
				}
			}
			return left.compareTo(right);
		}
	}
}
