// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project calls.
package com.adobe.fre;

/**
 * An ActionScript value. Reading it as another type than it holds throws.
 */
public class FREObject
{
	private final Object _Value;

	private FREObject(Object pValue)
	{
		_Value = pValue;
	}

	public static FREObject newObject(int pValue)
	{
		return new FREObject(pValue);
	}

	public static FREObject newObject(boolean pValue)
	{
		return new FREObject(pValue);
	}

	public static FREObject newObject(String pValue)
	{
		return new FREObject(pValue);
	}

	public String getAsString()
	{
		return as(String.class);
	}

	public boolean getAsBool()
	{
		return as(Boolean.class);
	}

	public int getAsInt()
	{
		return as(Integer.class);
	}

	private <T> T as(Class<T> pType)
	{
		// A mismatch throws IllegalStateException here, while AIR's FREObject throws its checked
		// FRETypeMismatchException.
		if (!pType.isInstance(_Value))
			throw new IllegalStateException("Type mismatch: " + _Value + " is no " + pType.getSimpleName());
		return pType.cast(_Value);
	}
}
