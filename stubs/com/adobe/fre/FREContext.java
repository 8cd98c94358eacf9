// Stand-in for the Adobe AIR runtime's Java API, which no registry serves: only what this project calls.
package com.adobe.fre;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host side hands the context its activity with setActivity and reads the dispatched status
 * events, as "code level", with getStatusEvents.
 */
public abstract class FREContext
{
	private Activity _Activity;
	private final List<String> _StatusEvents = new ArrayList<String>();

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity()
	{
		return _Activity;
	}

	public void setActivity(Activity pActivity)
	{
		_Activity = pActivity;
	}

	/**
	 * Resolves "type.name", e.g. "drawable.close_button", in the activity's package; 0 if none.
	 */
	public int getResourceId(String pName)
	{
		String[] parts = pName.split("\\.", 2);
		return _Activity.getResources().getIdentifier(parts[1], parts[0], _Activity.getPackageName());
	}

	public void dispatchStatusEventAsync(String pCode, String pLevel)
	{
		Log.i("FREContext", "dispatchStatusEventAsync: " + pCode + " " + pLevel);
		// Records the event synchronously in a list, whereas the AIR runtime delivers it to
		// ActionScript later.
		_StatusEvents.add(pCode + " " + pLevel);
	}

	public List<String> getStatusEvents()
	{
		return _StatusEvents;
	}
}
