/*
 * Reads typed values out of a JSONObject with optional defaults. Every public getter funnels into
 * getParam, passing a small JSONParse callback that extracts one type for one key. getParam runs
 * the callback only when the key exists. Otherwise it returns the default, or throws
 * MissingPropertyException when the default is null.
 */
package com.garrotor.advert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Functions that simplify parsing JSON Objects
 */
public class JSONUtils {
	
	/**
	 * Callback that pulls one value out of the object. It captures the key itself, so get receives
	 * only the object.
	 */
	public static interface JSONParse<T> {
		public T get(JSONObject obj) throws JSONException;
	}
	
	public static <T> T getParam(JSONObject object, String key, T def, JSONParse<T> parseObj) throws MissingPropertyException, JSONException {
		// A present key always wins over the default, and any JSONException from the callback,
		// such as one for a wrong value type, propagates unchanged.
		if (object.has(key))
			def = parseObj.get(object);
		else if (def == null)
			throw new MissingPropertyException(key);
		
		return def;
	}
	
	/**
	 * Obtains an integer value from the JSON, or throws an exception
	 * if the key was not found
	 *  
	 * @param object Object to parse
	 * @param key Key to obtain
	 * @return Obtained integer value
	 * @throws MissingPropertyException
	 * @throws JSONException
	 */
	public static int getIntParam(JSONObject object, final String key) throws JSONException, MissingPropertyException {
		// Passing a null default makes the key mandatory, so the unboxing in the overload never
		// sees null.
		return getIntParam(object, key, null);
	}
	
	public static int getIntParam(JSONObject object, final String key, Integer def) throws JSONException, MissingPropertyException {
		return getParam(
				object, key, def, 
				new JSONParse<Integer>() {
					@Override
					public Integer get(JSONObject obj) throws JSONException {
						return obj.getInt(key);
					}
				}
		).intValue();
	}
	
	public static int[] getIntArray(JSONObject object, final String key) throws JSONException,
	MissingPropertyException {
		// The empty-array default means a missing key yields a zero-length array instead of an
		// exception.
		return getParam(object, key, new int[] {}, new IntArrayParse(key));
	}
	
	private static class IntArrayParse implements JSONParse<int[]> {
		
		private String key;
		
		public IntArrayParse(String key) {
			this.key = key;
		}

		@Override
		public int[] get(JSONObject obj) throws JSONException {
			JSONArray array = obj.getJSONArray(key);
			int len = array.length();
			int[] ret = new int[len];
			// Each element is converted with getInt, so one unconvertible entry fails the whole
			// read with JSONException.
			for (int i = 0; i < len; ++i) 
				ret[i] = array.getInt(i);						
			return ret;
		}
	}
	
	private static class StringArrayParse implements JSONParse<String[]> {
		
		private String key;
		
		public StringArrayParse(String key) {
			this.key = key;
		}

		@Override
		public String[] get(JSONObject obj) throws JSONException {
			JSONArray array = obj.getJSONArray(key);
			int len = array.length();
			String[] ret = new String[len];
			for (int i = 0; i < len; ++i)
				ret[i] = array.getString(i);
			return ret;
		}
	}

	
	public static String getStringParam(JSONObject object, final String key) throws JSONException, MissingPropertyException {
		return getStringParam(object, key, null);
	}
	
	public static String getStringParam(JSONObject object, final String key, String def) throws JSONException, MissingPropertyException {
		return getParam(
				object, key, def, 
				new JSONParse<String>() {
					@Override
					public String get(JSONObject obj) throws JSONException {
						return obj.getString(key);
					}
				}
		);
	}
	
	public static String[] getStringArray(JSONObject object, final String key) throws JSONException,
	MissingPropertyException {
		return getParam(object, key, new String[] {}, new StringArrayParse(key));
	}

	public static boolean getBooleanParam(JSONObject object, String key) throws JSONException, MissingPropertyException {
		// The Boolean result is unboxed here; with the null default a missing key throws before
		// that can happen.
		return getBooleanParam(object, key, null);
	}
	
	public static Boolean getBooleanParam(JSONObject object, final String key, Boolean def) throws JSONException, MissingPropertyException {
		return getParam(object, key, def, new JSONParse<Boolean>() {
			@Override
			public Boolean get(JSONObject obj) throws JSONException {
				return obj.getBoolean(key);
			}
		});				
	}
}
