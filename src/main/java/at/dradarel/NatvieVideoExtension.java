/*
 * Extension entry point whose createContext builds a new NativeVideoContext on each call and
 * ignores the extension id; initialize and dispose only log.
 */
package at.dradarel;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NatvieVideoExtension implements FREExtension
{
	@Override
	public FREContext createContext(String pExtensionId)
	{
		Log.d(NativeVideoContext.LOG_TAG, "NativeVideoExtension::createContext");
		
		return new NativeVideoContext();
	}

	@Override
	public void dispose()
	{
		Log.d(NativeVideoContext.LOG_TAG, "NativeVideoExtension::dispose");
	}

	@Override
	public void initialize()
	{
		Log.d(NativeVideoContext.LOG_TAG, "NativeVideoExtension::initialize");
	}
}
