/*
 * Lets the user connect a Facebook account and store it in the workspace. onCreate builds a
 * ConfigurationData holding either a clone of the account at the intent's index or a new blank
 * account, and after a rotation it reuses the retained one. onResume fills the form from that
 * data. The connect button opens an authorize page in a WebView dialog, and handleRedirect puts
 * the returned token on the clone. The save button runs SaveChangesTask, which validates the
 * clone, syncs it with the signed-in service account if there is one, then replaces or adds it in
 * Workspace and saves.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torledex.droid.api.FacebookAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.FacebookAccount;
import com.torledex.droid.model.Workspace;

import java.net.URLEncoder;

/**
 * Edits a clone of an existing Facebook account, or a new blank one. Connect gets an access token
 * from Facebook's OAuth page in a WebView; Workspace is written only after a successful save.
 */
public class FacebookAccountEditActivity extends BaseActivity {
	private final static String TAG = "Facebook Account Activity";
	/** Facebook sends the browser here with the token in the fragment; the WebView never loads it. */
	static final String REDIRECT_URI = "http://www.facebook.com/connect/login_success.html";
	protected TextView navigationTitle;
	protected TextView navigationSubTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected Button connectButton;
	protected Button saveButton;
	protected CheckBox confirmSendingCheckBox;
	protected Dialog connectDialog;
	protected WebView connectWebView;
	/**
	 * The anonymous listeners and the inner task reach this instance through activity instead of a
	 * qualified this.
	 */
	FacebookAccountEditActivity activity = this;
	/**
	 * Shared by the form, the connect dialog and the save task, and handed back across a rotation
	 * by onRetainNonConfigurationInstance.
	 */
	protected ConfigurationData data = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_account_edit);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationSubTitle = (TextView) findViewById(R.id.top_navigation_subtitle_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		connectButton = (Button) findViewById(R.id.connect_button);
		confirmSendingCheckBox = (CheckBox) findViewById(R.id.confirm_sending_check_box);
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

		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.doConnect();
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.doSave();
			}
		});

		// A ClassCastException or any other failure here is swallowed and treated as no retained
		// data, so fresh data is built below.
		try {
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch (Exception e) {
		}

		// Only a first start builds data and records the page view. After a rotation the retained
		// clone is kept as it is, with any token already set on it.
		if (data == null) {
			data = new ConfigurationData();
			Intent intent = getIntent();
			try {
				// A value of -1, or a missing extra, means a new account. Otherwise it is an index
				// into Workspace.accounts().
				data.accountIndex = intent.getIntExtra("account_index", -1);
				if (data.accountIndex > -1) {
					Account account = Workspace.accounts().get(data.accountIndex);
					// Editing a clone leaves the stored account untouched if the user cancels. A
					// non-Facebook account at this index falls through to a new blank account.
					if (account != null && account instanceof FacebookAccount)
						data.account = (FacebookAccount) account.clone();
				} else {
					data.account = null;
				}
				// Covers index -1 and also an index whose entry is null or not a Facebook account.
				// Resetting the index to -1 makes a later save add a new account instead of
				// overwriting that entry.
				if (data.account == null) {
					data.account = new FacebookAccount();
					data.accountIndex = -1;
				}
			} catch (Exception e) {
				// Any failure, such as an out-of-range index, leaves account null, and
				// setupContent then closes the screen.
				data.account = null;
			}

			trackView("/accounts/facebook/edit");
		}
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
		return data;
	}

	/**
	 * Runs on every resume, so the titles and check box are refreshed each time the screen
	 * returns. A null account, left by a failed onCreate, closes the screen instead of filling the
	 * form.
	 */
	public void setupContent() {
		if (data.account == null) {
			finish();
			return;
		}

		if (data.accountIndex < 0) {
			navigationTitle.setText(R.string.title_new_account);
			navigationSubTitle.setText(data.account.typeLabel());
			saveButton.setText(R.string.button_add_account);
		} else {
			navigationTitle.setText(data.account.fullName);
			navigationSubTitle.setText(data.account.typeLabel());
			saveButton.setText(R.string.button_save);
		}

		// Set from the account on every resume. The form value is written back to the account only
		// by a successful save.
		confirmSendingCheckBox.setChecked(data.account.confirmBeforeSending);
	}

	// used to disable search on the hardware search button
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Opens Facebook's authorize page in a dialog. The redirect to REDIRECT_URI carries the token
	 * in its fragment and closes the dialog.
	 */
	public void doConnect() {
		// Globals.server may swap the host part when the torledex.servers property is set. The
		// scope is the required permissions joined by commas: permissions a and b give scope=a,b.
		String url = Globals.server("https://graph.facebook.com/") + "oauth/authorize?client_id=" + FacebookAPI.getClientId()
				+ "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI) + "&scope=" + TextUtils.join(",", FacebookAPI.getRequiredPermissions())
				+ "&type=user_agent&display=touch";
		connectWebView = new WebView(activity);
		connectWebView.getSettings().setJavaScriptEnabled(true);
		// Both hooks go through handleRedirect. shouldOverrideUrlLoading catches redirects the
		// WebView asks about, and onPageStarted stops a redirect load that started anyway, so the
		// redirect page is never shown.
		connectWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return activity.handleRedirect(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (activity.handleRedirect(url))
					view.stopLoading();
			}
		});
		connectDialog = new Dialog(activity);
		connectDialog.setContentView(connectWebView);
		connectDialog.show();
		connectWebView.loadUrl(url);
	}

	/**
	 * Takes access_token from the fragment of a redirect to REDIRECT_URI. Other URLs load as usual.
	 */
	boolean handleRedirect(String url) {
		if (url == null || !url.startsWith(REDIRECT_URI))
			return false;
		// Turning '#' into '?' lets Uri read the fragment as a query:
		// ...login_success.html#access_token=abc becomes ...login_success.html?access_token=abc,
		// which gives abc.
		String token = Uri.parse(url.replace('#', '?')).getQueryParameter("access_token");
		// An absent or empty token leaves the account's credentials as they were. The dialog still
		// closes, so a refused login just returns to the form.
		if (token != null && token.length() > 0)
			data.account.setOAuthCredentials(token);
		connectDialog.dismiss();
		return true;
	}

	/**
	 * Non-null while a save task runs. It is set in doSave and cleared in onPostExecute, both on
	 * the main thread.
	 */
	SaveChangesTask validator = null;
	public void doSave() {
		// This guard allows only one save task at a time. onPostExecute clears it.
		if (validator == null) {
			validator = new SaveChangesTask();
			validator.execute();
		}
	}

	/**
	 * Runs validation and storage off the main thread. The check box is read in onPreExecute on
	 * the main thread. onPostExecute then either closes with RESULT_OK, shows the sync error, or
	 * shows an invalid-credentials alert.
	 */
	private class SaveChangesTask extends AsyncTask<Void, Void, Boolean> {
		AlertDialog dialog;
		/**
		 * Set only when the service account refuses the update. It decides which alert
		 * onPostExecute shows.
		 */
		String   errorMessage = null;
		boolean confirmBeforeSending;

		@Override
		protected void onPreExecute() {
			// read the form data
			confirmBeforeSending = confirmSendingCheckBox.isChecked();

			// show the dialog
			dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_validating_credentials), true);
		}

		protected Boolean doInBackground(Void... unused) {
			// If validate throws, ok stays false and errorMessage stays null, so the user sees the
			// invalid-credentials alert.
			boolean ok = false;
			try {
				// validate the token and refresh the name
				ok = activity.data.account.validate();
				// save changes
				if (ok) {
					// The check-box value goes onto the clone only after validation passes, so it
					// is part of what is synced and stored.
					activity.data.account.confirmBeforeSending = confirmBeforeSending;

					// update syncing with the service account if we're logged in
					if(Workspace.torleDexAccount()!=null) {
						// A refused update returns before Workspace is touched, so the stored
						// accounts stay unchanged and errorMessage is shown.
						if (!Workspace.torleDexAccount().updateAccount(activity.data.account))
						{
							errorMessage = Workspace.torleDexAccount().lastErrorMessage;

							return new Boolean(false);
						}
					}

					if(activity.data.accountIndex >= 0){
						// An existing index is replaced by the edited clone. A new account is
						// added and gets its own tab.
						Workspace.accounts().set(activity.data.accountIndex, activity.data.account);
					}
					else{
						Workspace.addAccount(activity.data.account);
						Workspace.newTabFor(activity.data.account);
					}

					// Runs after either branch and persists the change from this background
					// thread.
					Workspace.save();
				}

			} catch (Exception e) {
				Log.e(TAG, "Error saving account changes", e);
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
			// Cleared last so that a later tap on save can start a new task.
			activity.validator = null;
		}
	}
	
	/**
	 * Holds the edited clone and its index across a rotation.
	 */
	protected static class ConfigurationData {
		FacebookAccount account;
		int accountIndex;
	}
}
