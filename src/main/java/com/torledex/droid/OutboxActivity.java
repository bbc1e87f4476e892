/*
 * Shows search results for one term, taken from a "search" extra or from an x-hoot URI, with back,
 * compose and reset controls. Parsed state lives in a ConfigurationData that is retained across
 * configuration changes. While resumed, the activity registers its Handler with Globals and runs a
 * redraw loop every 20 seconds; onPause and onStop both deregister the handler and stop the loop.
 * handleMessage dispatches integer codes for periodic and requested redraws, for refresh notices
 * matched against the shown list, and for short or long toasts.
 */
package com.torledex.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterSearchMessageList;
import com.torledex.droid.model.Workspace;

public class OutboxActivity extends BaseActivity implements Handler.Callback {
    private static final String TAG = "Outbox Activity";

    private static final int MENU_SEARCH = 1;
    private static final int MENU_RESET = 2;

    protected TextView navigationTitle;
    protected Button navigationBackButton;
    protected ImageButton navigationComposeButton;
    protected TextView navigationSubtitle;
    protected MessageListView messagesListView;
    OutboxActivity activity = this;
    /**
     * Null until onCreate; handed back by onRetainNonConfigurationInstance so the intent is read
     * only on a fresh start.
     */
    protected ConfigurationData data = null;

    protected static class ConfigurationData {
        Account account = null;
        String search = null;
    }

    /**
     * Built with this activity as its callback, so every message sent through it, including the
     * delayed redraw ticks, lands in handleMessage.
     */
    protected Handler handler = new Handler(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outbox);

        navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
        messagesListView = (MessageListView) findViewById(R.id.messages);

        navigationTitle.setText(R.string.title_search);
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
                Intent i = new Intent(activity, ComposeActivity.class);
                if (data.account != null) {
                    i.putExtra("account", data.account.name());
                }
                activity.startActivity(i);
            }
        });


        try {
            // Non-null only after a configuration change; a failure leaves data null, so the
            // intent is parsed again.
            data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch (Exception ignore) {
        }

        if (data == null) {
            data = new ConfigurationData();
            Intent i = getIntent();
            if (i.hasExtra("account")) {
                data.account = Workspace.account(i.getStringExtra("account"));
            }
            // An unknown or missing account name falls back to the last account used; here the
            // account is used only by the compose button.
            if (data.account == null) {
                data.account = Globals.lastAccountUsed();
            }

            // An explicit "search" extra takes precedence; the URI is read only when that extra is
            // absent.
            if (i.hasExtra("search")) {
                data.search = i.getStringExtra("search");
            } else {
                Uri uri = i.getData();
                if (uri != null) {
                    if (Globals.debug) Log.d(TAG, "URI " + uri);
                    if (uri.getScheme().startsWith("x-hoot")) {
                        // The path's one segment: "/foo" gives "foo", and no path gives null.
                        data.search = uri.getLastPathSegment();
                        if (Globals.debug) Log.d(TAG, "-- " + data.search);
                    }
                }
            }

            trackView("/search/view");
        }
    }

    @Override
    public void onResume() {
        if (Globals.debug) Log.d(TAG, "onResume");
        super.onResume();
        // Registration lasts from here until onPause, so this screen takes refresh notices and
        // toasts only while resumed.
        Globals.registerHandler(handler);
        setupContent();
        startPeriodicRedraw();
    }

    @Override
    public void onPause() {
        if (Globals.debug) Log.d(TAG, "onPause");
        super.onPause();
        // Removing the pending tick ends the redraw loop, which would otherwise keep re-posting
        // itself every 20 seconds.
        Globals.deregisterHandler(handler);
        stopPeriodicRedraw();

    }

    @Override
    public void onStop() {
        if (Globals.debug) Log.d(TAG, "onStop");
        super.onStop();
        // Same cleanup as onPause, repeated at stop.
        Globals.deregisterHandler(handler);
        stopPeriodicRedraw();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return data;
    }


    public void setupContent() {
        // Both a null term and an empty one close the screen, for example an x-hoot URI with no
        // path.
        if (data.search == null || data.search.length() == 0) {
            finish();
        } else {
            // A new search list is built from the stored term on every resume.
            MessageList list = new TwitterSearchMessageList(data.search);
            messagesListView.adapter.setMessageList(list);
            messagesListView.resume();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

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
        return false;
    }

    // 400001: periodic redraw of the list
    public void startPeriodicRedraw() {
        // The first tick fires 20000 ms after the call; handleMessage re-posts each tick, so this
        // one call starts an ongoing loop.
        handler.sendEmptyMessageDelayed(400001, 20000);
    }

    public void stopPeriodicRedraw() {
        // Drops any queued tick, which ends the loop because ticks are re-posted only when one is
        // handled.
        handler.removeMessages(400001);
    }


    /**
     * Refreshes the view only when the refreshed stream's name equals the shown list's idstr; a
     * null name or a missing view is ignored.
     */
    public void refresh(String streamName) {
        if (streamName != null && messagesListView != null) {
            if (streamName.equals(messagesListView.list().idstr())) {
                messagesListView.refresh();
            }
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // periodic redraw
            case 400001:
                if (messagesListView != null) {
                    // The redraw is skipped while the user scrolls or flings, but the next tick is
                    // still posted below, so the loop keeps going.
                    if (messagesListView.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                        messagesListView.redraw();
                }
                handler.sendEmptyMessageDelayed(400001, 20000);
                break;
            // redraw on request
            case 400002:
                if (messagesListView != null)
                    messagesListView.redraw();
                break;
            // a list has been refreshed
            case 400020:
                // The message object carries the refreshed list's name, which refresh compares
                // with the shown list.
                String listName = (String) message.obj;
                refresh(listName);
                break;
            // short toast
            case 400010:
                try {
                    // Any failure while showing the toast, including a payload that is not a
                    // String, is swallowed.
                    Toast.makeText(this, (String) message.obj, Toast.LENGTH_SHORT).show();
                } catch (Exception ignore) {
                }
                break;
            // long toast
            case 400011:
                try {
                    Toast.makeText(this, (String) message.obj, Toast.LENGTH_LONG).show();
                } catch (Exception ignore) {
                }
                break;
        }
        // Every code, including unknown ones, is reported handled, so the Handler's own
        // handleMessage is never reached.
        return true;
    }

}
