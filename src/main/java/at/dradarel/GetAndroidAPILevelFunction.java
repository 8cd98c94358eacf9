/*
 * Returns the device's Android SDK level (Build.VERSION.SDK_INT) to the AIR caller as an integer
 * object. If creating that object throws, the error is logged and null is returned.
 */
package at.dradarel;

import android.os.Build;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetAndroidAPILevelFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext pContext, FREObject[] pArgs)
	{
		try
		{
			Log.d(NativeVideoContext.LOG_TAG, "GetAndroidAPILevelFunction::call");

			return FREObject.newObject(Build.VERSION.SDK_INT);
		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
		}

		return null;
	}
}
