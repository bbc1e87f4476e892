// Stand-in for a phone's launcher: under Robolectric it starts the stand-in servers, taps the app's
// launcher activity (SplashActivity), follows the screen it opens and prints that screen.
// Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import android.app.Activity;

import com.torledex.droid.AppTestCase;

import org.junit.Test;

public class Launcher extends AppTestCase {

	@Test
	public void start() {
		Activity screen = launch();
		System.out.println("Screen reached: " + screen.getClass().getName());
		System.out.print(texts(screen.getWindow().getDecorView()));
	}
}
