package com.pelmevex.android.service.mdos.local;

import android.os.Bundle;
import android.os.Environment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Utils
{
	public static boolean isSdCardPresent()
	{
		// Only MEDIA_MOUNTED counts as present. A read-only mount reports false.
		boolean result = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		return result;
	}

	/**
	 * A null bundle gives an empty map. A value that is not a String maps to null.
	 */
	public static HashMap<String, String> bundleToHashMap(Bundle bundle)
	{
		final HashMap<String, String> map = new HashMap<String, String>();
		if(bundle == null)
		{
			return map;
		}
		Set<String> keys = bundle.keySet();

		for(Object key: keys)
		{
			map.put((String) key, bundle.getString((String) key));
		}
		return map;
	}

	/**
	 * The filter is a key prefix, and matching keys are kept whole.
	 */
	public static HashMap<String, String> bundleToHashMap(Bundle bundle, String filter)
	{
		final HashMap<String, String> map = new HashMap<String, String>();
		if(bundle == null)
		{
			return map;
		}
		Set<String> keys = bundle.keySet();

		for(Object key: keys)
		{
			if(((String)key).startsWith(filter))
			{
				map.put((String) key, bundle.getString((String) key));
			}
		}
		return map;
	}

	public static Bundle hashMapToBundle(Map<String, String> map)
	{
		final Bundle bundle = new Bundle();
		if(map == null)
		{
			return bundle;
		}
		Set<String> keys = map.keySet();

		for(Object key: keys)
		{
			bundle.putString((String)key, map.get((String)key));
		}
		return bundle;
	}

	/**
	 * extra is appended to each key, so "id" with "_2" becomes "id_2". The given bundle is changed
	 * and returned.
	 */
	public static Bundle hashMapToBundle(Map<String, String> map, Bundle bundle, String extra)
	{
		if(map == null)
		{
			return bundle;
		}
		Set<String> keys = map.keySet();

		for(Object key: keys)
		{
			bundle.putString((String)key+extra, map.get((String)key));
		}
		return bundle;
	}

	public static Bundle hashMapToBundle(Map<String, String> map, Bundle bundle)
	{
		final Bundle result = bundle;
		if(map == null)
		{
			return bundle;
		}
		Set<String> keys = map.keySet();

		for(Object key: keys)
		{
			result.putString((String)key, map.get((String)key));
		}
		return result;
	}


	/**
	 * Both maps must be non-null and have no null values in map1. Equal sizes plus equal values
	 * for each map1 key return true.
	 */
	public static boolean targetsEqual(Map<String, String> map1, Map<String, String> map2)
	{
		if(map1.size() != map2.size())
		{
			return false;
		}
		Set<String> keys = map1.keySet();

		for(Object key: keys)
		{
			if(!map1.get(((String)key)).equals(map2.get(((String)key))))
			{
				return false;
			}
		}
		return true;
	}

}
