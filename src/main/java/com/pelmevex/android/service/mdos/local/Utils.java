/*
 * Static helpers that copy string entries between Android Bundles and maps, check whether external
 * storage is mounted, and compare two string maps entry by entry.
 */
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
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static HashMap<String, String> bundleToHashMap(Bundle bundle)
	{
		final HashMap<String, String> map = new HashMap<String, String>();
		if(bundle == null)
		{
			return map;
		}
		Set<String> keys = bundle.keySet();

		for(String key: keys)
		{
			// Bundle.getString gives null for a value that is not a String, so such keys map to
			// null.
			map.put(key, bundle.getString(key));
		}
		return map;
	}

	public static HashMap<String, String> bundleToHashMap(Bundle bundle, String filter)
	{
		final HashMap<String, String> map = new HashMap<String, String>();
		if(bundle == null)
		{
			return map;
		}
		Set<String> keys = bundle.keySet();

		for(String key: keys)
		{
			// Only keys beginning with the prefix are copied: with "ad_", "ad_id" is kept and "id"
			// dropped.
			if(key.startsWith(filter))
			{
				map.put(key, bundle.getString(key));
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

		for(String key: keys)
		{
			bundle.putString(key, map.get(key));
		}
		return bundle;
	}

	public static Bundle hashMapToBundle(Map<String, String> map, Bundle bundle, String extra)
	{
		if(map == null)
		{
			return bundle;
		}
		Set<String> keys = map.keySet();

		for(String key: keys)
		{
			// Key "id" with extra "_1" is stored as "id_1"; the given bundle is filled and
			// returned, and a null map leaves it untouched.
			bundle.putString(key+extra, map.get(key));
		}
		return bundle;
	}

	public static Bundle hashMapToBundle(Map<String, String> map, Bundle bundle)
	{
		if(map == null)
		{
			return bundle;
		}
		Set<String> keys = map.keySet();

		for(String key: keys)
		{
			bundle.putString(key, map.get(key));
		}
		return bundle;
	}


	public static boolean targetsEqual(Map<String, String> map1, Map<String, String> map2)
	{
		if(map1.size() != map2.size())
		{
			return false;
		}
		Set<String> keys = map1.keySet();

		for(String key: keys)
		{
			// A key missing from map2 reads as null and fails, so {a=1} versus {b=1} is unequal; a
			// null value in map1 throws.
			if(!map1.get(key).equals(map2.get(key)))
			{
				return false;
			}
		}
		return true;
	}

}
