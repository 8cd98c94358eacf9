/*
 * Takes up to four positional arguments (URL, controller flag, close-button flag and tablet flag)
 * and starts VideoActivity with them as intent extras. It returns true once the activity is
 * started, and false when no URL arrives or launching throws.
 */
package at.dradarel;

import android.content.Intent;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class PlayVideoFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext pContext, FREObject[] pArgs)
	{
		try
		{
			Log.d(NativeVideoContext.LOG_TAG, "PlayVideoFunction::call");
			
			Boolean showController = true;
			Boolean showCloseButton = true;
			Boolean isTablet = false;
			String url = null;

			// A failed conversion is logged and stops the reading, but values already read are
			// kept. For example, a bad second argument leaves the URL set and the three flags at
			// their defaults, so playback still starts.
			try
			{
				if (pArgs.length >= 1)
					url = pArgs[0].getAsString();
				if (pArgs.length >= 2)
					showController = pArgs[1].getAsBool();
				if (pArgs.length >= 3)
					showCloseButton = pArgs[2].getAsBool();
				if (pArgs.length >= 4)
					isTablet = pArgs[3].getAsBool();
			}
			catch (Exception e)
			{
				Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
			}

			if (url == null)
			{
				Log.e(NativeVideoContext.LOG_TAG, "PlayVideoFunction::call - No url in pArgs!");
				return FREObject.newObject(false);
			}
			
			Log.d(NativeVideoContext.LOG_TAG, String.format("PlayVideoFunction::call - Start video activity with url: %s", url));
			
			// These extra keys must match the ones VideoActivity reads in onCreate and onKeyDown.
			Intent i = new Intent(pContext.getActivity(), VideoActivity.class);
			i.putExtra("URL", url);
			i.putExtra("SHOW_CONTROLLER", showController);
			i.putExtra("SHOW_CLOSE_BUTTON", showCloseButton);
			i.putExtra("IS_TABLET", isTablet);
			pContext.getActivity().startActivity(i);

			return FREObject.newObject(true);
		}
		catch (Exception e)
		{
			// Creating the false result may itself throw, and then null is returned.
			try
			{
				Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
				return FREObject.newObject(false);
			}
			catch (Exception e2)
			{
				Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e2);
			}
		}

		return null;
	}
}
