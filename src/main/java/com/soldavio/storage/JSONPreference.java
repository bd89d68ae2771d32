/*
 * Wraps one private SharedPreferences file and stores objects in it as Jackson JSON strings under
 * string keys. getInstance hands out one wrapper per file name, held weakly, and getObject and
 * putObject convert through a single shared ObjectMapper.
 */
package com.soldavio.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class JSONPreference {
	/**
	 * Weak references let an unused wrapper be collected. The next getInstance for that name then
	 * builds a new one over the same file, so no stored data is lost.
	 */
	private static Map<String, WeakReference<JSONPreference>> instances = new HashMap<String, WeakReference<JSONPreference>>();

	public static JSONPreference getInstance(Context context, String preference) {
		WeakReference<JSONPreference> insWeak = instances.get(preference);
		JSONPreference ins = insWeak == null ? null : insWeak.get();
		if (ins == null) {
			ins = new JSONPreference(context, preference);
			instances.put(preference, new WeakReference<JSONPreference>(ins));
		}
		return ins;
	}

	private final SharedPreferences pref;
	private JSONPreference(Context context, String preference) {
		pref = context.getSharedPreferences( preference, Context.MODE_PRIVATE);
	}

	private static ObjectMapper mapper;
	public static ObjectMapper getObjectMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
		}
		return mapper;
	}

	public SharedPreferences getPref() {
		return pref;
	}

	/**
	 * Returns null both when the key is absent and when the stored JSON cannot be read as
	 * classOfT.
	 */
	public <T> T getObject(String key, Class<T> classOfT) {
		T object = null;
		String json = pref.getString(key, null);
		if (json != null) {
			try {
				object = getObjectMapper().readValue(json, classOfT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return object;
	}

	/**
	 * A null object removes the key and returns false. Otherwise true means the JSON was written
	 * and committed synchronously, and false means serialization failed.
	 */
	public boolean putObject(String key, Object object) {
		if (object != null) {
			try {
				String json = getObjectMapper().writeValueAsString(object);
				pref.edit().putString(key, json).commit();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			pref.edit().remove(key).commit();
		}
		return false;
	}
}
