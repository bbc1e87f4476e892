/*
 * Decides where the user goes on each resume: with no tabs in the workspace it opens the wizard,
 * otherwise the streams screen, and then finishes itself.
 */
package com.torledex.droid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torledex.droid.model.Workspace;

/**
 * Displays the splash screen and redirect the user to stream or wizard activity
 */
public class SplashActivity extends BaseActivity {
	private static final String TAG = "Splash";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (Globals.debug) Log.d(TAG, "onResume");
        super.onResume();
        
        if (Workspace.tabs().size() == 0) {
            startActivity(new Intent(this, WizardActivity.class));
        }
        else {
        	startActivity(new Intent(this, StreamsActivity.class));
        }
        // Finishing right after starting the next screen keeps Back from returning to this empty
        // splash.
        finish();
    }
    
    @Override
    public void onPause() {
        if (Globals.debug) Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        if (Globals.debug) Log.d(TAG, "onStop");
        super.onStop();
    }
    
    @Override
    public boolean onSearchRequested() {
    	// Returning false turns off the search key on this screen.
    	return false;
    }
}
