// Stand-in for the Medialets analytics event: holds the name BaseActivity gives it.
package com.medialets.android.analytics;

public class MMEvent {

	public final String name;

	public MMEvent(String name) {
		this.name = name;
	}
}
