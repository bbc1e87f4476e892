/*
 * Runs the signup step. doSignup checks the form locally and, when every check passes, starts a
 * background task. The task creates the account, then empties the workspace's accounts and tabs
 * and stores the new account in their place. On success it saves and opens the streams; on failure
 * it shows the error the model left in TorleDexAccount.signupError. As in the login step, the
 * account and the running task travel in a ConfigurationData across a configuration change, and
 * the task is re-attached to the new instance. signupTask is non-null only while a signup runs.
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
import android.widget.Toast;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.Workspace;

/**
 * Signup step of the wizard. It creates a TorleDex account from the form in the background. Skip
 * goes straight to the streams without an account.
 */
public class WizardSignupActivity extends BaseActivity {

	private final static String TAG = "WizardSignup Activity";

	protected TextView navigationTitle;
    protected TextView navigationSubTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected EditText nameField;
    protected EditText emailField;
    protected EditText passwordField;
    protected EditText confirmField;
	protected Button signupButton;
	protected Button skipButton;

	/**
	 * Lets the anonymous listeners reach this activity without writing WizardSignupActivity.this.
	 */
	WizardSignupActivity activity = this;
	protected ConfigurationData data = null;
    SignupTask signupTask = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_wizard_signup);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationSubTitle = (TextView) findViewById(R.id.top_navigation_subtitle_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

        nameField = (EditText) findViewById(R.id.name_field);
		emailField = (EditText) findViewById(R.id.email_field);
		passwordField = (EditText) findViewById(R.id.password_field);
		confirmField = (EditText) findViewById(R.id.confirm_field);

		signupButton = (Button) findViewById(R.id.signup_button);
		skipButton = (Button) findViewById(R.id.skip_button);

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

        signupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.doSignup();
			}
		});

        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
           	    Intent i = new Intent(activity, StreamsActivity.class);
           	    // Skipping passes start_with_tabs to the streams, which the successful signup path
           	    // does not.
           	    i.putExtra("start_with_tabs", true);
                activity.startActivity(i);
                // The wizard is finished after the streams are opened.
                activity.finish();
            }
        });

        try {
            data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch(Exception ignore) { /* ignore */ }

        if(data == null) {
            data = new ConfigurationData();
            data.account = Workspace.torleDexAccount();

            // The view is tracked only on a fresh start, not when retained data was reused.
            trackView("/wizard/signup");
        }
        // A signup still running from before a rotation reports to this instance.
        if(data.signupTask != null) data.signupTask.attach(this);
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
	    // A running signup moves to the next instance, which shows the dialog again.
	    if(signupTask != null) signupTask.dialog.dismiss();
	    // The task is null here when no signup is running, so the next instance re-attaches
	    // nothing.
	    data.signupTask = signupTask;
	    return data;
	}

	public void setupContent() {
	}

	@Override
	public boolean onSearchRequested() {
	    // Returning false ignores the search key on this screen.
	    return false;
	}

    public void doSignup() {
        String msg = null;

    	// The checks run in order and only the first failure is reported. For example, an empty
    	// name with mismatched passwords shows only the name message. A task starts only when
    	// every check passes and no task is running.
    	if(nameField.getText().toString().length() == 0) {
    		msg = Globals.getString(R.string.msg_name_required);
      	}else if(emailField.getText().toString().length() == 0) {
    		msg = Globals.getString(R.string.msg_email_required);
    	}else if(passwordField.getText().toString().length() == 0) {
    		msg = Globals.getString(R.string.msg_password_required);
    	}else if(!passwordField.getText().toString().equals(confirmField.getText().toString())) {
    		msg = Globals.getString(R.string.msg_password_does_not_match);
    	}else if(signupTask == null) {
            signupTask = new SignupTask();
            signupTask.execute();
        }

        // A message appears only for a failed check. A tap while a signup is running leaves msg
        // null and does nothing.
        if(msg != null) {
             Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

	protected static class ConfigurationData {
	    TorleDexAccount account;
	    SignupTask signupTask;
	}

    /**
     * Creates the account off the UI thread. Its activity field points at whichever instance
     * currently shows the screen, and attach updates it after a rotation.
     */
    private class SignupTask extends AsyncTask<Void, Void, Boolean> {
        WizardSignupActivity activity = WizardSignupActivity.this;
        AlertDialog dialog;
        protected void onPreExecute() {
            dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_signing_up), true);
        }

        void attach(WizardSignupActivity activity) {
            this.activity = activity;
            activity.signupTask = this;
            // A new dialog is needed because the previous instance dismissed its own in
            // onRetainNonConfigurationInstance.
            dialog = ProgressDialog.show(activity, "", Globals.getString(R.string.msg_signing_up), true);
        }

        protected Boolean doInBackground(Void...voids) {
    		try {
                // The fields are read when the background task runs, not when the button was
                // tapped, from the screen the button was on.
                TorleDexAccount account = TorleDexAccount.signup(nameField.getText().toString(),
                    emailField.getText().toString(), passwordField.getText().toString());
    			// A null account without an exception is also treated as failure and falls through
    			// to false.
    			if(account != null) {
    			    // On success the workspace's existing accounts and tabs are emptied before the
    			    // new account is stored.
    			    Workspace.accounts().clear();
    			    Workspace.tabs().clear();
                    Workspace.setTorleDexAccount(account);
                    return new Boolean(true);
                }
            } catch(Exception e) {
                Log.e(TAG, "Error during signup", e);
            }
            return new Boolean(false);
        }

        protected void onPostExecute(Boolean ok) {
        	// The progress dialog is closed before either outcome is handled.
        	dialog.dismiss();
            if(ok != null && ok) {
                // Persists the workspace changes made in doInBackground.
                Workspace.save();

                Intent i = new Intent(activity, StreamsActivity.class);
                // Unlike Skip, this intent carries no start_with_tabs extra.
                activity.startActivity(i);
                activity.finish();

            }else {
        		// The reason comes from the static TorleDexAccount.signupError. When that is
        		// null, a generic message is shown.
        		String error = TorleDexAccount.signupError;
        		if(error == null) error = Globals.getString(R.string.msg_unknown_error);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.msg_could_not_signup).setMessage(error)
                       .setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                });
                builder.create().show();
            }
            // Cleared last so that a later tap can start a new signup.
            activity.signupTask = null;
        }
    }
}
