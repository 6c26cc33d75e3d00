/*
 * Base for reflective JSON parsing. Subclasses override parseProtocol and encodeProtocol. The
 * LocalData variants, which by default just delegate to those two, give a hook for extra local
 * fields.
 */
package com.velvivex.itofoo.eventparse;

import com.velvivex.itofoolibrary.network.Network;

import org.json.JSONObject;

public class BaseParse
{
	public void parseProtocol(JSONObject obj) {}
	/**
	 * Only direct subclasses are accepted, because the superclass must be exactly BaseParse. A
	 * public no-argument constructor is required, and a failed instantiation prints a trace and
	 * returns null.
	 */
	protected static BaseParse parse(Class<?> clazz, JSONObject obj)
	{
		// 若需要不能new的狀況就要來改這個
		if(clazz.getSuperclass() != BaseParse.class) return null;

		BaseParse baseParse = null;
		try
		{
			baseParse = (BaseParse) clazz.newInstance();
			baseParse.parseProtocolAndLocalData(obj);
		} catch(InstantiationException e)
		{
			e.printStackTrace();
		} catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return baseParse;
	}

	public JSONObject encodeProtocol()
	{
		return new JSONObject();
	}

	public JSONObject encodeProtocolAndLocalData()
	{
		return encodeProtocol();
	}

	public void parseProtocolAndLocalData(JSONObject obj)
	{
		parseProtocol(obj);
	}

	public String encodeToString()
	{
		return Network.encodeJSONObject(encodeProtocolAndLocalData());
	}

	/**
	 * Works like parse, but first turns the string into a JSONObject through Network.
	 */
	protected static BaseParse decodeByString(Class<?> clazz, String str)
	{
		// 若需要不能new的狀況就要來改這個
		if(clazz.getSuperclass() != BaseParse.class) return null;

		BaseParse baseParse = null;
		try
		{
			baseParse = (BaseParse) clazz.newInstance();
			baseParse.parseProtocolAndLocalData(Network.parseJSONObject(str));
		} catch(InstantiationException e)
		{
			e.printStackTrace();
		} catch(IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return baseParse;
	}
}
