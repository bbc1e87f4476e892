/*
 * Base class for every screen shown here. It registers the activity with Globals, runs the
 * analytics manager through the activity lifecycle and offers view and event tracking. On each
 * stop it also calls Globals.shutdown. verifyAccountLimits shows a blocking dialog when the
 * workspace has too many accounts and lets the user manage accounts, upgrade or leave.
 */
package com.torledex.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Workspace;
import com.medialets.android.analytics.MMAnalyticsManager;
import com.medialets.android.analytics.MMEvent;

public abstract class BaseActivity extends Activity {

	private MMAnalyticsManager medialets = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setContext(this);
		medialets = MMAnalyticsManager.sharedInstance(this);
		// Analytics start only when the "send_usage_data" preference is true, which is the
		// default. Resume, pause, stop and tracking check only for a non-null manager, not the
		// preference.
		if(medialets != null && Globals.preferences.getBoolean("send_usage_data", true)) {
			medialets.start(Globals.getMedialetsAppId(), Globals.versionName, false);
			medialets.registerExceptionHandler();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(medialets != null) {
			medialets.resume();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(medialets != null) {
			medialets.pause();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop of any subclass, not only when the app closes.
		Globals.shutdown(this);
		if(medialets != null) {
			medialets.stop();
		}
	}
	
	public void trackView(String viewName) {
		if(medialets != null) {
			MMEvent event = new MMEvent(viewName);
			medialets.trackEvent(event);
		}
	}
	
	public void trackEvent(String category, String name) {
		if(medialets != null) {
			// Category and name are joined with a colon, so trackEvent("account", "delete") sends
			// "account:delete".
			MMEvent event = new MMEvent(category + ":" + name);
			medialets.trackEvent(event);
		}
	}
	
	/**
	 * Points at the dialog only while it is open; every button and the cancel handler reset it to
	 * null.
	 */
	AlertDialog accountLimitsDialog = null;
	
	/**
	 * Returns at once with false when the workspace is over its limit; the dialog is handled
	 * later, so a caller getting false should stop what it was doing.
	 */
	public boolean verifyAccountLimits() {
		boolean ok = true;
		if(!Workspace.verifyAccountLimits()) {
			ok = false;
			accountLimitsDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_too_many_accounts)
				.setMessage(Globals.getString(R.string.msg_too_many_accounts, Workspace.maximumNumberOfAccounts()))
				.setPositiveButton(R.string.button_manage_accounts, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accountLimitsDialog = null;
						dialog.dismiss();
		        		// Opens the account editor on top of the current activity without
		        		// finishing it.
		        		Intent i = new Intent(BaseActivity.this, com.torledex.droid.AccountsEditActivity.class);
		        		BaseActivity.this.startActivity(i);
					}
				})
				.setNeutralButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accountLimitsDialog = null;
						dialog.dismiss();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.torledex.droid.full")));
					}
				})
				.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						accountLimitsDialog = null;
						dialog.dismiss();
						// Close and cancel both finish the activity that asked for the check.
						BaseActivity.this.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						accountLimitsDialog = null;
						dialog.dismiss();
						BaseActivity.this.finish();
					}
				})
				.show();
		}
		return ok;
	}
}
