/*
 * Shows the messages of one list owned by a profile, with a back button, a compose button and a
 * single reset menu item. onCreate fills a ConfigurationData from retained state or, on a fresh
 * start, from intent extras and an x-hoot URI. onRetainNonConfigurationInstance hands that same
 * object to the next instance after a configuration change. Each onResume calls setupContent,
 * which closes the screen when no profile name was found and otherwise loads a new list into the
 * view.
 */
package com.torledex.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.Profile;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.Workspace;

public class ListActivity extends BaseActivity {
    private static final String TAG = "List Activity";

    private static final int MENU_SEARCH = 1;
    private static final int MENU_RESET = 2;

    protected TextView navigationTitle;
    protected Button navigationBackButton;
    protected ImageButton navigationComposeButton;
    protected TextView navigationSubtitle;
    protected MessageListView messagesListView;
    protected TextView titleText, detailsText;
    /**
     * Outer-instance reference used by the anonymous click listeners below.
     */
    ListActivity activity = this;
    /**
     * Null until onCreate assigns it; retained across configuration changes so the intent is
     * parsed only on a fresh start.
     */
    protected ConfigurationData data = null;

    /**
     * Plain holder for the parsed launch state; twitterAccount is the same object as account when
     * that is a TwitterAccount, and null otherwise.
     */
    protected static class ConfigurationData {
        Account account = null;
        TwitterAccount twitterAccount = null;
        Profile profile = null;
        String profileName = null;
        String listName = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list);

        navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

        titleText = (TextView) findViewById(R.id.list_title);
        detailsText = (TextView) findViewById(R.id.list_details);
        messagesListView = (MessageListView) findViewById(R.id.messages);

        navigationTitle.setText(R.string.title_list_messages);
        navigationBackButton.setText(R.string.button_back);
        navigationBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        navigationComposeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current account's name so the compose screen can use the same
                // account; with no account the extra is left out.
                Intent i = new Intent(activity, ComposeActivity.class);
                if (data.account != null) {
                    i.putExtra("account", data.account.name());
                }
                activity.startActivity(i);
            }
        });


        try {
            // Non-null only when the activity is recreated after a configuration change; any
            // failure, such as a failed cast, leaves data null so it is rebuilt from the intent.
            data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch (Exception ignore) {
        }

        // trackView sits inside this block, so a recreated activity is not tracked a second time.
        if (data == null) {
            data = new ConfigurationData();
            Intent i = getIntent();
            if (i.hasExtra("account")) {
                data.account = Workspace.account(i.getStringExtra("account"));
            }
            // An unknown or absent account name falls back to the last account used.
            if (data.account == null) {
                data.account = Globals.lastAccountUsed();
            }
            if (data.account instanceof TwitterAccount) {
                data.twitterAccount = (TwitterAccount) data.account;
            }
            // A serialized Profile takes precedence over a plain "profile_name" extra; the list
            // name is read independently of either.
            if (i.hasExtra("profile")) {
                data.profile = (Profile) i.getSerializableExtra("profile");
                data.profileName = data.profile.screenName;
            } else if (i.hasExtra("profile_name")) {
                data.profileName = i.getStringExtra("profile_name");
                Log.d(TAG, "profile name " + data.profileName);
            }
            if (i.hasExtra("list_name")) {
                data.listName = i.getStringExtra("list_name");
                Log.d(TAG, "list name " + data.listName);
            }

            // The URI is read only when the extras gave no profile name, and its list segment,
            // when present, replaces any "list_name" extra.
            if (data.profileName == null) {
                Uri uri = i.getData();
                if (uri != null) {
                    if (Globals.debug) Log.d(TAG, "URI " + uri);
                    if (uri.getScheme().startsWith("x-hoot")) {
                        // For example, a path of "/bob/friends" gives the owner "bob" and the list
                        // "friends".
                        String[] args = uri.getPath().split("/");
                        // split keeps the empty string before the leading slash, so the owner is
                        // at index 1 and the list at index 2.
                        data.profileName = args[1];
                        if (args.length > 2) {
                            data.listName = args[2];
                        }
                    }
                }
            }

            trackView("/list/view");
        }
    }

    @Override
    public void onResume() {
        if (Globals.debug) Log.d(TAG, "onResume");
        super.onResume();
        // Runs on every resume, so a new list object is built each time the screen returns.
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


    public void setupContent() {
        // Without a profile name there is nothing to show, so the activity closes itself.
        if (data.profileName == null) {
            finish();
        } else {
            this.titleText.setText("@" + data.profileName + "/" + data.listName);
            this.detailsText.setText("");
            // With owner "bob" and list "friends" the title reads "@bob/friends", and the list
            // fetches that list's statuses through the Twitter account.
            MessageList list = new TwitterMessageList.TwitterListStatusesList(data.twitterAccount, data.profileName, data.listName);
            messagesListView.adapter.setMessageList(list);
            messagesListView.resume();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Cleared on each preparation so the menu holds only the reset item instead of gathering
        // duplicates.
        menu.clear();
        menu.add(0, MENU_RESET, 0, R.string.menu_reset).setIcon(android.R.drawable.ic_menu_revert);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case MENU_RESET:
                messagesListView.reset();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false suppresses the system search UI on this screen.
        return false;
    }

}
