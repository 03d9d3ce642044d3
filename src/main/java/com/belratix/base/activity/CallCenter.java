/*
 * Keeps one process-wide registry that maps an activity's simple class name to its class and to a
 * state map, and holds the current game activity. A simple name is the last dot-separated part of
 * the class name, so "a.b.MenuActivity" is stored as "MenuActivity". A name must be passed to
 * registerActivityClass before it is used with set, get or getActivityIntent. Before registration,
 * set only logs, get returns null and getActivityIntent throws. getGameAppIntent builds an intent
 * that starts another installed app or, failing that, opens its store details page.
 */
package com.belratix.base.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.StormHashMap;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

public class CallCenter
{
	/**
	 * Created lazily by instance() and shared by every static method below.
	 */
	private static CallCenter callCenter = null;
	
	protected GameActivity gameActivity; 
	protected HashMap<String, StormHashMap> activityStates; 
	protected HashMap<String, Class<?>> activityClasses; 
	
	private static final Class<?> []unsavableClasses = {
		View.class, 
		Context.class,
	};
	
	private CallCenter ()
	{		
		gameActivity = null;
		activityStates = new HashMap<String, StormHashMap>();
		activityClasses = new HashMap<String, Class<?>>();
	}
	
	public static CallCenter instance()
	{
		if (null == callCenter)
			callCenter = new CallCenter();
		return callCenter;
	}
	
	public static void registerActivityClass (Class<?> activity)
	{
		String []subNames = activity.getName().split("\\.");
		Log.d("Storm8", "register activity " + subNames[subNames.length-1]);
		// Registering the same simple name again replaces both entries and discards any state
		// already stored for it.
		instance().activityStates.put(subNames[subNames.length-1], new StormHashMap());
		instance().activityClasses.put(subNames[subNames.length-1], activity);
	}
	
	public static StormHashMap getActivityStates (Class<?> activity)
	{
		String []subNames = activity.getName().split("\\.");
		return getActivityStates(subNames[subNames.length-1]);
	}
	
	public static StormHashMap getActivityStates (String activity)
	{
		return instance().activityStates.get(activity);
	}
	
	public static Intent getActivityIntent (Context context, String activity) throws ActivityNotFoundException
	{
		Class<?> c = instance().activityClasses.get(activity);
		if (null == c)
			throw new ActivityNotFoundException();
 		Intent intent = new Intent();
		intent.setClass(context, c);
		return intent;
	}
	
	public static Intent getGameAppIntent (Context context, String packageName) throws ActivityNotFoundException
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setPackage(packageName);
		// Looks for launcher activities in the given package and uses the first one found.
		List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(intent, 0);
		if (null != ris && ris.size() > 0)
		{
			ResolveInfo ri = ris.get(0);
			intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
		} 
		else
		{
			// When the package has no launcher activity, a store details intent for the package is
			// built instead. It throws only when no installed activity can handle that intent
			// either.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + packageName));
			ris = context.getPackageManager().queryIntentActivities(intent, 0);
			if (null == ris || 0 == ris.size())
				throw new ActivityNotFoundException();
		}
		return intent;
	}
	
	public static void registerGameActivity (GameActivity gameActivity)
	{
		instance().gameActivity = gameActivity;
	}	
	
	public static void unregisterGameActivity ()
	{
		instance().gameActivity = null;
	}
	
	public static GameActivity getGameActivity ()
	{
		return instance().gameActivity;
	}
	
	/**
	 * Accepts only public, non-static, non-final, non-transient fields whose type is not View,
	 * Context or a subtype of either. A Button field passes asSubclass(View.class) and is
	 * rejected. An int field makes asSubclass throw ClassCastException for both entries and is
	 * accepted.
	 */
	public static boolean canFieldBeSaved (Field field)
	{
		int modifiers = field.getModifiers();
		if ((modifiers & Modifier.STATIC) != 0 ||
				(modifiers & Modifier.FINAL) != 0 ||
				(modifiers & Modifier.TRANSIENT) != 0 ||
				(modifiers & Modifier.PUBLIC) == 0)
			return false;
		Class<?> c = field.getType();
		for (int i = 0; i < unsavableClasses.length; i++)
		{
			try
			{
				c.asSubclass(unsavableClasses[i]);
				return false;
			} catch (ClassCastException cce)
			{
				continue;
			}
		}
		return true;
	}
	
	public static void set (String activity, String key, int value)
	{		
		set(activity, key, new Integer(value));
	}

	public static void set (String activity, String key, float value)
	{		
		set(activity, key, new Float(value));
	}
	
	public static void set (String activity, String key, boolean value)
	{		
		set(activity, key, new Boolean(value));
	}

	/**
	 * Stores the value only when key names a field that getField can find on the registered class
	 * and canFieldBeSaved accepts. Every failure, including an unknown field, is caught and
	 * logged, and nothing is stored.
	 */
	public static void set (String activity, String key, Object value)
	{
		try
		{
			Class<?> c = instance().activityClasses.get(activity);
			if (null == c)
			    throw new ClassNotFoundException("activity class \"" + activity + "\" not found");
			Field field = c.getField(key);
			if (!canFieldBeSaved(field))
			    throw new IllegalArgumentException("\"" + value.getClass().toString() + "\" cannot be saved for field \"" + key + "\" in activity \"" + activity + "\"");
			instance().activityStates.get(activity).put(key, value);
		} catch(Exception e)
		{
			StringBuilder sb = new StringBuilder();
			sb.append("setting ");
			sb.append(activity);
			sb.append(".");
			sb.append(key);
			sb.append("=");
		    sb.append(null == value ? "null" : value.toString());
		    sb.append(" error.");
			Log.e("Storm8", sb.toString(), e);
		}
	}
	
	/**
	 * Returns the stored value, or null when the activity is unregistered or the key was never
	 * set. The key is not checked against the class's fields here.
	 */
	public static Object get (String activity, String key)
	{
		Object value = null;
		try
		{
			Class<?> c = instance().activityClasses.get(activity);
			if (null == c)
			    throw new ClassNotFoundException("activity class \"" + activity + "\" not found");
			value = instance().activityStates.get(activity).get(key);	
		} catch(Exception e)		
		{
			Log.e("Storm8", "getting " + activity + "." + key + " error.");
			value = null;
		}
		return value;
	}
}
