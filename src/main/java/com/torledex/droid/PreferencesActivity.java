/*
 * Builds a settings and about screen that mostly routes to other activities. onCreate wires a
 * navigation bar, shows a version label chosen by the Globals.pro and Globals.beta flags, and sets
 * click handlers on a grid of buttons that each start another activity or a dialog. Some compose
 * launches prefill their text through a "text" extra. The lifecycle overrides only add debug
 * logging, and onResume calls prepareContent after the superclass.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.torledex.droid.lite.R;

public class PreferencesActivity extends BaseActivity {
	private static final String TAG = "Preferences Activity";
	
	/**
	 * Self-reference for the anonymous listeners below, where this would mean the listener, not
	 * the activity; handlers use it to start activities and to finish.
	 */
	PreferencesActivity activity = this;
	
	// Navigation bar UI components. 
	protected Button navigationBackButton;
	protected TextView navigationTitle;
	protected ImageButton navigationComposeButton;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);        
        
        // Get the UI components.
        navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
 
        // Set the title of the page.
        navigationTitle.setText(R.string.title_preferences);
        
        // Back button customization.
        navigationBackButton.setText(R.string.button_back);
        // Finishing pops this screen, so the user returns to whatever activity started it.
        navigationBackButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
        // Compose button customization.
        navigationComposeButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
        		Intent intent = new Intent(activity,ComposeActivity.class);
				activity.startActivity(intent);
			}
		});     
        
        /**
         * Whenever the user hits this activity, just display the version number.
         */
        TextView text = (TextView) findViewById(R.id.version);
		// Pro is tested before beta, so a build with both flags set shows the pro label. For
		// example, a non-pro, non-beta build formats about_version with "LITE" and the version
		// name.
		if (Globals.pro)
			text.setText(Globals.getString(R.string.about_version, "", Globals.versionName));
		else if (Globals.beta)
			text.setText(Globals.getString(R.string.about_version, "DEVELOPMENT", Globals.versionName));
		else
			text.setText(Globals.getString(R.string.about_version, "LITE", Globals.versionName));
		
        /**
         * Logo, opens a video.
         */
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // Tapping the logo fires an ACTION_VIEW intent for a web video address, letting the system
        // pick a browser or video app.
        logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.youtube.com/watch?v=VEOUYnBB5gw")));
			}
        });
        
        /**
         * Button grid in the middle of the activity.
         */
       
        //-----Preferences Button
        Button button = (Button) findViewById(R.id.button_preferences);
        // The three spaces go in front of the text from the layout; setContentView inflates fresh
        // views in each onCreate, so the prefix is added once per button.
        button.setText("   " + button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,PreferencesEditorActivity.class);
				activity.startActivity(intent);
			}
		});
      //----- Accounts Button
        button = (Button) findViewById(R.id.button_accounts);
        button.setText("   " + button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,AccountsEditActivity.class);
				activity.startActivity(intent);
			}
		});
        //----- Streams Button
        button = (Button) findViewById(R.id.button_streams);
        button.setText("   " + button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,StreamsEditActivity.class);
				activity.startActivity(intent);
			}
		});
        //----- Upgrade Button
        button = (Button) findViewById(R.id.button_upgrade);
        // GONE, unlike INVISIBLE, also frees the button's space, so pro builds show the grid
        // without a gap; only non-pro builds get the padded text and the upgrade listener.
        if (Globals.pro)
        	button.setVisibility(View.GONE);
        else {
        	button.setVisibility(View.VISIBLE);
            button.setText("   " + button.getText().toString());
            button.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				// The positive button labelled OK only dismisses; the negative button labelled
    				// upgrade opens a store search for the full package and then dismisses.
    				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    				dialogBuilder.setMessage(Globals.getString(R.string.msg_upgrade_to_pro));
    				dialogBuilder.setPositiveButton(R.string.button_ok,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int arg) {
    								dialog.dismiss();
    							}
    						});
    				dialogBuilder.setNegativeButton(R.string.button_upgrade,
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int arg) {
    				            	startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pname:com.torledex.droid.full")));	
    								dialog.dismiss();
    							}
    						});
    				dialogBuilder.show();
    		        }
    		});
        }
        //----- Feedback Button
        button = (Button) findViewById(R.id.button_feedback);
        button.setText("   " + button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,ComposeActivity.class);
        		// ComposeActivity receives the feedback message as its starting text under the
        		// "text" key; the love button below does the same with a different string.
        		intent.putExtra("text", Globals.getString(R.string.about_feedback_message));
				activity.startActivity(intent);
			}
		});
        
        //----- Wizard Button
       
        button = (Button) findViewById(R.id.button_wizard);
        button.setText("   " + button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,WizardActivity.class);
				activity.startActivity(intent);
				// This screen finishes right after launching the wizard, so leaving the wizard
				// does not come back here.
				activity.finish();
			}
		});
        
        //----- Love Button
        button = (Button) findViewById(R.id.button_love);
        button.setText("   " + button.getText().toString());
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(activity,ComposeActivity.class);
        		intent.putExtra("text", Globals.getString(R.string.about_love_message));
				activity.startActivity(intent);
			}
		});
        
        // Track page view
        trackView("/preferences");
	}
	
	@Override
	public void onResume() {
		if (Globals.debug)
			Log.d(TAG, "onResume");
		// prepareContent runs after super.onResume, on every return to this screen, not only the
		// first.
		super.onResume();
		// Prepare content.
        prepareContent();
	}
	
	@Override
	public void onPause() {
		if (Globals.debug)
			Log.d(TAG, "onPause");
		super.onPause();
	}
	
	@Override
	public void onStop() {
		if (Globals.debug)
			Log.d(TAG, "onStop");
		super.onStop();
	}

	/**
	 * Returning false tells the system no search was started, so the search key does nothing here.
	 */
	@Override
	public boolean onSearchRequested() {
		// This activity does not support search.
		return false;
	}
	
	public void prepareContent() {
		
	}
}
