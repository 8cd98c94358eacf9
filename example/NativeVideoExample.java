// The AIR runtime's part, and no more, played under Robolectric (the Android host here): loads the
// extension, hands its context an activity, calls the functions by name and prints each answer and
// each PLAYBACK_DID_FINISH event that reaches the context. Started on demand, see README.md:
// mvn -q test -Dtest=NativeVideoExample -Dvideo.url=URL [-Dvideo.showController=B [-Dvideo.showCloseButton=B [-Dvideo.isTablet=B]]]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import at.dradarel.NatvieVideoExtension;
import at.dradarel.VideoActivity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Uses the same Robolectric runner as the unit tests, so the host activity, the player and the
 * main looper are all simulated and no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoExample
{
	@Test
	public void run()
	{
		// Routes Android log output to stdout, so the stub context's log line for each status
		// event shows up next to the printed answers.
		ShadowLog.stream = System.out;
		// setup() takes the host through create, start and resume, so it is ready to start the
		// player activity.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();

		NatvieVideoExtension extension = new NatvieVideoExtension();
		extension.initialize();
		FREContext context = extension.createContext("at.dradarel.NativeVideoExtension");
		// The context needs the activity before any function runs, because playVideo starts the
		// player through it.
		context.setActivity(host);
		Map<String, FREFunction> functions = context.getFunctions();

		System.out.println("isSupported: " + functions.get("isSupported").call(context, new FREObject[0]).getAsBool());
		System.out.println("getAndroidAPILevel: " + functions.get("getAndroidAPILevel").call(context, new FREObject[0]).getAsInt());

		// Positional, as PlayVideoFunction reads them: the first flag not given ends the list.
		List<FREObject> args = new ArrayList<FREObject>();
		// Without video.url no argument is passed at all, so playVideo should answer false and
		// nothing is played.
		if (System.getProperty("video.url") != null)
		{
			args.add(FREObject.newObject(System.getProperty("video.url")));
			for (String name : new String[] { "showController", "showCloseButton", "isTablet" })
			{
				if (System.getProperty("video." + name) == null)
					break;
				// Boolean.parseBoolean gives true only for "true" in any case, so
				// -Dvideo.isTablet=yes passes false rather than ending the list.
				args.add(FREObject.newObject(Boolean.parseBoolean(System.getProperty("video." + name))));
			}
		}
		boolean played = functions.get("playVideo").call(context, args.toArray(new FREObject[0])).getAsBool();
		System.out.println("playVideo: " + played);

		if (played)
		{
			// Robolectric only records the intent the host started, so the player is built from
			// that intent here.
			Robolectric.buildActivity(VideoActivity.class, shadowOf(host).getNextStartedActivity()).setup();
			// Polls at most sixty steps of 500 ms of looper time (30 s) and stops as soon as any
			// event is recorded.
			for (int ms = 0; ms < 30000 && context.getStatusEvents().isEmpty(); ms += 500)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			for (String event : context.getStatusEvents())
				System.out.println("status event: " + event);
		}
		extension.dispose();
	}
}
