/*
 * Edits an existing Twitter account or creates a new one, then validates, syncs and stores it.
 * onCreate takes an index from the launching intent and works on a clone of that workspace
 * account, or on a blank account when the index is -1. It keeps the account and index in a
 * ConfigurationData that survives rotation, along with any running save. setupContent fills the
 * form from that copy on each resume. The save button starts a SaveChangesTask, which reads the
 * form on the UI thread, checks credentials and syncs follow choices in the background, then
 * writes the account into the workspace and finishes with RESULT_OK, or else shows an error and
 * allows another try.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torledex.droid.api.TwitterAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

public class TwitterAccountEditActivity extends BaseActivity {
	private final static String TAG = "Account Activity";
	protected TextView navigationTitle;
	protected TextView navigationSubTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected EditText loginField;
	protected EditText passwordField;
	protected Button saveButton;
	protected CheckBox confirmSendingCheckBox;
	protected CheckBox followTorledexCheckBox;
	protected CheckBox followHootdroidCheckBox;
	TwitterAccountEditActivity activity = this;
	protected ConfigurationData data = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_account_edit);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationSubTitle = (TextView) findViewById(R.id.top_navigation_subtitle_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		loginField = (EditText) findViewById(R.id.login_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		confirmSendingCheckBox = (CheckBox) findViewById(R.id.confirm_sending_check_box);
		followTorledexCheckBox = (CheckBox) findViewById(R.id.follow_torledex_check_box);
		followHootdroidCheckBox = (CheckBox) findViewById(R.id.follow_hootdroid_check_box);
		saveButton = (Button) findViewById(R.id.save_button);

		navigationTitle.setText("");
		navigationSubTitle.setText("");
		navigationBackButton.setText(R.string.button_cancel);
		navigationComposeButton.setVisibility(View.GONE);
		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.doSave();
			}
		});

		try {
			// Non-null only when the activity is recreated after a configuration change; any
			// exception is ignored and treated as a first start.
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch (Exception e) {
		}

		if (data == null) {
			data = new ConfigurationData();
			Intent intent = getIntent();
			try {
				// -1 means a new account, and it is also the default when the extra is absent.
				data.accountIndex = intent.getIntExtra("account_index", -1);
				if (data.accountIndex > -1) {
					Account account = Workspace.accounts().get(data.accountIndex);
					// Clones so that form edits stay off the workspace entry until the save task
					// puts this clone back at the same index.
					if (account != null && account instanceof TwitterAccount)
						data.account = (TwitterAccount) account.clone();
				} else {
					data.account = null;
				}
				// An index pointing at a null or non-Twitter entry also ends up here, so the
				// screen opens as a blank new account with index -1.
				if (data.account == null) {
					data.account = new TwitterAccount("","");
					data.accountIndex = -1;
				}
			} catch (Exception e) {
				// With account null, setupContent finishes the activity on the next resume.
				data.account = null;
			}

			trackView("/accounts/twitter/edit");
		}
		// A save still running from before a rotation reports to this instance.
		if (data.validator != null) data.validator.attach(this);
	}

	@Override
	public void onResume() {
		if (Globals.debug)
			Log.d(TAG, "onResume");
		super.onResume();

		// Fill in the form
		setupContent();		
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A running save moves to the next instance, which shows the dialog again.
		if (validator != null) validator.dialog.dismiss();
		data.validator = validator;
		return data;
	}

	public void setupContent() {
		// A null account only comes from the exception path in onCreate.
		if (data.account == null) {
			finish();
			return;
		}

		// A negative index is a new account, and the title and button say so; otherwise the title
		// is the account's screen name.
		if (data.accountIndex < 0) {
			navigationTitle.setText(R.string.title_new_account);
			navigationSubTitle.setText(data.account.typeLabel());
			saveButton.setText(R.string.button_add_account);
		} else {
			navigationTitle.setText(data.account.screenName);
			navigationSubTitle.setText(data.account.typeLabel());
			saveButton.setText(R.string.button_save);
		}

		confirmSendingCheckBox.setChecked(data.account.confirmBeforeSending);
		followTorledexCheckBox.setChecked(data.account.followTorledex);
		followHootdroidCheckBox.setChecked(data.account.followHootdroid);
		// Runs on every resume, so the login field and checkboxes return to the values in
		// data.account; the password field is never refilled.
		loginField.setText(data.account.login);
	}

	// used to disable search on the hardware search button
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	SaveChangesTask validator = null;
	public void doSave() {
		// A non-null validator means a save is running, so further taps do nothing until
		// onPostExecute clears it.
		if (validator == null) {
			validator = new SaveChangesTask();
			validator.execute();
		}
	}

	private class SaveChangesTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Replaced by attach when the activity is recreated, so callbacks reach the live instance.
		 */
		TwitterAccountEditActivity activity = TwitterAccountEditActivity.this;
		AlertDialog dialog;
		String   login;
		String   password;
		String   errorMessage = null;
		boolean confirmBeforeSending;
		boolean followTorledex;
		boolean followHootdroid;

		@Override
		protected void onPreExecute() {
			// read the form data
			login = loginField.getText().toString();
			// The form is copied here on the UI thread so that doInBackground works only from
			// these fields and never reads the views.
			password = passwordField.getText().toString();
			confirmBeforeSending = confirmSendingCheckBox.isChecked();
			followTorledex = followTorledexCheckBox.isChecked();
			followHootdroid = followHootdroidCheckBox.isChecked();

			// show the dialog
			if (activity.data.accountIndex < 0 || password.length() > 0)
				dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_validating_credentials), true);
			else
				dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_saving_changes), true);
		}

		void attach(TwitterAccountEditActivity activity) {
			// Called from the new instance's onCreate; the old dialog was dismissed in
			// onRetainNonConfigurationInstance, so a fresh one is shown using the same message
			// rule as onPreExecute.
			this.activity = activity;
			activity.validator = this;
			dialog = ProgressDialog.show(activity, "", Globals.getString(activity.data.accountIndex < 0 || password.length() > 0
					? R.string.msg_validating_credentials : R.string.msg_saving_changes), true);
		}

		protected Boolean doInBackground(Void... unused) {
			boolean ok = true;
			try {
				// Credentials are checked for a new account, or when a password was typed; editing
				// with an empty password keeps the stored login and token and skips validation.
				if (activity.data.accountIndex < 0 || password.length() > 0) {
					// set the account data
					activity.data.account.login =login;
					activity.data.account.password =password;
					// The stored token would pass validate() whatever was typed, so the check
					// signs in again; a failed check gives the old token back.
					String token = activity.data.account.accessToken, secret = activity.data.account.accessSecret;
					activity.data.account.setOAuthCredentials(null, null);

					// validate
					if (ok && activity.data.account.validate())
						ok = true;
					else {
						ok = false;
						activity.data.account.setOAuthCredentials(token, secret);
					}
				}
				// save changes
				if (ok) {
					activity.data.account.confirmBeforeSending = confirmBeforeSending;

					// sync local friendship status with remote.
					if (!activity.data.account.followTorledex && followTorledex) {
						TwitterAPI.TwitterResponse response = activity.data.account.twitterAPI().createFriendship("torledex");
						if (response.isOk())
							activity.data.account.followTorledex = true;
					} else if (activity.data.account.followTorledex && !followTorledex) {
						TwitterAPI.TwitterResponse response = activity.data.account.twitterAPI().destroyFriendship("torledex");
						if (response.isOk())
							activity.data.account.followTorledex = false;
					}

					// sync local app account friendship status with remote.
					if (!activity.data.account.followHootdroid && followHootdroid) {
						TwitterAPI.TwitterResponse response = activity.data.account.twitterAPI().createFriendship("hootdroid");
						if (response.isOk())
							activity.data.account.followHootdroid = true;
					} else if (activity.data.account.followHootdroid && !followHootdroid) {
						TwitterAPI.TwitterResponse response = activity.data.account.twitterAPI().destroyFriendship("hootdroid");
						if (response.isOk())
							activity.data.account.followHootdroid = false;
					}
					
					// update syncing with the service account if we're logged in
					if(Workspace.torleDexAccount()!=null) {
						// A failure here returns before the workspace is changed or saved, and
						// onPostExecute shows errorMessage; a null message falls through to the
						// generic dialog.
						if (!Workspace.torleDexAccount().updateAccount(activity.data.account))
						{
							errorMessage = Workspace.torleDexAccount().lastErrorMessage;

							return new Boolean(false);
						}
					}

					// An existing account replaces its entry at the same index; a new one is
					// appended and gets its own tab.
					if(activity.data.accountIndex >= 0){
						Workspace.accounts().set(activity.data.accountIndex, activity.data.account);
					}
					else{
						Workspace.accounts().add(activity.data.account);
						Workspace.newTabFor(activity.data.account);
					}

					Workspace.save();
				}

			} catch (Exception e) {
				Log.e(TAG, "Error saving account changes", e);
				// Any exception counts as a failed save; with errorMessage null, the user sees the
				// invalid-credentials dialog.
				ok = false;
			}
			return new Boolean(ok);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			dialog.dismiss();
			if (ok != null && ok) {
				activity.setResult(RESULT_OK);
				activity.finish();
			} 
			else if(errorMessage != null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setMessage(errorMessage)
				.setNeutralButton(R.string.button_ok, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				
				builder.create().show();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle(R.string.msg_could_not_connect)
				.setMessage(R.string.msg_invalid_credentials)
				.setNeutralButton(R.string.button_ok, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				
				builder.create().show();
			}
			// Cleared on both outcomes so doSave can start another attempt.
			activity.validator = null;
		}
	}
	
	/**
	 * Holds what must survive a rotation: the working copy, its index in Workspace.accounts() or
	 * -1, and a running save task.
	 */
	protected static class ConfigurationData {
		TwitterAccount account;
		int accountIndex;
		SaveChangesTask validator;
	}
}
