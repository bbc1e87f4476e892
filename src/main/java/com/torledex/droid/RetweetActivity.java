package com.torledex.droid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

import java.util.ArrayList;

/**
 * Screen for retweeting or commenting on someone else's Twitter message.
 */
public class RetweetActivity extends BaseActivity {
	private static final String TAG = "Retweet Activity";
	
	/** Handler to the current activity */
	RetweetActivity activity = this;
	
	/** Holds the all the states of this screen */
	protected ConfigurationData data = null;
	
	/** 
	 * Whether the user has acknowledged the "do you really want to send this" dialog,
	 * and has indicated that the content is okay to send
	 */
	boolean sendingConfirmed = false;
	
	// UI
	protected ViewGroup accountsContainer;
	protected TextView textView;
	protected Button retweetButton;
	protected Button commentButton;
	protected Button cancelButton;	
	
	// Layout inflater
	LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove the title bar (save on pixels)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_retweet);
		
		// Get references to all the UI elements.
		accountsContainer = (ViewGroup) findViewById(R.id.accounts_container);
		
		textView = (TextView) findViewById(R.id.text_view);
		
		retweetButton = (Button) findViewById(R.id.retweet_button);
		commentButton = (Button) findViewById(R.id.comment_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		
		// Setup the UI event handlers
		retweetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSend();
			}
		});
		
		commentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the chosen account name and the text on to ComposeActivity, then closes
				// this screen so that back does not return here.
				Intent intent = new Intent(activity, ComposeActivity.class);
				if (data.account != null) {
					intent.putExtra("account", data.account.name());
				}
				intent.putExtra("text", data.text);
	        	startActivity(intent);
	        	
				activity.finish();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		// Retrieve the activity configuration data, or build it new
		
		try { data = (ConfigurationData) getLastNonConfigurationInstance(); } catch (Exception e) { }
		
		// Retained data keeps the current selection across a configuration change. The intent is
		// read only on a fresh start.
		if (data == null) {
			data = new ConfigurationData();
			
			// No account chosen yet
			data.account = null;
			
			// Copy over the data that is passed into this activity.
			Intent intent = getIntent();
			
			// The account the message was viewed in, falling back to the last account used
			if (intent.hasExtra("account")) {
				data.account = Workspace.account(intent.getStringExtra("account"));
			}
			// An "account" extra that names no known account is treated the same as no extra at
			// all.
			if (data.account == null) data.account = Globals.lastAccountUsed();
			
			// The text to be modified
			if (intent.hasExtra("text")) {
				data.text = intent.getStringExtra("text");
			} else {
				// No text, nothing to do here. Kick the user back to the main screen.
				activity.finish();
			}
			
			// ID of the original tweet. Required for retweeting.
			if (intent.hasExtra("message_id")) {
				data.originalId = intent.getStringExtra("message_id");
			} else {
				activity.finish();
			}
			
			// Populate the selected accounts array. By default only the account
			// that had its message viewed is selected. If in some cases that
			// account cannot be found, just select the first account.
			data.accountIsSelected = new boolean[Workspace.accounts().size()];
			// accountIsSelected is indexed in Workspace.accounts() order, the same order used for
			// the buttons in setupAccounts and for both loops in performSend. That order must stay
			// the same while this screen is open.
			boolean oneIsSelected = false;
			for (int i = 0; i < Workspace.accounts().size(); i++) {
				if (data.account != null && Workspace.accounts().get(i).idstr().equals(data.account.idstr())) {
					data.accountIsSelected[i] = true;
					oneIsSelected = true;
				} else {
					data.accountIsSelected[i] = false;
				}
			}
			// Falls back to the first account when none matched, which assumes the workspace holds
			// at least one account.
			if (!oneIsSelected) data.accountIsSelected[0] = true;
		}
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
		return data;
	}
	
	//--- UI Setup functions ---------------------------------------------------------------------
	
	/**
	 * Sets all the content that doesn't change during the life of the activity.
	 */
	public void setupContent() {
		setupAccounts();
		
		textView.setText(data.text);
	}
	
	/**
	 * Sets up the User Interface element that is the list of accounts,
	 * and that highlights which accounts are selected for sending a
	 * Twitter Retweet from.
	 */
	public void setupAccounts() {
		// Generate layout params for account buttons on the fly, since they're dynamic
		LinearLayout.LayoutParams accountButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in dp, scaled to pixels. At density 1.5 this gives 9, 6, 3 and 6 px.
		accountButtonLayout.setMargins((int) (6 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (2 * Globals.screenDensity), (int) (4 * Globals.screenDensity));

		// Remove the existing accounts that are listed
		accountsContainer.removeAllViews();
		
		// Track whether any account is selected
		boolean atLeastOneSelected = false;
		 
		for (int i = 0; i < Workspace.accounts().size(); i++) {
			Account account = Workspace.accounts().get(i);
			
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
			
			// The whole list is rebuilt after each toggle, so this check is the only place a
			// button's selected look is set.
			if (data.accountIsSelected[i]) {
				// Account is currently selected
				accountButton.setPadding((int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity), (int) (4 * Globals.screenDensity));	// adjust for dark-green border
				overlay = R.drawable.check;
				accountButton.setBackgroundResource(R.drawable.bg_selected_padded);
				
				atLeastOneSelected = true;
			}
			
			accountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Find our index
					ViewGroup parent = (ViewGroup) v.getParent();
					// Every account has a button, added in order, so the button's position in the
					// container is the index into accountIsSelected.
					for (int i = 0; i <= parent.getChildCount(); i++) {
						if (parent.getChildAt(i) == v) {
							// Toggle our selected state
							data.accountIsSelected[i] = !data.accountIsSelected[i];
							
							// Reset accounts availability
							setupAccounts();
							break;
						} // end if -- found this
					} // end for -- loop through buttons to find which one this actually is
				}
			});
			
			// Add the button to our layout
			accountsContainer.addView(accountButton, accountButtonLayout);
			
			// Start loading our icon
			Requester.loadImageIntoView(accountButton, account.iconUrl(), R.drawable.empty_profile_image, new Requester.ImageTransformation(overlay, 22, 26), false);
			
			// This runs on every pass of the loop. After the last account, the button is enabled
			// exactly when some account is selected. With no accounts, its state is left
			// unchanged.
			if (atLeastOneSelected) {
				// enable retweet option
				retweetButton.setEnabled(true);
			} else {
				// disable retweet option as no-one is tweeting
				retweetButton.setEnabled(false);
			}
		} // end for -- loop through accounts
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
	 * Sends the retweet from each selected account using the Requester class,
	 * asking the user for confirmation first where an account requires it.
	 */
	public void performSend() {
		if (Globals.debug) Log.d(TAG, "Send retweet: " + data.text);
		
		// Check to see if the sending should be confirmed w/ the user
		ArrayList<String> accountsThatNeedConfirmation = new ArrayList<String>();
		int i;
		for (i = 0; i < Workspace.accounts().size(); i++) {
			if (data.accountIsSelected[i] && Workspace.accounts().get(i).confirmBeforeSending()) {
				// The accounts needing sign-off are listed as "@" plus the short name and joined
				// by Helper.listToParagraph for the prompt.
				accountsThatNeedConfirmation.add("@" + Workspace.accounts().get(i).shortName());
			}
		}
		
		// When the user confirms, the dialog's positive button calls performSend again with
		// sendingConfirmed set, so the second pass skips the prompt and sends.
		if (accountsThatNeedConfirmation.size() == 0) {
			// no accounts need sign-off, so treat sending as confirmed.
			sendingConfirmed = true;
		} else if (!sendingConfirmed) {
			// some account need sign-off, prompt the user
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.title_confirm_sending);
			alert.setMessage(Globals.getString(R.string.msg_prompt_send_with_account, Helper.listToParagraph(accountsThatNeedConfirmation)));
			alert.setPositiveButton(R.string.button_yes_send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendingConfirmed = true;
					performSend();
				}
			});
			alert.setNegativeButton(R.string.button_no_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Just let the dialog close.
				}
			});
			alert.show();
			
			// ** Truncated because we're currently asking our user for permission to send something.
			// 	  We pick this up again after the user gives permission above.
		}
		
		// On a first pass that showed the prompt, this is still false, so nothing is sent until
		// the user chooses to send.
		if (sendingConfirmed) {
			// User OKd sending (or no need for OK). Send the message off!
			
			// Track the view
			trackView("/compose/retweet_pure");
			
			for (i = 0; i < Workspace.accounts().size(); i++) {
				if (data.accountIsSelected[i]) {
					Account account = Workspace.accounts().get(i);
					
					// A new Message is built for each selected account, so every send gets its own
					// object carrying the original tweet ID.
					Message reposted = new Message(Message.REPOST, "", "");
					reposted.text = data.text;
					reposted.inReplyToStrId = data.originalId;
					
					// Send the message off
					Requester.sendMessage(account, reposted);
				} // end if -- account is selected
			} // end for -- loop through accounts
			
			// return to caller
			activity.finish();
		}
	}
	
	/**
	 * Holds all the app's configuration and instance data that needs to persist
	 * through a config change for this Activity. We save it as a custom-structure
	 * as we need to persist much less data than is contained in a Bundle.
	 */
	protected static class ConfigurationData {
		/** Which account the message should be sent from. Defaults to the account that the message was shown in */
		Account account = null;
		
		/** The original message text */
		String text = null;
		
		/** ID of the original tweet. Required when retweeting. */
		String originalId = null;
		
		/** Whether each account is selected to send the retweet from */
		boolean[] accountIsSelected;
	}
	
} // end class RetweetActivity
