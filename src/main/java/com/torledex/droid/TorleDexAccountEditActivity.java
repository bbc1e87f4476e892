/*
 * Signs the user in to the service account and imports its settings. onCreate either reuses the
 * ConfigurationData kept across a rotation or starts one from Workspace.torleDexAccount(). The
 * login button replaces data.account with one built from the fields and runs ValidateAccountTask,
 * which calls importSettings off the main thread. On success the task saves Workspace and returns
 * RESULT_OK. On failure it shows an invalid-credentials alert and the screen stays open.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.Workspace;

/**
 * Signs in to TorleDex and imports its accounts and tabs, as the wizard's login does. On success
 * it saves the workspace and returns to the accounts screen.
 */
public class TorleDexAccountEditActivity extends BaseActivity {

	private final static String TAG = "TorleDex Account Activity";

	protected TextView navigationTitle;
	protected TextView navigationSubTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected EditText emailField;
	protected EditText passwordField;
	protected Button loginButton;

	TorleDexAccountEditActivity activity = this;
	protected ConfigurationData data = null;
	/**
	 * Non-null while a check runs. It is set and cleared only on the main thread.
	 */
	ValidateAccountTask validator = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_torledex_account_edit);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationSubTitle = (TextView) findViewById(R.id.top_navigation_subtitle_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

		emailField = (EditText) findViewById(R.id.email_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		loginButton = (Button) findViewById(R.id.save_button);

		navigationTitle.setText(R.string.label_torledex_account);
		navigationSubTitle.setText("");
		navigationBackButton.setText(R.string.button_cancel);
		navigationComposeButton.setVisibility(View.GONE);

		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				activity.finish();
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.doLogin();
			}
		});

		// Any failure here counts as no retained data.
		try {
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch(Exception ignore) { /* ignore */ }

		if(data == null) {
			data = new ConfigurationData();
			data.account = Workspace.torleDexAccount();
			// Prefilled once with the signed-in email; a rotation keeps what was typed.
			if(data.account != null) emailField.setText(data.account.email);

			trackView("/accounts/torledex/edit");
		}
	}

	@Override
	public void onResume() {
		if(Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		if(Globals.debug) Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		if(Globals.debug) Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return data;
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}

	public void doLogin() {
		// Rebuilt from the fields on every tap, before the guard below, so data.account always
		// holds the last values typed.
		data.account = new TorleDexAccount(emailField.getText().toString(), passwordField.getText().toString());
		// validator is non-null while a check is running, so further taps start no second task.
		if(validator == null) {
			validator = new ValidateAccountTask();
			validator.execute();
		}
	}

	/**
	 * Holds the account being signed in across a rotation.
	 */
	protected static class ConfigurationData {
		TorleDexAccount account;
	}

	private class ValidateAccountTask extends AsyncTask<Void, Void, Boolean> {
		AlertDialog dialog;
		protected void onPreExecute() {
			dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_validating_credentials), true);
		}

		/**
		 * An exception ends the same way as a false result: the task returns false and the user
		 * sees the same alert.
		 */
		protected Boolean doInBackground(Void...voids) {
			try {
				if(activity.data.account.importSettings()) return new Boolean(true);
			} catch(Exception e) {
				Log.e(TAG, "Error validating torledex account", e);
			}
			return new Boolean(false);
		}

		protected void onPostExecute(Boolean ok) {
			dialog.dismiss();
			if(ok != null && ok) {
				// Workspace is saved only after importSettings succeeds, and here it is saved on
				// the main thread.
				Workspace.save();
				activity.setResult(RESULT_OK);
				activity.finish();
			}else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.msg_could_not_connect).setMessage(R.string.msg_invalid_credentials)
					.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
			// Cleared after either outcome, so the button can start another check.
			activity.validator = null;
		}
	}
}
