/*
 * Runs the login step. The login button builds an account from the email and password fields and
 * starts a background check. The check's result either saves the workspace and opens the streams
 * with tabs, or shows an error dialog. The account and the running check are kept in a
 * ConfigurationData handed to the next instance across a configuration change, where the task is
 * re-attached so its dialog and result go there. The validator field is non-null while a check
 * runs, which keeps a second tap from starting another.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.Workspace;

/**
 * Login step of the wizard. It checks the typed TorleDex credentials in the background. On
 * success it saves the workspace and opens the streams; it also links to signup.
 */
public class WizardActivity extends BaseActivity {

	private final static String TAG = "Wizard Activity";

	protected TextView navigationTitle;
    protected TextView navigationSubTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected EditText emailField;
	protected EditText passwordField;
	protected Button loginButton;
	protected Button signupButton;

	/**
	 * Lets the anonymous listeners reach this activity without writing WizardActivity.this.
	 */
	WizardActivity activity = this;
	protected ConfigurationData data = null;
	ValidateAccountTask validator = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_wizard_welcome);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationSubTitle = (TextView) findViewById(R.id.top_navigation_subtitle_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

		emailField = (EditText) findViewById(R.id.email_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		
		loginButton = (Button) findViewById(R.id.login_button);
        signupButton = (Button) findViewById(R.id.signup_button);

		navigationTitle.setText(R.string.title_welcome);
		// The back and compose buttons are hidden on this screen.
		navigationBackButton.setVisibility(View.GONE);
		navigationComposeButton.setVisibility(View.GONE);
		
		// The soft keyboard is not opened automatically when the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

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

	    signupButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			   Intent i = new Intent(activity, WizardSignupActivity.class);
			   activity.startActivity(i);
		    }
	    });

        try {
            data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch(Exception ignore) { /* ignore */ }

        if(data == null) {
            data = new ConfigurationData();
            // Starts from the stored TorleDex account. doLogin replaces it with one built from
            // the typed fields.
            data.account = Workspace.torleDexAccount();

            // The view is tracked only on a fresh start, not when retained data was reused.
            trackView("/wizard/login");
        }
        // A check still running from before a rotation reports to this instance.
        if(data.validator != null) data.validator.attach(this);
	}

	@Override
	public void onResume() {
		if(Globals.debug) Log.d(TAG, "onResume");
		super.onResume();

		setupContent();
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
	    // A running check moves to the next instance, which shows the dialog again.
	    if(validator != null) validator.dialog.dismiss();
	    // The task is null here when no check is running, so the next instance re-attaches
	    // nothing.
	    data.validator = validator;
	    return data;
	}

	public void setupContent() {
	}

	@Override
	public boolean onSearchRequested() {
	    // Returning false ignores the search key on this screen.
	    return false;
	}

    public void doLogin() {
        // The account is rebuilt from the fields on every tap; a new check starts only when none
        // is running.
        data.account = new TorleDexAccount(emailField.getText().toString(), passwordField.getText().toString());
        if(validator == null) {
            validator = new ValidateAccountTask();
            validator.execute();
        }
    }

	protected static class ConfigurationData {
	    TorleDexAccount account;
	    ValidateAccountTask validator;
	}

    /**
     * Validates the account off the UI thread. Its activity field points at whichever instance
     * currently shows the screen, and attach updates it after a rotation.
     */
    private class ValidateAccountTask extends AsyncTask<Void, Void, Boolean> {
        WizardActivity activity = WizardActivity.this;
        AlertDialog dialog;
        protected void onPreExecute() {
            dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_validating_credentials), true);
        }

        void attach(WizardActivity activity) {
            this.activity = activity;
            activity.validator = this;
            // A new dialog is needed because the previous instance dismissed its own in
            // onRetainNonConfigurationInstance.
            dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_validating_credentials), true);
        }

        protected Boolean doInBackground(Void...voids) {
            try {
                // Success requires importSettings to return true; an exception counts as failure
                // and is logged.
                if(activity.data.account.importSettings()) return new Boolean(true);
            } catch(Exception e) {
                Log.e(TAG, "Error validating torledex account", e);
            }
            return new Boolean(false);
        }

        protected void onPostExecute(Boolean ok) {
        	dialog.dismiss();
            // ok is null-checked before it is unboxed.
            if(ok != null && ok) {
                Workspace.save();

                Intent i = new Intent(activity, StreamsActivity.class);
                i.putExtra("start_with_tabs", true);
                activity.startActivity(i);
                // The wizard is finished after the streams are opened.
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
            // Cleared last so that a later tap can start a new check.
            activity.validator = null;
        }
    }
}
