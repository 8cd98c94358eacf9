/*
 * Lets the player's watchdog read the video view's internal playback state, which VideoView keeps
 * in a private field, by reading that field through reflection. The tests write the same field to
 * fake each state.
 */
package at.dradarel;

import android.content.Context;
import android.util.Log;
import android.widget.VideoView;

import java.lang.reflect.Field;

/**
 * VideoView that tells its current playback state to VideoActivity's watchdog, in VideoView's own
 * numbering: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed.
 */
public class CustomVideoView extends VideoView
{
	public CustomVideoView(Context pContext)
	{
		super(pContext);
	}

	/**
	 * Reads VideoView's private mCurrentState. If it can't be read, -1 (error) is returned.
	 */
	public int getCurrentState()
	{
		try
		{
			Field field = VideoView.class.getDeclaredField("mCurrentState");
			// The field is private, so access has to be granted first. Any reflection failure
			// lands in the catch and is reported as -1.
			field.setAccessible(true);
			return field.getInt(this);
		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
		}

		return -1;
	}
}
