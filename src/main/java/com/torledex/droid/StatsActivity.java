/*
 * Shows ow.ly click stats for one Twitter account at a time, with a row of account buttons to
 * switch between them. onCreate wires the views and restores or builds a ConfigurationData that
 * holds the selected account, and onRetainNonConfigurationInstance hands it back across rotations.
 * Every onResume and every account tap calls setupContent. setupContent rebuilds the account row
 * and then shows a non-pro notice, a select-an-account message, the cached stats list or a loading
 * state. The loading state starts LoadStatsMessagesTask, whose completion calls setupContent
 * again, and backgroundTaskRunning keeps to one such task at a time.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;

/**
 * The stats activity lets a user view currently-in-use ow.ly stats for their account
 */
public class StatsActivity extends BaseActivity {
	private static final String TAG = "Stats Activity";

	/**
	 * The selected account is kept outside the activity, so a rotation restores it instead of
	 * working it out again from the intent.
	 */
	protected static class ConfigurationData {
		Account selectedAccount = null;
	}
	protected ViewGroup accountsContainer;
	protected TextView noStatsTextView;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected TextView navigationTitle;
	protected MessageListView listView;
	
	boolean contentHasBeenSetup = false;
	/**
	 * Lets the anonymous listeners below refer to the activity.
	 */
	StatsActivity activity = this;
	
    protected LayoutInflater inflater;
    protected ConfigurationData data = null;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_stats);

        navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
                
        navigationTitle.setText(R.string.title_stats);
        navigationBackButton.setText(R.string.button_back);
        
        accountsContainer = (ViewGroup) findViewById(R.id.accounts_container);
        listView = (MessageListView) findViewById(R.id.messages);
        noStatsTextView = (TextView) findViewById(R.id.info);

        listView.setDetailsActivityClass(StatsDetailsActivity.class);
        
        inflater = LayoutInflater.from(this);
        
        navigationBackButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.finish();
                    }
                });

        navigationComposeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ComposeActivity.class);
                        // The account name is sent along only when an account is selected.
                        if (data.selectedAccount != null) {
                            intent.putExtra("account", data.selectedAccount.name());
                        }
                    	activity.startActivity(intent);
                    }
                }
        );
        
        // A failed restore or cast is swallowed and leaves data null, so fresh data is built
        // below.
        try {
            data = (ConfigurationData) getLastNonConfigurationInstance();
        }
        catch (Exception e) { }
        
        // Create the data object in order to persist it over screen rotations
        if (data == null) {
        	// Create the data object
            data = new ConfigurationData();

			// Check to see if a selected account was passed to this activity
			Intent intent = getIntent();
        	// An account named in the intent wins; if the lookup yields null, the next step falls
        	// back to the last account used.
        	if (intent.hasExtra("account")) {
                data.selectedAccount = Workspace.account(intent.getStringExtra("account"));
        	}

        	// If no account was passed to the activity, set it to the last account used
            if (data.selectedAccount == null) {
                data.selectedAccount = Globals.lastAccountUsed();
            }

            // Tracked only when data is created fresh, so a rotation that restores data does not
            // count the view again.
            trackView("/stats/index");
    	}

    }
    
    
    @Override
    public void onResume() {
        if (Globals.debug) Log.d(TAG, "onResume");
        super.onResume();

        // Redrawn on every resume, so stats loaded meanwhile or a changed account list show up.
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

    
    @Override
    public Object onRetainNonConfigurationInstance() {
        return data;
    }

    
    /**
     * Each call rebuilds the account row first and then leaves exactly one of listView and
     * noStatsTextView visible. The non-pro branch builds and shows a new dialog on every call,
     * including after each account tap.
     */
    public void setupContent() {
        setupAccounts();
        
        if (Globals.pro == false) {
            // If the user is not pro, tell them that stats are only available for pro users
            noStatsTextView.setText(R.string.msg_no_stats);
            listView.setVisibility(View.GONE);
            noStatsTextView.setVisibility(View.VISIBLE);
                        
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(Globals.getString(R.string.msg_no_stats_unless_pro));
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {        
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.torledex.droid.app")));
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else if (data.selectedAccount == null || !(data.selectedAccount instanceof TwitterAccount)) {
            // Reached by a pro user with no selection or with a non-Twitter account, since only
            // TwitterAccount has owlyMessages.
            noStatsTextView.setText(R.string.msg_select_an_account);
            listView.setVisibility(View.GONE);
            noStatsTextView.setVisibility(View.VISIBLE);
        }
        else {
            TwitterAccount account = (TwitterAccount) data.selectedAccount;
            // A non-null list is drawn as it is, and an empty one is shown as the no-stats
            // message; null starts a background load.
            if (account.owlyMessages() != null) {
                listView.clearTopNotice();

                if (account.owlyMessages().messages.size() > 0) {
                	listView.adapter.setMessageList(account.owlyMessages());
                    listView.setVisibility(View.VISIBLE);
                    noStatsTextView.setVisibility(View.GONE);
                }
	            else {
	                noStatsTextView.setText(R.string.msg_no_stats);
	                listView.setVisibility(View.GONE);
	                noStatsTextView.setVisibility(View.VISIBLE);
	            }
            }
            else {
                // The adapter is cleared so a previous account's list does not show under the
                // loading notice.
                listView.adapter.setMessageList(null);
                listView.showTopNoticeLoading();
                listView.setVisibility(View.VISIBLE);
                noStatsTextView.setVisibility(View.GONE);
                // The load is guarded, so repeated setupContent calls during a load start no
                // second task.
                loadStatsMessages();
            }
        }
    }
    
    
    /**
     * Sizes are in dp and scaled by screen density. At density 1.5, margin 4 becomes 6 px, padding
     * 6 becomes 9 px and the 40 dp button becomes 60 px. The casts truncate, so at 1.33 the button
     * is 53 px.
     */
    public void setupAccounts() {
        int margin = 4;
        int padding = 6;
    	int width = 40;
        
        int finalMargin = (int) (margin * Globals.screenDensity);
        int finalPadding = (int) (padding * Globals.screenDensity);
    	int finalWidth = (int) (width * Globals.screenDensity);
    	
    	// One LayoutParams object is shared by every button; the left margin uses the padding
    	// value and the right margin is a fixed 2 dp.
    	LinearLayout.LayoutParams accountButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        accountButtonLayout.setMargins(
                finalPadding, 
                finalMargin, 
                (int) (2 * Globals.screenDensity), 
                finalMargin);
        
        // Cleared first so repeated calls do not stack duplicate buttons.
        accountsContainer.removeAllViews();
        for (final Account account : Workspace.accounts()) {
            // Only Twitter accounts get a button, which matches the accounts setupContent can show
            // stats for.
            if (account instanceof TwitterAccount) {
                ImageView accountButton = new ImageView(this);
                accountButton.setMinimumHeight(finalWidth);
                accountButton.setMinimumWidth(finalWidth);
                accountButton.setMaxHeight(finalWidth);
                accountButton.setMaxWidth(finalWidth);
                accountButton.setScaleType(ImageView.ScaleType.FIT_XY);
                accountButton.setAdjustViewBounds(true);
                accountButton.setPadding(finalPadding, finalPadding, finalPadding, finalPadding);
                int overlay = 0;
                accountButton.setImageResource(R.drawable.empty_profile_image);

                // This compares references, so the highlight appears only when selectedAccount is
                // the same object that Workspace.accounts() returns. The selected button swaps its
                // padding for the smaller margin value and gets the check overlay and a
                // highlighted background.
                if (data.selectedAccount == account) {
                    accountButton.setPadding(finalMargin, finalMargin, finalMargin, finalMargin);
                    overlay = R.drawable.check;
                    accountButton.setBackgroundResource(R.drawable.bg_selected_padded);
                }
                
                accountButton.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Select the account this button was created for
                            data.selectedAccount = account;
                            // Redraws the whole screen, including this row, so the highlight moves
                            // and the new account's stats load if it has none yet.
                            setupContent();
                        }
                    }
                );

                accountsContainer.addView(accountButton, accountButtonLayout);
                // The placeholder image is set before the remote icon is requested, so the button
                // is not blank while it loads; overlay stays 0 for buttons that are not selected.
                Requester.loadImageIntoView(accountButton, account.iconUrl(), R.drawable.empty_profile_image, new Requester.ImageTransformation(overlay, 22, 26), false);
            }
        }
    }


    @Override
    public boolean onSearchRequested() {
        return false;
    }
    
    
    /**
     * Loads ow.ly messages off the UI thread for whichever account is selected when doInBackground
     * runs.
     */
    private class LoadStatsMessagesTask extends AsyncTask<Void, Void, MessageList> {
        protected LoadStatsMessagesTask() {
        }

        protected MessageList doInBackground(Void... params) {
            MessageList newMessages = null;

            if (data.selectedAccount != null && data.selectedAccount instanceof TwitterAccount) {
                TwitterAccount account = (TwitterAccount) data.selectedAccount;
                // loadOwlyMessages leaves the list on the account, which is where setupContent
                // reads it from.
                account.loadOwlyMessages();
                newMessages = account.owlyMessages();
            }
            
            return newMessages;
        }

        protected void onPostExecute(MessageList messages) {
            // Cleared before the redraw, so a later selection of another unloaded account can
            // start its own load.
            backgroundTaskRunning = false;
            setupContent();
        }
    }
    
    
    /**
     * True from the start of a LoadStatsMessagesTask until its onPostExecute; the shown code sets
     * and clears it only on the UI thread.
     */
    boolean backgroundTaskRunning = false;            
    private void loadStatsMessages() {
        if (backgroundTaskRunning == false) {
            backgroundTaskRunning = true;
            LoadStatsMessagesTask task = new LoadStatsMessagesTask();
            task.execute();
        }
    }
}
