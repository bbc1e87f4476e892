/*
 * Holds process-wide static state and services for the app. setContext must run before anything
 * that reads appContext or preferences, because getString, cachePathFor, the wake lock and the
 * resource helpers all use appContext. Screens register Handlers in an ordered list, and
 * background code works on a copy of it from handlers(). The OneFortyProofAPI instance and the
 * wake lock are created lazily under the class lock, and the same lock guards the handler list.
 */
package com.torledex.droid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.webkit.CookieSyncManager;

import com.torledex.droid.api.OneFortyProofAPI;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide state: the edition flags, the context, preferences and the shared services.
 */
public class Globals {

	// Edition flags of this lite build
	public static final boolean pro = false;
	public static final boolean beta = false;
	public static final boolean showAds = true;
	public static final boolean facebook = true;
	public static final boolean sendThroughTorledex = false;
	public static final boolean debug = false;
	public static final boolean verboseDebug = false;

	public static Context appContext = null;
	public static SharedPreferences preferences = null;
	/**
	 * Stays at 1 until setContext reads the display density.
	 */
	public static float screenDensity = 1.0f;
	public static String versionName = "";

	private static final String MEDIALETS_APP_ID = "YOUR_MEDIALETS_APP_ID";

	/**
	 * The system property torledex.servers, when set, is the base every outside host is reached
	 * under: "https://api.twitter.com/1/" becomes base + "api.twitter.com/1/".
	 */
	public static String server(String url) {
		String base = System.getProperty("torledex.servers");
		// The url's own scheme is dropped and the base supplies its scheme, so an https url is
		// reached over whatever scheme the base names.
		return base == null ? url : base + url.substring(url.indexOf("://") + 3);
	}

	/** Sets the fields once for each application; later calls with the same one change nothing. */
	public static void setContext(Context context) {
		// The comparison is by identity with the application context, so calls from every later
		// Activity return at once.
		if (appContext == context.getApplicationContext()) return;
		appContext = context.getApplicationContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		screenDensity = appContext.getResources().getDisplayMetrics().density;
		try {
			// A missing package leaves versionName empty instead of failing the setup.
			versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
	}

	public static void shutdown(Context context) {
		Workspace.save();
	}

	public static String getString(int resId, Object... args) {
		// appContext is null before setContext runs, so this throws NullPointerException if called
		// too early.
		return appContext.getString(resId, args);
	}

	public static File cachePathFor(String name) {
		// Example: "a/b c" becomes the file "a_b_c" in the app's files directory.
		return new File(appContext.getFilesDir(), Helper.sanitizeFileName(name));
	}

	//--------------------------------------------------------------------------------

	private static Account lastAccountUsed = null;

	/**
	 * Falls back to the first account until one is set. Returns null when no account exists and
	 * none was set.
	 */
	public static Account lastAccountUsed() {
		if (lastAccountUsed == null && Workspace.accounts().size() > 0) return Workspace.accounts().get(0);
		return lastAccountUsed;
	}

	public static void setLastAccountUsed(Account account) {
		lastAccountUsed = account;
	}

	private static OneFortyProofAPI oneFortyProofAPI = null;

	/**
	 * Created on first use. The method is synchronized so two threads cannot each build an
	 * instance.
	 */
	public static synchronized OneFortyProofAPI oneFortyProofAPI() {
		if (oneFortyProofAPI == null) oneFortyProofAPI = new OneFortyProofAPI();
		return oneFortyProofAPI;
	}

	//--------------------------------------------------------------------------------
	// Handlers of the screens that want to hear from background requests; the last one
	// registered is the current one.

	private static final List<Handler> handlers = new ArrayList<Handler>();

	public static synchronized void registerHandler(Handler handler) {
		// Removing first moves a handler that is already registered to the end, instead of listing
		// it twice.
		handlers.remove(handler);
		handlers.add(handler);
	}

	public static synchronized void deregisterHandler(Handler handler) {
		handlers.remove(handler);
	}

	public static synchronized List<Handler> handlers() {
		// Returns a copy, so callers can loop over it while other threads register or deregister
		// handlers.
		return new ArrayList<Handler>(handlers);
	}

	public static synchronized Handler currentHandler() {
		return handlers.isEmpty() ? null : handlers.get(handlers.size() - 1);
	}

	//--------------------------------------------------------------------------------

	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * The lock is built once and is not reference counted, so one releaseWakeLock undoes any
	 * number of getWakeLock calls.
	 */
	public static synchronized void getWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TorleDex");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public static synchronized void releaseWakeLock() {
		// The isHeld check lets release be called when no lock is held, such as twice in a row.
		if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
	}

	//--------------------------------------------------------------------------------

	public static Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(appContext.getResources(), resId);
	}

	/**
	 * Resolves "@drawable/x", "@android:drawable/x" and "@id/x" to a resource id, 0 when unknown.
	 */
	public static int getResourceId(String name) {
		// Example: "@android:drawable/x" looks up drawable/x in the android package, and "@id/x"
		// looks up id/x in this app's package. getIdentifier reads the type from the name because
		// defType is null.
		String pkg = appContext.getPackageName();
		if (name.startsWith("@android:")) {
			pkg = "android";
			name = name.substring("@android:".length());
		} else if (name.startsWith("@")) {
			name = name.substring(1);
		}
		return appContext.getResources().getIdentifier(name, null, pkg);
	}

	public static ClipboardManager getClipboardManager() {
		return (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public static CookieSyncManager cookieSyncManager() {
		// createInstance returns the process's single instance and creates it on the first call.
		return CookieSyncManager.createInstance(appContext);
	}

	public static String getMedialetsAppId() {
		return MEDIALETS_APP_ID;
	}
}
