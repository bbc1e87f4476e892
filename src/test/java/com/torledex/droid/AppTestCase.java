/*
 * Base class for the app's Robolectric tests. Before each test it starts and resets the test
 * servers, clears static fields through reflection, and gives Globals the application context. The
 * static helpers are shared by all tests: they walk from one screen to the screen it started,
 * drive the sign-in wizard, poll a condition while running the main looper, and read the visible
 * text of a view tree.
 */
package com.torledex.droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.Workspace;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServer;

/**
 * Starts the stand-in servers, points the app at them and gives every test a fresh app: the
 * classes' static state lives on between tests in one JVM, so it is cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void freshApp() throws Exception {
		StubServer.start();
		// Reset runs before every test, after start.
		StubServer.reset();
		setStatic(Workspace.class, "singleton", null);
		setStatic(Globals.class, "lastAccountUsed", null);
		setStatic(TorleDexService.class, "alarmManager", null);
		setStatic(TorleDexService.class, "scheduledRefreshIntent", null);
		((java.util.List<?>) getStatic(Globals.class, "handlers")).clear();
		for (String cache : new String[] {"messagesCache", "positionsCache", "statusesCache"})
			((Map<?, ?>) getStatic(MessageList.class, cache)).clear();
		// Set after the statics are cleared, so each test starts with the current application as
		// context.
		Globals.setContext(RuntimeEnvironment.getApplication());
	}

	/** Starts the launcher activity as a phone's launcher does and returns the screen it opens. */
	public static Activity launch() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return next(splash);
	}

	/** Builds and shows the activity that the given one started last (a link resolved as the manifest says), or null when none. */
	public static Activity next(Activity from) {
		// Robolectric removes the intent from the started queue here, so repeated calls walk
		// through the started screens in order.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) return null;
		try {
			// An explicit intent names its class. An implicit one, such as an ACTION_VIEW link, is
			// resolved through the package manager, so the manifest's filters decide the screen.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: from.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
			// setup() runs create, start and resume. The intent is passed on so the new screen
			// sees its extras.
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Signs a TorleDex member in through the wizard (from the launcher) and returns the screen it opens. */
	public static Activity signIn(String email, String password) throws Exception {
		Activity wizard = launch();
		((TextView) wizard.findViewById(com.torledex.droid.lite.R.id.email_field)).setText(email);
		((TextView) wizard.findViewById(com.torledex.droid.lite.R.id.password_field)).setText(password);
		wizard.findViewById(com.torledex.droid.lite.R.id.login_button).performClick();
		waitFor(() -> wizard.isFinishing());
		return next(wizard);
	}

	/** Runs the main looper and waits for background work until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition, so the condition gets one last try
		// even when the time has run out.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs the callbacks that background work has posted. The 20 ms sleep
			// then lets other threads move on before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** The visible texts of a view tree, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// Any view that is not VISIBLE, whether GONE or INVISIBLE, returns empty for its whole
		// subtree. Text inside hidden tabs or sections is never reported.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static Object getStatic(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		// setAccessible lets the helpers reach private statics. The null receiver works because
		// the fields are static.
		f.setAccessible(true);
		return f.get(null);
	}

	static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
