package com.torledex.droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Profile;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

import java.util.HashMap;

/**
 * Screen for editing the follow and block relationships between the current user and another user.
 */
public class RelationshipEditActivity extends BaseActivity {
	private static final String TAG = "RelationshipEdit Activity";
	
	/** Handler to the current activity */
	RelationshipEditActivity activity = this;
	
	/** Holds the all the states of this screen */
	protected ConfigurationData data = null;
	
	// UI
	protected ImageView imageView;
	protected TextView nameText;
	protected TextView fullnameText;
	protected ViewGroup followingAccountsContainer;
	protected ViewGroup blockingAccountsContainer;
	protected Button cancelButton;
	protected Button saveButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove the title bar (save on pixels)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_relationships_edit);
		
		// Get references to all the UI elements.
		imageView = (ImageView) findViewById(R.id.image_view);
		nameText = (TextView) findViewById(R.id.name_text);
		fullnameText = (TextView) findViewById(R.id.fullname_text);
		followingAccountsContainer = (ViewGroup) findViewById(R.id.following_accounts_container);
		blockingAccountsContainer = (ViewGroup) findViewById(R.id.blocking_accounts_container);
		
		cancelButton = (Button) findViewById(R.id.cancel_button);
		saveButton = (Button) findViewById(R.id.save_button);
		
		// Setup the UI event handlers
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cancel btton just finish() this activity w/o doing anything
				activity.finish();
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The save button kicks off an async task that saves all the changes, then closes this activity
				data.saveTask = new SaveChangesTask(activity);
				data.saveTask.execute();
				// ** Task is responsible for calling activity.finish()
			}
		});
		
		// Retrieve the activity configuration data, or build it new
		
		try { data = (ConfigurationData) getLastNonConfigurationInstance(); } catch (Exception e) { }
		
		// Retained data survives a configuration change such as rotation, keeping selections
		// already made. The intent is read, and the page view tracked, only on a fresh start.
		if (data == null) {
			// Copy over the data that is passed into this activity.
			
			data = new ConfigurationData();
			
			Intent intent = getIntent();
			
			// The profile whose relationships are edited, with the current
			// follows and blocks copied as the starting selection.
			if (intent.hasExtra("profile")) {
				// The profile's accountFollows and accountBlocks are used without null checks,
				// here and in the save task, so the passed profile must carry both maps.
				data.profile = (Profile) intent.getSerializableExtra("profile");
				
				// A new map is built so that toggles change only the selection. The profile's own
				// accountFollows stays the "before" state that the save task compares against.
				data.follows = new HashMap<String, Boolean>();
				// Only the keys matter. A name that is present means selected, and the Boolean
				// value is never read.
				for (String name : data.profile.accountFollows.keySet()) {
					data.follows.put(name, new Boolean(true));
				}
				
				data.blocks = new HashMap<String, Boolean>();
				for (String name : data.profile.accountBlocks.keySet()) {
					data.blocks.put(name, new Boolean(true));
				}
			}
			
			// The ad parameters. Used only for tracking relationship changes.
			if (intent.hasExtra("ad_params")) {
				data.adParameters = intent.getStringExtra("ad_params");
			}
			
			// Track the page view
			trackView("/profile/relationships");
		} // end if -- data not previously saved
		
		// A save still running from before a rotation reports to this instance.
		if (data.saveTask != null) data.saveTask.attach(this);
	}
	
	@Override
	public void onResume() {
		if (Globals.debug) Log.d(TAG, "onResume");
		
		super.onResume();

		setupContent();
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
	
	//--- Helper functions --------------------------------------------------
	
	/**
	 * @see android.app.Activity
	 */
	public Object onRetainNonConfigurationInstance() {
		// Save the configuration data to pass back into this Activity if it gets re-created.
		// A running save moves to the next instance, which shows the dialog again.
		if (data.saveTask != null) data.saveTask.dialog.dismiss();
		return data;
	}
	
	//--- UI Setup functions ---------------------------------------------------------------------
	
	/**
	 * Sets all the content that doesn't change during the life of the activity.
	 */
	public void setupContent() {
		// onResume calls setupContent, so a launch without a "profile" extra is closed on its
		// first resume, before either account list is built.
		if (data.profile == null) {
			// must have never receieved a profile to edit, close this activity
			finish();

		} else {
			nameText.setText(data.profile.screenName);
			fullnameText.setText(data.profile.fullName);
			Requester.loadImageIntoView(imageView, data.profile.profileImageUrl, R.drawable.empty_profile_image);
			
			// Both lists are rebuilt from data on every resume, so they show selections carried
			// over a configuration change.
			setupFollowingAccounts();
			setupBlockingAccounts();
		}
	}
	
	/**
	 * Sets up the User Interface element that is the list of accounts,
	 * and that highlights which accounts are selected to be followed
	 * account.
	 */
	public void setupFollowingAccounts() {
		// Generate layout params for account buttons on the fly, since they're dynamic
		LinearLayout.LayoutParams accountButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in dp, scaled to pixels. At density 1.5 this gives 9, 6, 3 and 6 px.
		accountButtonLayout.setMargins((int) (6 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (2 * Globals.screenDensity), (int) (4 * Globals.screenDensity));

		// Remove the existing accounts that are listed
		followingAccountsContainer.removeAllViews();
		
		for (Account account : Workspace.accounts()) {
			// Non-Twitter accounts get no button. twitterAccountAt must skip exactly the same
			// accounts, or a button index would map to the wrong account.
			if (!(account instanceof TwitterAccount)) continue;
			
			ImageView accountButton = new ImageView(this);
			// The button is a 40 dp square. At density 2.0 that is 80 px.
			accountButton.setMinimumHeight((int) (40 * Globals.screenDensity));
			accountButton.setMinimumWidth((int) (40 * Globals.screenDensity));
			accountButton.setMaxHeight((int) (40 * Globals.screenDensity));
			accountButton.setMaxWidth((int) (40 * Globals.screenDensity));
			accountButton.setScaleType(ImageView.ScaleType.FIT_XY);
			accountButton.setAdjustViewBounds(true);
			accountButton.setPadding((int) (6 * Globals.screenDensity), (int) (6 * Globals.screenDensity), (int) (6 * Globals.screenDensity), (int) (6 * Globals.screenDensity));
			
			// Setup defaults and icon before image is fetched
			int overlay = 0;
			accountButton.setImageResource(R.drawable.empty_profile_image);
			
			// A null map shows no account as selected. Selection here is key presence in follows.
			if (data.follows != null && data.follows.containsKey(account.name())) {
				// Account is currently selected
				accountButton.setPadding((int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity));	// adjust for dark-green border
				overlay = R.drawable.check;
				accountButton.setBackgroundResource(R.drawable.bg_selected_padded);
			}
			
			accountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Find our index
					ViewGroup parent = (ViewGroup) v.getParent();
					// A button's position in the container is its position among the Twitter
					// accounts, which twitterAccountAt turns back into an account.
					for (int i = 0; i <= parent.getChildCount(); i++) {
						if (parent.getChildAt(i) == v) {
							// Toggle our selected state
							toggleFollowing(i);
							break;
						} // end if -- found this
					} // end for -- loop through buttons to find which one this actually is
				}
			});
			
			// Add the button to our layout
			followingAccountsContainer.addView(accountButton, accountButtonLayout);
			
			// Start loading our icon
			Requester.loadImageIntoView(accountButton, account.iconUrl(), R.drawable.empty_profile_image, new Requester.ImageTransformation(overlay, 22, 26), false);
			
		} // end for -- loop through accounts
	}
	
	/**
	 * Sets up the User Interface element that is the list of accounts,
	 * and that highlights which accounts are selected to block the
	 * account.
	 */
	public void setupBlockingAccounts() {
		// Generate layout params for account buttons on the fly, since they're dynamic
		LinearLayout.LayoutParams accountButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		accountButtonLayout.setMargins((int) (6 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (2 * Globals.screenDensity), (int) (4 * Globals.screenDensity));

		// Remove the existing accounts that are listed
		blockingAccountsContainer.removeAllViews();
		
		for (Account account : Workspace.accounts()) {
			if (!(account instanceof TwitterAccount)) continue;
			
			ImageView accountButton = new ImageView(this);
			accountButton.setMinimumHeight((int) (40 * Globals.screenDensity));
			accountButton.setMinimumWidth((int) (40 * Globals.screenDensity));
			accountButton.setMaxHeight((int) (40 * Globals.screenDensity));
			accountButton.setMaxWidth((int) (40 * Globals.screenDensity));
			accountButton.setScaleType(ImageView.ScaleType.FIT_XY);
			accountButton.setAdjustViewBounds(true);
			accountButton.setPadding((int) (6 * Globals.screenDensity), (int) (6 * Globals.screenDensity), (int) (6 * Globals.screenDensity), (int) (6 * Globals.screenDensity));
			
			// Setup defaults and icon before image is fetched
			int overlay = 0;
			accountButton.setImageResource(R.drawable.empty_profile_image);
			
			if (data.blocks != null && data.blocks.containsKey(account.name())) {
				// Account is currently selected
				accountButton.setPadding((int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity));	// adjust for dark-green border
				overlay = R.drawable.check;
				accountButton.setBackgroundResource(R.drawable.bg_selected_padded);
			}
			
			accountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Find our index
					ViewGroup parent = (ViewGroup) v.getParent();
					for (int i = 0; i <= parent.getChildCount(); i++) {
						if (parent.getChildAt(i) == v) {
							// Toggle our selected state
							toggleBlocking(i);
							break;
						} // end if -- found this
					} // end for -- loop through buttons to find which one this actually is
				}
			});
			
			// Add the button to our layout
			blockingAccountsContainer.addView(accountButton, accountButtonLayout);
			
			// Start loading our icon
			Requester.loadImageIntoView(accountButton, account.iconUrl(), R.drawable.empty_profile_image, new Requester.ImageTransformation(overlay, 22, 26), false);
			
		} // end for -- loop through accounts
	}
	
	/**
	 * Finds the Twitter account shown at the given position in the account button lists,
	 * which only contain Twitter accounts.
	 * 
	 * @param index the position of the account button
	 * @return the matching Twitter account
	 */
	private Account twitterAccountAt(int index) {
		// Counts only TwitterAccount entries, matching the button order in setupFollowingAccounts
		// and setupBlockingAccounts, which skip the same accounts. For example, with accounts
		// [Twitter A, other B, Twitter C], the buttons are A at 0 and C at 1, so index 1 returns
		// C. Returns null when the index is past the last Twitter account.
		int position = 0;
		for (Account account : Workspace.accounts()) {
			if (!(account instanceof TwitterAccount)) continue;
			if (position == index) return account;
			position++;
		}
		return null;
	}
	
	/**
	 * Toggles the selected state of the specified account in the to be followed accounts list.
	 * 
	 * @param i the index of the account to toggle
	 */
	protected void toggleFollowing(int i) {
		// Target account
		Account account = twitterAccountAt(i);
		
		// Toggle the selected state
		if (data.follows.containsKey(account.name())) {
			// Removing the key is what deselects. The list is then rebuilt so the check overlay
			// and border follow the new state.
			data.follows.remove(account.name());
		} else {
			data.follows.put(account.name(), new Boolean(true));
		}
		
		// Reset accounts availability
		setupFollowingAccounts();
	}
	
	/**
	 * Toggles the selected state of the specified account in the to be blocked accounts list.
	 * 
	 * @param i the index of the account to toggle
	 */
	protected void toggleBlocking(int i) {
		// Target account
		Account account = twitterAccountAt(i);
		
		// Toggle the selected state
		if (data.blocks.containsKey(account.name())) {
			data.blocks.remove(account.name());
		} else {
			data.blocks.put(account.name(), new Boolean(true));
		}
		
		// Reset accounts availability
		setupBlockingAccounts();
	}
	
	/**
	 * Override the default action of starting the searchRequested() method,
	 * disabling the search button in this activity.
	 */
	public boolean onSearchRequested() {
		// Do not start the search action in this activity.
		return false;
	}
	
	/**
	 * Holds all the app's configuration and instance data that needs to persist
	 * through a config change for this Activity. We save it as a custom-structure
	 * as we need to persist much less data than is contained in a Bundle.
	 */
	protected static class ConfigurationData {
		/** The profile to edit relationships for */
		Profile profile = null;
		
		/** The ad parameters tracking the source of the profile */
		String adParameters = null;
		
		/** Change to the set of accounts that follow the profile */
		HashMap<String, Boolean> follows = null;
		
		/** Change to the set of accounts that block the profile */
		HashMap<String, Boolean> blocks = null;
		
		/** The save task while it runs */
		SaveChangesTask saveTask = null;
	}
	
	/**
	 * An async task to perform the actual changes remotely via
	 * the account APIs.
	 */
	private class SaveChangesTask extends AsyncTask<Void, Void, Boolean> {
		/** A reference to the parent activity */
		RelationshipEditActivity activity;
		
		/** The UI thread dialog */
		AlertDialog dialog;
		
		/**
		 * Constructs the save task.
		 * 
		 * @param activity the parent activity
		 */
		protected SaveChangesTask(RelationshipEditActivity activity) {
			// The progress dialog, the result and finish() all go through this reference.
			this.activity = activity;
		}
		
		/**
		 * Displays the UI dialog in the foreground (on the main UI thread).
		 */
		protected void onPreExecute() {
			// An indeterminate progress dialog, dismissed in onPostExecute whether the save worked
			// or not.
			dialog = ProgressDialog.show(activity,
					"",
					Globals.getString(R.string.msg_saving_changes),
					true);
		}
		
		/**
		 * Moves the task to the activity recreated after a configuration change.
		 * 
		 * @param activity the new parent activity
		 */
		void attach(RelationshipEditActivity activity) {
			this.activity = activity;
			dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_saving_changes), true);
		}
		
		/**
		 * Performs the actual editing of the profile relationships in the background (off the main UI thread).
		 */
		protected Boolean doInBackground(Void... params) {
			// Any exception ends the loop and reports failure. Calls already made for earlier
			// accounts stay made, and the "before" maps are not updated.
			try {
				// Process each account's relationship changes
				for (Account account : Workspace.accounts()) {
					if (!(account instanceof TwitterAccount)) continue;
					
					// A call is made only where the before and after states differ, so an account
					// whose state is unchanged makes no request.
					if (!data.profile.accountFollows.containsKey(account.name()) && data.follows.containsKey(account.name())) {
						// not following before; following now
						((TwitterAccount) account).twitterAPI().createFriendship(data.profile.screenName);
						
						// Register the follow with the ad tracking service
						if (data.adParameters != null) {
							// The ad service is told only about new follows, and only when
							// "ad_params" was passed in.
							Globals.oneFortyProofAPI().registerFriendship(data.adParameters);
							
							trackEvent("ads", "follow");
						}
						
					} else if (data.profile.accountFollows.containsKey(account.name()) && !data.follows.containsKey(account.name())) {
						// following before; not following now
						((TwitterAccount) account).twitterAPI().destroyFriendship(data.profile.screenName);
					}
					
					// Block changes are handled independently of follow changes, so one account
					// can issue both a follow call and a block call in the same save.
					if (!data.profile.accountBlocks.containsKey(account.name()) && data.blocks.containsKey(account.name())) {
						// not blocking before; blocking now
						((TwitterAccount) account).twitterAPI().createBlock(data.profile.screenName);
						
					} else if (data.profile.accountBlocks.containsKey(account.name()) && !data.blocks.containsKey(account.name())) {
						// blocking before; not blocking now
						((TwitterAccount) account).twitterAPI().destroyBlock(data.profile.screenName);
					}
				}
				
				return new Boolean(true);
				
			} catch (Exception e) {
				// Something went wrong. Return false to signify failure.
				return new Boolean(false);
			}
		}
		
		/**
		 * Updates the UI (on the main UI thread).
		 */
		protected void onPostExecute(Boolean ok) {
			dialog.dismiss();
			data.saveTask = null;
			
			// Only on success do the selections become the profile's state, so the profile
			// returned to the caller matches what was sent.
			if (ok) {
				// Setup the "result" to be returned to the caller
				Intent resultIntent = new Intent();
				
				// Flip the data
				data.profile.accountFollows = data.follows;
				data.profile.accountBlocks = data.blocks;
				
				// Set the modified profile into the return result
				resultIntent.putExtra("profile", data.profile);
				
				// Set the result to OK, so that the calling activity
				// can tell that edits were made
				activity.setResult(RESULT_OK, resultIntent);
				
				// Everything went okay, just go back to the profile screen
				activity.finish();
			} else {
				// XXX: More helpful alert
				Toast.makeText(activity, R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
			}
		}
	}
		
} // end class RelationshipEditActivity
