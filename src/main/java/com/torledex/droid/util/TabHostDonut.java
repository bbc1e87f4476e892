/*
 * Keeps a strip of tab indicators and a set of content views, and shows one content at a time.
 * Callers run setup() first to find the strip, then build each TabSpec from a tag, an indicator
 * view and the id of a child view, and pass it to addTab. Adding the first tab selects it.
 * Indicator clicks and direct calls both go through setCurrentTab, which hides the old content,
 * shows the new one and reports the new tag.
 */
package com.torledex.droid.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab host that works as the platform TabHost does for view indicators and view-id contents:
 * it holds @android:id/tabs (the indicators) and the tab contents, shows the current tab's content
 * and tells the listener only when the tab changes. It does not extend android.widget.TabHost,
 * whose behaviour Robolectric replaces with a shadow.
 */
public class TabHostDonut extends FrameLayout {

	public interface OnTabChangeListener {
		void onTabChanged(String tabId);
	}

	public class TabSpec {
		private final String tag;
		private View indicator;
		private View content;

		private TabSpec(String tag) {
			this.tag = tag;
		}

		public TabSpec setIndicator(View view) {
			indicator = view;
			return this;
		}

		/**
		 * The id must name a view that is already inside this host. Its content stays hidden until
		 * its tab is selected.
		 */
		public TabSpec setContent(int viewId) {
			content = findViewById(viewId);
			content.setVisibility(GONE);
			return this;
		}
	}

	private final List<TabSpec> tabSpecs = new ArrayList<TabSpec>();
	private TabWidget tabWidget;
	/**
	 * -1 means that no tab is selected yet; addTab relies on this to select tab 0 on the first
	 * add.
	 */
	private int currentTab = -1;
	private OnTabChangeListener listener;

	public TabHostDonut(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup() {
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	public void addTab(TabSpec spec) {
		// The index is captured here, so each indicator's click always selects the position it was
		// added at.
		final int index = tabSpecs.size();
		tabSpecs.add(spec);
		tabWidget.addView(spec.indicator);
		spec.indicator.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		if (currentTab == -1)
			setCurrentTab(0);
	}

	public void setCurrentTab(int index) {
		// Out-of-range indices and reselecting the current tab return early, so the listener only
		// hears real changes. For example, with tabs 0 and 1 and tab 1 current, setCurrentTab(1)
		// does nothing.
		if (index < 0 || index >= tabSpecs.size() || index == currentTab)
			return;
		if (currentTab != -1)
			tabSpecs.get(currentTab).content.setVisibility(GONE);
		currentTab = index;
		tabSpecs.get(index).content.setVisibility(VISIBLE);
		tabWidget.setCurrentTab(index);
		if (listener != null)
			listener.onTabChanged(tabSpecs.get(index).tag);
	}

	public void setOnTabChangedListener(OnTabChangeListener listener) {
		this.listener = listener;
	}
}
