package com.torledex.droid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The platform TabHost, except that setCurrentTab tells the listener only when the tab changes.
 * The listener type is declared here so callers can name it through this class.
 */
public class TabHostDonut extends TabHost {

	public interface OnTabChangeListener extends TabHost.OnTabChangeListener {
	}

	public TabHostDonut(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentTab(int index) {
		if (index != getCurrentTab())
			super.setCurrentTab(index);
	}
}
