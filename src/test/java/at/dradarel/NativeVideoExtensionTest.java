/*
 * Tests the extension through the stub runtime: setUp creates the extension, the context and a
 * host activity, then each test calls functions by name, and play opens VideoActivity from the
 * intent that playVideo started. The helpers read the player's views by child index, fake
 * VideoView states through reflection, and advance the main looper in 500 ms ticks so the watchdog
 * runs. Results are judged by the status events the stub context records and by whether the
 * activity is finishing.
 */
package at.dradarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.adobe.fre.FREObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Drives the extension as the AIR runtime does: extension, context, then functions by name.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoExtensionTest
{
	/**
	 * All three are rebuilt before every test. The context keeps its recorded events for the whole
	 * test, so a test that plays twice must clear them in between.
	 */
	private NatvieVideoExtension _Extension;
	private NativeVideoContext _Context;
	private Activity _Host;

	@Before
	public void setUp()
	{
		_Extension = new NatvieVideoExtension();
		_Extension.initialize();
		_Context = (NativeVideoContext) _Extension.createContext("at.dradarel.NativeVideoExtension");
		_Host = Robolectric.buildActivity(Activity.class).setup().get();
		// The host must be set before any call, because playVideo starts the player through it,
		// and the tests read the started intent from this activity's shadow.
		_Context.setActivity(_Host);
	}

	/**
	 * Passes the arguments on as the varargs array, so call("playVideo") hands the function an
	 * empty array.
	 */
	private FREObject call(String pName, FREObject... pArgs)
	{
		return _Context.getFunctions().get(pName).call(_Context, pArgs);
	}

	/** Calls playVideo and opens the player from the intent it started. */
	private ActivityController<VideoActivity> play(String pUrl, boolean pController, boolean pCloseButton, boolean pTablet)
	{
		// Fails at once unless playVideo answered true. setup() then runs create, start and
		// resume, so the player and its watchdog are live when this returns.
		assertTrue(call("playVideo", FREObject.newObject(pUrl), FREObject.newObject(pController), FREObject.newObject(pCloseButton), FREObject.newObject(pTablet)).getAsBool());
		return Robolectric.buildActivity(VideoActivity.class, shadowOf(_Host).getNextStartedActivity()).setup();
	}

	private static ViewGroup container(Activity pActivity)
	{
		// The player's root layout is taken as the first child of the content frame, with the
		// video at index 0, the spinner at 1 and any button at 2. Reordering those views breaks
		// these helpers.
		return (ViewGroup) ((ViewGroup) pActivity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static CustomVideoView video(Activity pActivity)
	{
		return (CustomVideoView) container(pActivity).getChildAt(0);
	}

	private static View spinner(Activity pActivity)
	{
		return container(pActivity).getChildAt(1);
	}

	private static void setState(Activity pActivity, int pState)
	{
		// Writes the private field that CustomVideoView.getCurrentState reads back, so a test can
		// put the watchdog in any state, such as 1 for preparing or 4 for paused.
		ReflectionHelpers.setField(android.widget.VideoView.class, video(pActivity), "mCurrentState", pState);
	}

	private static void tick(int pTicks)
	{
		// One tick is 500 ms of main-looper time, so tick(6) runs 3000 ms of posted work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L * pTicks));
	}

	private void assertEnded(Activity pActivity, String... pLevels)
	{
		String[] events = new String[pLevels.length];
		for (int i = 0; i < pLevels.length; i++)
			events[i] = NativeVideoContext.EVENT_PLAYBACK_DID_FINISH + " " + pLevels[i];
		// The whole list must match, so an extra or duplicated event fails the test, as does an
		// activity that is not finishing.
		assertEquals(Arrays.asList(events), _Context.getStatusEvents());
		assertTrue(pActivity.isFinishing());
	}

	private static boolean pressBack(Activity pActivity)
	{
		pActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Sends both halves of the key press. A false result means back was swallowed and the
		// activity stayed.
		return pActivity.isFinishing();
	}

	// Job 1
	@Test
	public void loadMapsTheThreeFunctionsAndTheNewestContextIsTheInstance()
	{
		assertSame(_Context, NativeVideoContext.instance);
		NativeVideoContext newest = (NativeVideoContext) _Extension.createContext("");
		// A second createContext replaces the first context in the static instance.
		assertSame(newest, NativeVideoContext.instance);
		// These are exactly the names exposed, so any new function must also be added here.
		assertEquals(new HashSet<String>(Arrays.asList("isSupported", "getAndroidAPILevel", "playVideo")), _Context.getFunctions().keySet());
		newest.dispose();
		_Extension.dispose();
	}

	// Job 2
	@Test
	public void isSupportedAnswersTrue()
	{
		assertTrue(call("isSupported").getAsBool());
	}

	// Job 3
	@Test
	public void getAndroidAPILevelAnswersTheDevicesLevel()
	{
		// The expected 35 depends on the SDK level Robolectric runs the test at.
		assertEquals(35, call("getAndroidAPILevel").getAsInt());
	}

	// Job 4
	@Test
	public void playVideoStartsThePlayerWithItsExtras()
	{
		assertTrue(call("playVideo", FREObject.newObject("clip.mp4"), FREObject.newObject(false), FREObject.newObject(false), FREObject.newObject(true)).getAsBool());
		Intent intent = shadowOf(_Host).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("clip.mp4", intent.getStringExtra("URL"));
		// Each extra is read with the opposite default, so every check proves the extra was really
		// set rather than defaulted.
		assertFalse(intent.getBooleanExtra("SHOW_CONTROLLER", true));
		assertFalse(intent.getBooleanExtra("SHOW_CLOSE_BUTTON", true));
		assertTrue(intent.getBooleanExtra("IS_TABLET", false));
	}

	@Test
	public void playVideoWithoutAStringUrlAnswersFalseAndStartsNothing()
	{
		assertFalse(call("playVideo").getAsBool());
		// Both a missing URL and a number as URL answer false, and the next line shows that
		// neither started an activity.
		assertFalse(call("playVideo", FREObject.newObject(7)).getAsBool());
		assertNull(shadowOf(_Host).getNextStartedActivity());
	}

	@Test
	public void playVideoKeepsTheDefaultsAfterAnArgumentThatIsNoBoolean()
	{
		// The string "yes" ends the reading of flags. The false before it is kept, but
		// showCloseButton keeps its default true, and isTablet keeps its default false even though
		// true follows.
		assertTrue(call("playVideo", FREObject.newObject("clip.mp4"), FREObject.newObject(false), FREObject.newObject("yes"), FREObject.newObject(true)).getAsBool());
		Intent intent = shadowOf(_Host).getNextStartedActivity();
		assertFalse(intent.getBooleanExtra("SHOW_CONTROLLER", true));
		assertTrue(intent.getBooleanExtra("SHOW_CLOSE_BUTTON", false));
		assertFalse(intent.getBooleanExtra("IS_TABLET", true));
	}

	// Job 5
	@Test
	public void playerShowsAnHttpUrlFullScreenWithTheController()
	{
		VideoActivity activity = play("http://localhost/clip.mp4", true, false, false).get();
		assertEquals(Color.BLACK, ((ColorDrawable) container(activity).getBackground()).getColor());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// There are only the video and the spinner, because no button was asked for.
		assertEquals(2, container(activity).getChildCount());
		assertEquals(View.VISIBLE, spinner(activity).getVisibility());
		assertNotNull(ReflectionHelpers.getField(video(activity), "mMediaController"));
		// An http URL reaches the view as a URI, and the path field stays null. The next test
		// shows that a plain path goes the other way.
		assertEquals("http://localhost/clip.mp4", shadowOf(video(activity)).getVideoURIString());
		assertNull(shadowOf(video(activity)).getVideoPath());
		assertTrue(video(activity).isPlaying());
	}

	@Test
	public void playerSendsAFilePathToTheViewWithoutController()
	{
		VideoActivity activity = play("/sdcard/clip.mp4", false, false, false).get();
		assertNull(ReflectionHelpers.getField(video(activity), "mMediaController"));
		assertEquals("/sdcard/clip.mp4", shadowOf(video(activity)).getVideoPath());
		assertNull(shadowOf(video(activity)).getVideoURIString());
	}

	@Test
	public void tabletButtonIsTheCloseButtonAtTheRightAndCancels()
	{
		VideoActivity activity = play("clip.mp4", true, true, true).get();
		ImageButton button = (ImageButton) container(activity).getChildAt(2);
		// In tablet mode the button uses the close_button drawable and is aligned to the parent's
		// right edge. Clicking it must end the player with CANCELED.
		assertEquals(air.de.wendel.fahrapp.R.drawable.close_button, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertTrue(button.performClick());
		assertEnded(activity, "CANCELED");
	}

	@Test
	public void phoneButtonIsTheBackButtonAtTheLeftAndBackLeaves()
	{
		VideoActivity activity = play("clip.mp4", true, true, false).get();
		ImageButton button = (ImageButton) container(activity).getChildAt(2);
		assertEquals(air.de.wendel.fahrapp.R.drawable.back_button, shadowOf(button.getBackground()).getCreatedFromResId());
		// A 0 in the rules array means right alignment is unset, so the phone button sits at the
		// default left.
		assertEquals(0, ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT]);
		assertTrue(pressBack(activity));
	}

	// Job 6
	@Test
	public void completionEndsWithOkAndAPlayerErrorWithError()
	{
		VideoActivity activity = play("clip.mp4", true, false, false).get();
		// The listeners are called with a null player, so any handler that used its MediaPlayer
		// argument would fail here.
		shadowOf(video(activity)).getOnCompletionListener().onCompletion(null);
		assertEnded(activity, "OK");

		// Clears the first run's OK, so the second assertEnded sees only ERROR.
		_Context.getStatusEvents().clear();
		activity = play("clip.mp4", true, false, false).get();
		// The error listener must return true, marking the error as handled.
		assertTrue(shadowOf(video(activity)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		assertEnded(activity, "ERROR");
	}

	@Test
	public void leavingCancelsOnceThenComingBackOrTheWatchdogOnlyCloses()
	{
		ActivityController<VideoActivity> controller = play("clip.mp4", true, false, false);
		controller.pause().stop();
		// Leaving the player (pause, then stop) sends CANCELED right away. Coming back or the
		// watchdog then only finishes the activity, so no second event may follow.
		assertEquals(Arrays.asList("PLAYBACK_DID_FINISH CANCELED"), _Context.getStatusEvents());
		controller.restart();
		assertEnded(controller.get(), "CANCELED");

		_Context.getStatusEvents().clear();
		controller = play("clip.mp4", true, false, false);
		controller.pause().stop();
		tick(6);
		assertEnded(controller.get(), "CANCELED");
	}

	@Test
	public void aFailureWhileSettingUpEndsWithError()
	{
		// An intent without a URL extra makes setup fail, and that must end with ERROR.
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, new Intent(_Host, VideoActivity.class)).setup().get();
		assertEnded(activity, "ERROR");
	}

	// Job 7
	@Test
	public void watchdogEndsAnIdlePlayerAfterSixTicks()
	{
		VideoActivity activity = play("clip.mp4", true, false, false).get();
		// In idle state 0, five ticks are not enough and the sixth ends the player.
		tick(5);
		assertFalse(activity.isFinishing());
		tick(1);
		assertEnded(activity, "ERROR");
	}

	@Test
	public void watchdogWaitsFortyTicksWhilePreparingOrFrozenAndAMovingPositionResets()
	{
		VideoActivity activity = play("clip.mp4", true, false, false).get();
		// Preparing survives 39 ticks. Playing with the position moved to 1000 ms resets the count
		// and hides the spinner, then 39 frozen ticks show it again, and the 40th ends with ERROR.
		setState(activity, 1);
		tick(39);
		setState(activity, 3);
		video(activity).seekTo(1000);
		tick(1);
		assertEquals(View.GONE, spinner(activity).getVisibility());
		tick(39);
		assertEquals(View.VISIBLE, spinner(activity).getVisibility());
		assertFalse(activity.isFinishing());
		tick(1);
		assertEnded(activity, "ERROR");
	}

	@Test
	public void watchdogNeverEndsWhilePausedAndBufferGrowthResets()
	{
		VideoActivity activity = play("clip.mp4", true, false, false).get();
		setState(activity, 4);
		// Paused (4) never ends the player, not even after 60 ticks.
		tick(60);
		assertFalse(activity.isFinishing());

		setState(activity, 0);
		tick(5);
		// VideoView reports its buffer percentage only while mMediaPlayer is non-null, so a bare
		// MediaPlayer is planted before the percentage is set.
		ReflectionHelpers.setField(android.widget.VideoView.class, video(activity), "mMediaPlayer", new MediaPlayer());
		ReflectionHelpers.setField(android.widget.VideoView.class, video(activity), "mCurrentBufferPercentage", 10);
		tick(6);
		// The buffer growth resets the idle count, so six more ticks leave the player open and the
		// next one ends it.
		assertFalse(activity.isFinishing());
		tick(1);
		assertEnded(activity, "ERROR");
	}

	// Job 8
	@Test
	public void backIsSwallowedWithoutButtonAndBufferingTogglesTheSpinner()
	{
		VideoActivity activity = play("clip.mp4", true, false, false).get();
		// With no button shown, back is swallowed and the activity stays open.
		assertFalse(pressBack(activity));

		MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(video(activity), "mOnInfoListener");
		// Prepared hides the spinner. Buffering start shows it, and either buffering end or
		// rendering start hides it again.
		shadowOf(video(activity)).getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, spinner(activity).getVisibility());
		info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		assertEquals(View.VISIBLE, spinner(activity).getVisibility());
		info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		assertEquals(View.GONE, spinner(activity).getVisibility());
		info.onInfo(null, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		info.onInfo(null, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		assertEquals(View.GONE, spinner(activity).getVisibility());
	}
}
