/*
 * Answers the isSupported call with true whatever the arguments. It returns null only when
 * creating the Boolean result throws, after logging the exception.
 */
package at.dradarel;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class IsSupportedFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext pContext, FREObject[] pArgs)
	{
		try
		{
			Log.d(NativeVideoContext.LOG_TAG, "IsSupportedFunction::call");

			return FREObject.newObject(true);

		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
		}

		return null;
	}
}
