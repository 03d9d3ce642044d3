/*
 * Turns an org.json tree into app objects. parseTree dispatches on the node kind: arrays become
 * ArrayLists, objects whose "type" names a class in AppConfig.nameClassMap become instances of
 * that class filled by reflection, other objects become StormHashMaps, and leaf values become
 * Integer, Long or Float when their text parses, otherwise they are kept as they are. Every nested
 * value goes back through parseTree, so conversion reaches any depth.
 */
package com.belratix.base;

import android.util.Log;

import com.belratix.app.AppConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelObjectManager {
	/**
	 * Linear scan for an exact key match; returns null when no class is registered for key.
	 */
	Class< ? > findType(String key) {
		Set<String> keySet = AppConfig.nameClassMap.keySet();
		Class< ? > modelClass = null;
		for (String name : keySet) {
			if (name.equals(key)) {
				modelClass = AppConfig.nameClassMap.get(name);
				break;
			}
		}
		return modelClass;
	}

	public StormHashMap parseHashMap(Object jsonTree) {
		Object result = parseTree(jsonTree);
		// Returns null when the root does not parse to a StormHashMap, e.g. for an array or a leaf
		// value.
		return (result instanceof StormHashMap) ? (StormHashMap) result : null;
	}

	public Object parseTree(Object jsonTree) {
		Object result = null;
		if (jsonTree == null)
			result = null;
		else if (jsonTree instanceof JSONArray)
			result = parseJSONArray((JSONArray) jsonTree);
		else if (jsonTree instanceof JSONObject) {
			JSONObject tree = (JSONObject) jsonTree;
			String type = tree.optString("type");
			Class< ? > clazz = null;
			if (type != null) {
				clazz = findType(type);
			}

			result = (clazz != null) ? parseTypedJSONObject(tree, clazz) : parseJSONObject(tree);
		}
		else {
			// check basic types
			try {
				// Tries the narrowest type first: "42" becomes Integer, "5000000000" overflows int
				// and becomes Long, "1.5" becomes Float, and "abc" or a Boolean is returned as the
				// original object.
				result = new Integer(jsonTree.toString());
			}
			catch (NumberFormatException exp) {
				try {
					result = new Long(jsonTree.toString());
				}
				catch (NumberFormatException exp2) {
					try {
						result = new Float(jsonTree.toString());
					}
					catch (NumberFormatException exp3) {
						result = jsonTree;
					}
				}
			}
		}
		return result;
	}

	ArrayList<Object> parseJSONArray(JSONArray tree) {
		ArrayList<Object> array = new ArrayList<Object>();
		for (int index = 0; index < tree.length(); ++index) {
			Object item = tree.opt(index);
			array.add(parseTree(item));
		}
		return array;
	}

	Object parseTypedJSONObject(JSONObject tree, Class< ? > clazz) {
		Object result = null;
		try {
			// Needs an accessible no-argument constructor; if creation fails, null is returned and
			// no keys are read.
			result = clazz.newInstance();
		}
		catch (IllegalAccessException e) {
		}
		catch (InstantiationException e) {
		}
		if (result != null) {
			StringBuilder methodName = new StringBuilder();
			Iterator<String> keyIt = tree.keys();
			while (keyIt.hasNext()) {
				String key = keyIt.next();
				// The type key only selects the class, and an empty key has no setter name, so
				// both are skipped.
				if (key.equals("type") || key.length() == 0)
					continue;
				Object value = tree.opt(key);
				if (value == null)
					continue;
				value = parseTree(value);
				methodName.setLength(0);
				// For the key "price" this builds "setPrice"; the builder is reused across keys.
				methodName.append("set").append(Character.toUpperCase(key.charAt(0))).append(
						key.substring(1));
				try {
					Method processMethod;
					Object argument;
					// Exact class check: nested maps go to a setter taking StormHashMap, and
					// anything else, including lists and numbers, goes as its toString text to a
					// setter taking String.
					if (value.getClass() == StormHashMap.class) {
						processMethod = clazz.getMethod(methodName.toString(), StormHashMap.class);
						argument = value;
					}
					else {
						processMethod = clazz.getMethod(methodName.toString(), String.class);
						argument = value.toString();
					}
					processMethod.invoke(result, argument);
					// A successful setter call skips the field fallback below; a missing setter or
					// a failing call falls through to it.
					continue;
				}
				catch (NoSuchMethodException nsme) {
				}
				catch (Exception e) {
					Log.d("Storm8",
							"error on calling " + clazz.getName() + "." + methodName.toString(), e);
				}
				try {
					// Fallback to a public field named exactly as the key, converting the value's
					// text to the field's primitive type.
					Field field = clazz.getField(key);
					if (field != null) {
						Class< ? > classType = field.getType();
						if (classType == int.class) {
							field.setInt(result, Integer.parseInt(value.toString()));
						}
						else if (classType == long.class) {
							field.setLong(result, Long.parseLong(value.toString()));
						}
						else if (classType == float.class) {
							field.setFloat(result, Float.parseFloat(value.toString()));
						}
						else if (classType == double.class) {
							field.setDouble(result, Double.parseDouble(value.toString()));
						}
						else if (classType == boolean.class) {
							// Besides "true" in any case, text starting with a nonzero digit
							// counts as true, e.g. "1" or "5"; "0" and other text give false.
							String repr = value.toString();
							boolean reprVal = Boolean.parseBoolean(repr);
							if (!reprVal && repr.length() > 0) {
								char leadingChar = repr.charAt(0);
								if (Character.isDigit(leadingChar))
									reprVal = (leadingChar != '0');
							}
							field.setBoolean(result, reprVal);
						}
						else if (classType == String.class) {
							field.set(result, value.toString());
						}
						else {
							// Other field types receive the parsed object itself, e.g. an
							// ArrayList or StormHashMap.
							field.set(result, value);
						}
					}
				}
				catch (NoSuchFieldException nsfe) {
				}
				catch (Exception exp) {
					Log.d("Storm8", "error on setting " + clazz.getName() + "." + key, exp);
				}
			}
		}
		return result;
	}

	/**
	 * Untyped objects keep every key, "type" included, with recursively parsed values; null values
	 * are dropped.
	 */
	StormHashMap parseJSONObject(JSONObject jsonHash) {
		StormHashMap map = new StormHashMap();
		Iterator<String> keyIt = jsonHash.keys();
		while (keyIt.hasNext()) {
			String key = keyIt.next();
			Object value = jsonHash.opt(key);
			if (value != null) {
				value = parseTree(value);
				map.put(key, value);
			}
		}
		return map;
	}
}
