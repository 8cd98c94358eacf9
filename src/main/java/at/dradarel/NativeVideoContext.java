/*
 * Extension context that registers the three AIR-callable functions by name and exposes itself
 * through a static field. VideoActivity uses that field to resolve drawables and to dispatch
 * playback events.
 */
package at.dradarel;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class NativeVideoContext extends FREContext
{
	public static final String LOG_TAG = "NativeVideoExtension";

	public static final String EVENT_PLAYBACK_DID_FINISH = "PLAYBACK_DID_FINISH";
	
	/**
	 * Every constructor call overwrites this field, so it points at the newest context and stays
	 * null until one exists.
	 */
	public static NativeVideoContext instance = null;
	
	public NativeVideoContext()
	{
		instance = this;
	}
	
	@Override
	public void dispose()
	{
		Log.d(LOG_TAG, "NativeVideoContext::dispose");
	}

	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Log.d(LOG_TAG, "NativeVideoContext::getFunctions");

		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put("isSupported", new IsSupportedFunction());
		functions.put("getAndroidAPILevel", new GetAndroidAPILevelFunction());
		functions.put("playVideo", new PlayVideoFunction());
		
		return functions;
	}
}
