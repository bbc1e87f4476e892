// Stand-in for the Medialets analytics service: a plain stand-in that accepts BaseActivity's calls
// and reports nothing anywhere.
package com.medialets.android.analytics;

import android.content.Context;

public class MMAnalyticsManager {

	private static MMAnalyticsManager instance = null;

	public static synchronized MMAnalyticsManager sharedInstance(Context context) {
		if (instance == null) instance = new MMAnalyticsManager();
		return instance;
	}

	public void start(String appId, String appVersion, boolean useLocation) {}

	public void registerExceptionHandler() {}

	public void resume() {}

	public void pause() {}

	public void stop() {}

	public void trackEvent(MMEvent event) {}
}
