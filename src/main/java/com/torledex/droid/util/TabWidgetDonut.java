/*
 * Subclasses the platform TabWidget without adding any behaviour; only the two-argument
 * constructor that layout inflation uses is declared.
 */
package com.torledex.droid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabWidget;

/**
 * The platform TabWidget, the indicator strip of a TabHostDonut; setEnabled also enables or
 * disables each tab indicator.
 */
public class TabWidgetDonut extends TabWidget {

	public TabWidgetDonut(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
