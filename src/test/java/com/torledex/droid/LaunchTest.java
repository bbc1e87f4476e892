/*
 * Launches the app with nothing set up by this test and asserts the first screen is
 * WizardActivity, with the welcome title among its visible texts.
 */
package com.torledex.droid;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class LaunchTest extends AppTestCase {

	@Test
	public void emptyWorkspaceOpensTheWizardWelcome() {
		Activity screen = launch();
		assertTrue(screen instanceof WizardActivity);
		String shown = texts(screen.getWindow().getDecorView());
		assertTrue(shown, shown.contains(screen.getString(com.torledex.droid.lite.R.string.title_welcome)));
	}
}
