/*
 * HashMap from strings to objects with typed getters that convert leniently and fall back to a
 * default instead of throwing. Number getters accept boxed numbers or parsable strings and return
 * zero otherwise; getString returns an empty string for a missing key, and the collection getters
 * return null when the value has another type.
 */
package com.belratix.base;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class StormHashMap extends HashMap<String, Object>
{
    private static final long serialVersionUID = -6716264854954954958L;

    /**
     * "42" and 42 both give 42; a missing key, "3.5" or "abc" gives 0.
     */
    public int getInt(String key)
    {
        Object object = get(key);
        if (object != null)
        {
            if (object instanceof Integer)
                return ((Integer) object).intValue();
            else
            {
                try
                {
                    return Integer.parseInt(object.toString());
                }
                catch (NumberFormatException e1)
                {
                }
            }
        }    
        return 0;
    }
    
    public long getLong(String key)
    {
        Object object = get(key);
        if (object != null)
        {
            // An Integer is widened to long, so 7 gives 7L.
            if (object instanceof Integer)
            {
            	Integer integer = ((Integer) object).intValue();
            	return integer;
            }
            else if (object instanceof Long)
                return (Long) object;
            else
            {
                try
                {
                    return Long.parseLong(object.toString());
                }
                catch (NumberFormatException e1)
                {
                }
            }
        }    
        return 0;
    }
    public float getFloat(String key)
    {
        Object object = get(key);
        if (object != null)
        {
			// A Double is not matched above and goes through parseFloat on its text, so 2.5 gives
			// 2.5f.
			if (object instanceof Integer) 
				return ((Integer) object).intValue();
			else if (object instanceof Long) 
				return ((Long) object).longValue();
			else if (object instanceof Float) 
				return ((Float) object).floatValue();
			else 
			{
                try
                {
                    return Float.parseFloat(object.toString());
                }
                catch (NumberFormatException e1)
                {
                }
            }
        }    
        return 0.0f;
    }
    
    public boolean getBoolean(String key)
    {
        Object object = get(key);
        if (object != null)
		{
			// 1 or "1" gives true, 0 or "0" gives false, "TRUE" gives true and "yes" gives false.
			if (object instanceof Boolean) 
				return ((Boolean) object).booleanValue();
			else if (object instanceof Integer) 
				return (((Integer) object).intValue() != 0);
			else if ("true".equalsIgnoreCase((object.toString())))
				return true;
			try 
			{
				int result = Integer.parseInt(object.toString());
				return (result != 0);
			} 
			catch (NumberFormatException e) 
			{
				return Boolean.parseBoolean(object.toString());
			}
		}
        return false;
    }
    
    /**
     * A missing key gives "" rather than null.
     */
    public String getString(String key)
    {
        Object object = get(key);
        if (object != null)
        {
            return object.toString();
        }
        return "";
    }
    
    // Return a missing name value if there is no name.  This is just because it helps to
    // catch these kinds of errors in the ui.
    public String getName(String key)
    {
        String string = getString(key);
        if (string.length() == 0)
            string = "No Name";
        return string;
    }
    
    /**
     * A value that is not a List gives null, the same as a missing key.
     */
    public List <?> getArray(String key)
    {
        // return null if wrong type in map
        Object object = get(key);
        if (object == null)
            return null;
        return (List <?>) ((object instanceof List <?>) ? object : null);
    }
    
    /**
     * Only a StormHashMap counts as a dictionary; a plain HashMap under the key gives null.
     */
    public StormHashMap getDictionary(String key)
    {
        // return null if wrong type in map
        Object object = get(key);
        if (object == null)
            return null;
        return (StormHashMap) ((object instanceof StormHashMap) ? object : null);
    }

    /**
     * Overloads rather than overrides equals(Object), so it is picked only when the argument's
     * static type is StormHashMap.
     */
    public boolean equals(StormHashMap other)
    {
    	if (size() == other.size())
    	{
    		Set<String> keys = this.keySet();
    		for (String key : keys)
    		{
    			Object thisValue = get(key);
    			// A key mapped to null matches only when the other map also gives null for that
    			// key.
    			if (thisValue == null && other.get(key) != null)
				{
    				return false;
				}
    			if (thisValue != null && !thisValue.equals(other.get(key)))
				{
    				return false;
				}
    		}
    		return true;
    	}
    	return false;
    }
}
