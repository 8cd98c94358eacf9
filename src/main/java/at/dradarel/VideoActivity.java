/*
 * Builds a black full-screen layout holding the video view, a centred spinner and an optional
 * close button, then plays the URL from the intent. It also arms a watchdog that runs every 500 ms
 * on a Handler and counts ticks without progress. Player errors and completion, the close button,
 * the watchdog and onRestart all go through closeActivity. closeActivity records the first status
 * in _Status, sends it through the static NativeVideoContext.instance and finishes. onStop reports
 * any exit that bypassed closeActivity, and onDestroy stops playback and the watchdog and then
 * clears every field.
 */
package at.dradarel;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Full-screen landscape player started by PlayVideoFunction. It ends by reporting one
 * PLAYBACK_DID_FINISH status of OK, ERROR or CANCELED.
 */
public class VideoActivity extends Activity implements OnErrorListener, OnPreparedListener, OnCompletionListener, OnInfoListener, OnClickListener
{

	/**
	 * Ticks of ERROR_HANDLER_DELAY ms allowed without progress before the watchdog closes with
	 * ERROR. At 500 ms a tick, the limit of 6 is 3 seconds in general states and 40 is 20 seconds
	 * while buffering or stalled.
	 */
	private static final int MAX_ERROR_COUNT = 6;
	private static final int MAX_BUFFERING_ERROR_COUNT = 40;
	private static final int ERROR_HANDLER_DELAY = 500;

	private CustomVideoView _VideoView;
	private ViewGroup _VideoContainer;
	private ProgressBar _Loading;
	private ImageButton _CloseButton;

	/**
	 * Null until a status has been sent; every path that sends the event checks it, so only one
	 * event goes out.
	 */
	private String _Status;

	/**
	 * Consecutive watchdog ticks without progress. It is reset when the playhead moves, the buffer
	 * grows or the view reports state 4.
	 */
	private int _ErrorCount;
	/**
	 * Playhead position at the last tick that showed movement; state 3 compares against it to
	 * detect a stall, starting from the default 0.
	 */
	private int _LastPosition;
	/**
	 * Highest buffer percentage seen so far; any rise counts as progress.
	 */
	private int _LastBufferPercentage;
	private Runnable _ErrorRunnable;
	private Handler _ErrorHandler;

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);

		try
		{
			// Window features must be requested before setContentView, which is called further
			// down.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Sensor landscape, which follows rotation between both landscape sides, exists only
			// from API 9 (GINGERBREAD); older devices get fixed landscape.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			_VideoContainer = new RelativeLayout(this);
			_VideoContainer.setBackgroundColor(Color.BLACK);

			_VideoView = new CustomVideoView(this);
			_VideoView.setOnErrorListener(this);
			_VideoView.setOnPreparedListener(this);
			_VideoView.setOnCompletionListener(this);
			_VideoView.setOnInfoListener(this);

			// An intent without extras makes getExtras() null, and the resulting exception lands
			// in the catch below, which reports ERROR.
			if (getIntent().getExtras().getBoolean("SHOW_CONTROLLER"))
				_VideoView.setMediaController(new MediaController(this));

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			// The video view is added first, so the spinner and close button added after it are
			// drawn on top.
			_VideoContainer.addView(_VideoView, lp);

			_Loading = new ProgressBar(this);
			_Loading.setIndeterminate(true);

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			_VideoContainer.addView(_Loading, lp);

			if (getIntent().getExtras().getBoolean("SHOW_CLOSE_BUTTON"))
			{
				Boolean isTablet = getIntent().getExtras().getBoolean("IS_TABLET");
				
				_CloseButton = new ImageButton(this);
				_CloseButton.setAdjustViewBounds(true);
				_CloseButton.setScaleType(ImageView.ScaleType.CENTER);

				//Set View / Button drawable, regarding the target device
				if(isTablet){
					// Drawable ids are resolved through the extension context. Tablets get the
					// close image aligned right, phones the back image at the default top-left
					// position.
					_CloseButton.setBackground(getResources().getDrawable(NativeVideoContext.instance.getResourceId("drawable.close_button")));
				}
				else
				{
					_CloseButton.setBackground(getResources().getDrawable(NativeVideoContext.instance.getResourceId("drawable.back_button")));
				}

				_CloseButton.setOnClickListener(this);

				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

				if(isTablet){
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				_VideoContainer.addView(_CloseButton, lp);
			}

			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			setContentView(_VideoContainer, lp);
	
			String url = getIntent().getExtras().getString("URL");

			// With no URL nothing plays and no watchdog is armed, so the screen stays until it is
			// closed or left.
			if (url == null)
				return;

			// The prefix check is case-sensitive, and any other string, https included, is passed
			// to setVideoPath.
			if (url.startsWith("http://"))
				_VideoView.setVideoURI(Uri.parse(url));
			else
				_VideoView.setVideoPath(url);
			
			_VideoView.start();
			Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onCreate - video started");
	
			// The counters are set only on this path, just before the watchdog is armed.
			_ErrorCount = 0;
			_LastBufferPercentage = 0;
			_ErrorRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					// The limit is chosen anew each tick, so a count built up under the long limit
					// can trip at once. For example, 10 stalled ticks followed by one tick in a
					// short-limit state give 11, which is at least 6, and close with ERROR.
					int maxErrorCount = MAX_ERROR_COUNT;

					// With no view to inspect, every tick counts as a failure against the short
					// limit.
					if (_VideoView == null)
					{
						_ErrorCount++;
					}
					else
					{
						// States 1 and 5 get the longer buffering limit, 4 resets the counter
						switch (_VideoView.getCurrentState())
						{
							case 1:
							case 5:
								_ErrorCount++;
								maxErrorCount = MAX_BUFFERING_ERROR_COUNT;
								break;
	
							case 4:
								_ErrorCount = 0;
								break;
	
							// State 3 measures progress directly. An unchanged playhead counts a
							// stalled tick and shows the spinner; a moved one clears the count,
							// stores the new position and hides the spinner.
							case 3:
								if (_LastPosition == _VideoView.getCurrentPosition())
								{
									_ErrorCount++;
									_Loading.setVisibility(View.VISIBLE);
									maxErrorCount = MAX_BUFFERING_ERROR_COUNT;
								}
								else
								{
									_ErrorCount = 0;
									_LastPosition = _VideoView.getCurrentPosition();
									_Loading.setVisibility(View.GONE);
								}
								break;
	
							// Every other state counts against the short limit of 6.
							default:
								_ErrorCount++;
								break;
						}
	
						// A growing buffer counts as progress in every state and overrides any
						// increment made above in the same tick. For example, a stalled playhead
						// while the buffer rises from 30 to 35 percent leaves _ErrorCount at 0.
						int bufferPercentage = _VideoView.getBufferPercentage();
						if (bufferPercentage > _LastBufferPercentage)
						{
							_LastBufferPercentage = bufferPercentage;
							_ErrorCount = 0;
						}
					}

					if (_ErrorCount > 0)
						Log.d(NativeVideoContext.LOG_TAG, String.format("VideoActivity::Timer - error counted: %d/%d", _ErrorCount, maxErrorCount));
					
					// Reaching the limit closes with ERROR, and closeActivity then removes pending
					// posts. Otherwise the tick posts itself again, so only one tick is pending at
					// a time.
					if (_ErrorCount >= maxErrorCount)
						closeActivity("ERROR");
					else
						_ErrorHandler.postDelayed(this, ERROR_HANDLER_DELAY);
				}
			};
			// Created during onCreate, this Handler binds to the UI thread's looper, so the ticks
			// run there and can touch the views directly.
			_ErrorHandler = new Handler();
			_ErrorHandler.postDelayed(_ErrorRunnable, ERROR_HANDLER_DELAY);
		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);

			// A failure while building the screen or starting playback reports ERROR and finishes.
			closeActivity("ERROR");
		}
	}
	
	/**
	 * Returning to a stopped player ends it instead of resuming. onStop has already reported
	 * CANCELED, so closeActivity sends no second RESTART.
	 */
	@Override
	protected void onRestart()
	{
		Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onRestart");
		closeActivity("RESTART");
		super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
		Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onStop");		
		// _Status is null only if closeActivity never ran. Leaving any other way therefore reports
		// CANCELED here, and records it so that a later RESTART or watchdog ERROR is not sent too.
		if (_Status == null)
		{
			try
			{
				_Status = "CANCELED";
				NativeVideoContext.instance.dispatchStatusEventAsync(NativeVideoContext.EVENT_PLAYBACK_DID_FINISH, "CANCELED");
			}
			catch (Exception e)
			{
				Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
			}
		}
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is swallowed when no close button is shown, so playback cannot be left that way.
		// With the button shown, back falls through to the default handling, which finishes the
		// activity, and onStop then reports CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getIntent().getExtras().getBoolean("SHOW_CLOSE_BUTTON"))
		{
			Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onKeyDown - KEYCODE_BACK captured");
			return true;
		}
		else
			return super.onKeyDown(keyCode, event);
	}	

	@Override
	public boolean onError(MediaPlayer player, int what, int extra)
	{
		Log.d(NativeVideoContext.LOG_TAG, String.format("VideoActivity::onError - %d, %d", what, extra));

		closeActivity("ERROR");
		
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer player)
	{
		Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onPrepared");
		// Hides the spinner once the source is ready; later stalls can show it again through
		// onInfo or the watchdog.
		_Loading.setVisibility(View.GONE);
	}

	@Override
	public void onCompletion(MediaPlayer player)
	{
		Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onCompletion");
		closeActivity("OK");
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra)
	{
		Log.d(NativeVideoContext.LOG_TAG, String.format("VideoActivity::onInfo - %d, %d", what, extra));

		// _Loading is null after onDestroy, so late info events change nothing.
		if (_Loading != null)
		{
			switch (what)
			{
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					_Loading.setVisibility(View.VISIBLE);
					break;
	
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					_Loading.setVisibility(View.GONE);
					break;
			}
		}
		// Returning false reports the info as not handled here.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onClick");

		// The close button is the only view given this listener, so a click means the user
		// cancelled.
		closeActivity("CANCELED");
	}
	
	/**
	 * _Status is set before dispatching, so the onStop that follows finish() does not send a
	 * second CANCELED. Only the first status is sent: once one is set, this only closes.
	 */
	private void closeActivity(String pStatus)
	{		
		Log.d(NativeVideoContext.LOG_TAG, String.format("VideoActivity::closeActivity - %s", pStatus));

		try
		{
			if (_Status == null)
			{
				_Status = pStatus;
				NativeVideoContext.instance.dispatchStatusEventAsync(NativeVideoContext.EVENT_PLAYBACK_DID_FINISH, pStatus);
			}
			stopPlayback();
			stopErrorHandler();

		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
		}

		finish();
	}

	@Override
	protected void onDestroy()
	{
		Log.d(NativeVideoContext.LOG_TAG, "VideoActivity::onDestroy");

		// The stop calls are repeated here because the activity can be destroyed without
		// closeActivity having run.
		stopPlayback();
		stopErrorHandler();

		_CloseButton = null;
		_Loading = null;
		_VideoView = null;
		_VideoContainer = null;
		// Clearing _Status resets the one-event guard on this instance.
		_Status = null;
		_ErrorRunnable = null;
		_ErrorHandler = null;

		super.onDestroy();
	}
	
	/**
	 * Both helpers skip null fields and log any exception, so closeActivity and onDestroy can each
	 * call them in turn.
	 */
	private void stopPlayback()
	{
		try
		{
			if (_VideoView != null)
				_VideoView.stopPlayback();
		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
		}
	}

	private void stopErrorHandler()
	{
		try
		{
			// Removes only pending watchdog posts; a tick already running finishes normally.
			if (_ErrorHandler != null && _ErrorRunnable != null)
				_ErrorHandler.removeCallbacks(_ErrorRunnable);
		}
		catch (Exception e)
		{
			Log.e(NativeVideoContext.LOG_TAG, "Unhandled Exception!", e);
		}
	}
}
