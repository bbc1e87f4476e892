/*
 * Shows one message in full and offers the actions that act on it. onCreate binds views and
 * listeners, then restores a ConfigurationData holder from a configuration change or builds it
 * from the launching intent. onResume calls setupContent, which fills the header, text and details
 * and then calls showLinkInfo to render the numbered link list. For ordinary messages,
 * showLinkInfo starts prefetchNextLink, which loads each untitled link in a hidden WebView whose
 * callbacks store the resolved URL and title, re-render the list and move on to the next link. The
 * reply chain is fetched one parent at a time by LoadNextMessageInConversation and kept in the
 * holder, so it survives rotation.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torledex.droid.api.TwitterAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.TwitterMessage;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Every view field is bound once in onCreate. All later state lives in data or in the three
 * in-flight fields near the end of the field list, so the views can be rebuilt from data at any
 * time.
 */
public class DetailsActivity extends BaseActivity {
    private static final String TAG = "Details Activity";
    /**
     * Gives the anonymous listeners and dialog callbacks a plain reference to the activity instead
     * of a qualified this.
     */
    DetailsActivity activity = this;
    /**
     * Created in onCreate and used only by displayOneConversationMessage to inflate each
     * reply-chain row.
     */
    LayoutInflater inflater;

    protected TextView navigationTitle;
    protected Button navigationBackButton;
    protected ImageButton navigationComposeButton;

    protected ImageView imageView;
    protected TextView fromText;
    protected TextView nameText;
    protected ImageButton profileButton;
    protected ViewGroup messageGroup;
    protected TextView messageText;
    protected TextView detailsText;

    protected ImageView favoriteButton;
    protected ProgressBar favoriteProgress;
    protected Button replyButton;
    protected Button repostButton;
    protected ImageButton actionsButton;

    protected TextView actionsText;
    protected ProgressBar progressBar;
    /**
     * Stays null until preparePrefetcher creates it on the first link that needs prefetching, so
     * messages whose links already have titles never build a WebView.
     */
    protected WebView prefetcherWebView;

    protected Button conversationButton;
    protected ViewGroup conversationLayout;
    protected ProgressBar conversationProgress;



    /**
     * Everything that must survive a rotation, handed back through
     * onRetainNonConfigurationInstance. A null links means the links were not yet extracted, and a
     * null conversation means the chain was never requested. Each conversation entry is the parent
     * of the one before it, so the last entry is the oldest message loaded.
     */
    static protected class ConfigurationData {
        Account account;
        Message message;
        List<Message.Link> links = null;
        List<Message> conversation = null;
    }

    protected ConfigurationData data = null;

    /**
     * Options-menu ids. They share values with the context-menu ids below, but each set is only
     * matched in its own callback.
     */
    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_PROFILES = Menu.FIRST+1;
    private static final int MENU_STATS = Menu.FIRST+2;
    private static final int MENU_PREFERENCES = Menu.FIRST+3;

    /**
     * Context-menu ids for both the reply button's menu and the actions menu built in
     * onCreateContextMenu.
     */
    private static final int ACTIONS_MENU_DELETE = Menu.FIRST;
    private static final int ACTIONS_MENU_DELETE_ALL = Menu.FIRST+1;
    private static final int ACTIONS_MENU_SAVE = Menu.FIRST+2;
    private static final int ACTIONS_MENU_COPY_TEXT = Menu.FIRST+3;
    private static final int ACTIONS_MENU_COPY_LINK = Menu.FIRST+4;
    private static final int ACTIONS_MENU_TRANSLATE = Menu.FIRST+5;
    private static final int ACTIONS_MENU_OPEN_IN_WEB = Menu.FIRST+6;
    private static final int ACTIONS_MENU_REPLY = Menu.FIRST+7;
    private static final int ACTIONS_MENU_REPLY_ALL = Menu.FIRST+8;


    /**
     * Non-null while a favorite request runs. toggleFavorite ignores taps until onPostExecute sets
     * it back to null.
     */
    protected ToggleFavoriteTask favoriteTogglingTask = null;
    /**
     * The link currently loading in the hidden WebView, or null when idle. The WebView callbacks
     * write realUrl and realTitle straight into this object, which is shared with data.links.
     */
    protected Message.Link linkBeingPrefetched = null;

    /**
     * Non-null while a parent fetch runs. loadConversation starts a new task only when this is
     * null.
     */
    protected LoadNextMessageInConversation conversationLoaderTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or each lookup would return
        // null.
        setContentView(R.layout.activity_details);

        navigationTitle = (TextView)findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button)findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton)findViewById(R.id.top_navigation_compose_button);

        imageView = (ImageView)findViewById(R.id.image_view);
        fromText = (TextView)findViewById(R.id.from_text);
        nameText = (TextView)findViewById(R.id.name_text);
        profileButton = (ImageButton)findViewById(R.id.profile_button);
        messageGroup = (ViewGroup)findViewById(R.id.message_group);
        messageText = (TextView)findViewById(R.id.message_text);
        detailsText = (TextView)findViewById(R.id.details_text);

        favoriteButton = (ImageView)findViewById(R.id.favorite_button);
        favoriteProgress = (ProgressBar)findViewById(R.id.favorite_progress);
        replyButton = (Button)findViewById(R.id.reply_button);
        repostButton = (Button)findViewById(R.id.repost_button);
        actionsButton = (ImageButton)findViewById(R.id.actions_button);

        actionsText = (TextView)findViewById(R.id.actions_text);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        // Cleared here because preparePrefetcher tests for null to decide whether to build the
        // WebView.
        prefetcherWebView = null;

        conversationButton = (Button)findViewById(R.id.conversation_button);
        conversationLayout = (ViewGroup)findViewById(R.id.conversation_layout);
        conversationProgress = (ProgressBar)findViewById(R.id.conversation_progress);

        inflater = LayoutInflater.from(this);

        navigationTitle.setText("");
        navigationBackButton.setText(R.string.button_back);
        navigationBackButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) { activity.finish(); }
        }
        );
        // data is read only when the button is tapped, by which point the end of onCreate has
        // assigned it.
        navigationComposeButton.setOnClickListener( new ImageButton.OnClickListener() { public void onClick(View view) {
            Intent intent = new Intent(activity, ComposeActivity.class);
            if (data.account != null) {
                intent.putExtra("account", data.account.name());
            }
            activity.startActivity(intent);
        }});

        imageView.setOnClickListener( new ImageView.OnClickListener() { public void onClick(View view) {
            performViewProfile();
        }});
        profileButton.setOnClickListener( new ImageButton.OnClickListener() { public void onClick(View view) {
            performViewProfile();
        }});

        replyButton.setOnClickListener( new Button.OnClickListener() { public void onClick(View view) {
            performMessageReply();
        }} );
        // The reply button has two paths: a normal tap goes through performMessageReply, and a
        // long press always opens the reply / reply-all menu.
        replyButton.setOnCreateContextMenuListener(this);
        replyButton.setOnLongClickListener( new Button.OnLongClickListener() { public boolean onLongClick(View view) {
            activity.openContextMenu(replyButton);
            return true;
        }});
        repostButton.setOnClickListener( new Button.OnClickListener() { public void onClick(View view) {
            performMessageRepost();
        }});


        favoriteButton.setOnClickListener( new ImageView.OnClickListener() { public void onClick(View view) {
            toggleFavorite();
        }});

        // A tap opens the context menu. onCreateContextMenu builds the actions menu for any view
        // other than the reply button.
        actionsButton.setOnCreateContextMenuListener(this);
        actionsButton.setOnClickListener( new Button.OnClickListener() { public void onClick(View view) {
            activity.openContextMenu(actionsButton);
            }});


        // Registered for context menus, so a long press gives the same actions menu as the actions
        // button, because onCreateContextMenu singles out only the reply button.
        conversationButton.setOnCreateContextMenuListener(this);
        conversationButton.setOnClickListener( new Button.OnClickListener() { public void onClick(View view) {
            activity.loadConversation();
        }});



        // Returns whatever onRetainNonConfigurationInstance handed over before a rotation. On a
        // fresh start, or if the cast throws, data stays null and is rebuilt below.
        try {
            // Attempt to get the configuration data from a configuration change.
            data = (ConfigurationData)getLastNonConfigurationInstance();
        } catch (Exception e) {
            // do nothing
        }

        // Reconstitutes the configuration data if we did not reinstantiate this
        //   activity from a previous state.
        if (data == null) {
            // Fresh start. The account named in the intent is used when Workspace knows it.
            // Otherwise the last account used is the fallback, including when the name is present
            // but unknown.
            data = new ConfigurationData();
            Intent intent = getIntent();
            if (intent.hasExtra("account")) {
                data.account = Workspace.account(intent.getStringExtra("account"));
            }
            if (data.account == null) {
                data.account = Globals.lastAccountUsed();
            }
            // May be null if the intent carries no message. setupContent then finishes the
            // activity instead of drawing anything.
            data.message = (Message)intent.getSerializableExtra("message");

            // Counted only on a fresh start, so a rotation does not record a second view.
            trackView("/message/view");
        }
    }

    @Override
    public void onResume() {
        if (Globals.debug) Log.d(TAG, "onResume");
        super.onResume();
        // Runs on every resume, not just after creation, so the star, the link titles and the
        // loaded chain are redrawn from data after a rotation or on return from another screen.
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
        // Hands the whole holder, including the cached links, their prefetched titles and the
        // conversation, to the next instance.
        return data;
    }

    public void setupContent() {
        // With no message there is nothing to show, so the screen closes at once.
        if (data.message == null) {
            finish();
        } else {
            fromText.setText( data.message.screenName );
            nameText.setText( data.message.fullName );
            // getTextWithLinks supplies HTML. LinkMovementMethod is what makes its anchors respond
            // to taps inside the TextView.
            messageText.setText( Html.fromHtml(data.message.getTextWithLinks()) );
            messageText.setMovementMethod( LinkMovementMethod.getInstance() );
            Requester.loadImageIntoView( imageView, data.message.profileImageUrl, R.drawable.empty_profile_image );
            // The details resource is filled with three values: the absolute date and time, the
            // relative time, and the message source. A null source is shown as "---".
            CharSequence styledDetails =
                    Html.fromHtml(Globals.getString(R.string.message_details_info,
                                      Helper.dateAndTime(data.message.dateInMillis), Helper.timeAgoInWords(data.message.dateInMillis),
                                      (data.message.source == null ? "---" : data.message.source)));
            detailsText.setText(styledDetails);

            // The link list and both spinners are reset here, so a redraw starts clean.
            // showLinkInfo and the prefetcher turn them back on as needed.
            actionsText.setText("");
            progressBar.setVisibility(TextView.GONE);
            favoriteProgress.setVisibility(TextView.GONE);


            // Direct messages can be replied to but not reposted. The star uses INVISIBLE rather
            // than GONE, so it keeps its space in the layout.
            if (data.message.isDirect()) {
                navigationTitle.setText(R.string.title_direct_message);
                favoriteButton.setVisibility(ImageView.INVISIBLE);
                replyButton.setEnabled(true);
                repostButton.setEnabled( false );
            } else {
                favoriteButton.setVisibility(ImageView.VISIBLE);
                // isFavorited is an int flag in which 1 means favorited. Any other value shows the
                // empty star.
                if (data.message.isFavorited == 1) {
                    favoriteButton.setImageResource(android.R.drawable.btn_star_big_on);
                } else {
                    favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
                }
                replyButton.setEnabled( true );
                repostButton.setEnabled( true );
            }


            // The chain controls appear only for a public message that replies to something.
            // Direct messages never show them, even when they carry a reply id.
            if (data.message.inReplyToStrId != null && !data.message.isDirect()) {
                conversationButton.setVisibility(TextView.VISIBLE);
                conversationLayout.setVisibility(LinearLayout.VISIBLE);
                conversationProgress.setVisibility(ProgressBar.GONE);
            } else {
                conversationButton.setVisibility(ImageButton.GONE);
                conversationLayout.setVisibility(LinearLayout.GONE);
                conversationProgress.setVisibility(ProgressBar.GONE);
            }
            // A chain already in data, for example after a rotation, is redrawn.
            // displayConversationMessages then resumes loading if the chain is incomplete.
            if (data.conversation != null && data.conversation.size() > 0) {
                displayConversationMessages();
            }

            // Messages carrying ad parameters get a pale yellow background on the scroll view and
            // the message group. Each lookup is checked because either view may be absent from the
            // layout.
            if (data.message.adParameters != null) {
                View mainView = findViewById(R.id.scroll_view);
                if (mainView != null) {
                    mainView.setBackgroundColor(0xFFFFFFCC);
                }
                mainView = findViewById(R.id.message_group);
                if (mainView != null) {
                    mainView.setBackgroundColor(0xFFFFFFCC);
                }
            }
            showLinkInfo();
        }

    }


    /**
     * Renders the link list under the message. An advertisement shows a single numbered entry, and
     * the tap on the whole text view opens the URL kept in its tag. Any other message lists every
     * resolved link and then keeps the prefetcher going. This method is called again from each
     * WebView callback, so it must tolerate being called repeatedly.
     */
    public void showLinkInfo() {

        if (data.message.isAdvertisement()) {
            StringBuffer sb = new StringBuffer();
            // With the in-app browser preference on (the default), the target is URL-encoded after
            // "://web/" under a scheme picked by the pro, beta or lite build flag. Otherwise the
            // plain ad URL is used.
            if (Globals.preferences.getBoolean("use_internal_browser", true)) {
                if (Globals.pro) sb.append("x-hoot-full");
                else if (Globals.beta) sb.append("x-hoot-dev");
                else sb.append("x-hoot-lite");
                sb.append("://web/")
                   .append(URLEncoder.encode( Globals.oneFortyProofAPI().adUrlFor(data.message.adParameters) ));
            } else {
                sb.append(Globals.oneFortyProofAPI().adUrlFor(data.message.adParameters));
            }
            // The tag holds the real destination. The click listener reads it back instead of
            // following the anchor in the displayed HTML.
            actionsText.setTag(sb.toString());

            // Reuses the same buffer for the visible HTML after the tag URL has been taken from
            // it.
            sb.setLength(0);
            sb.append(Message.DIGITS_IN_CIRCLES[1])
                    .append("<a href='")
                    .append("http://maker.example/")
                    .append("'>").append(Globals.getString(R.string.label_click_here_for_more_ad)).append("</a><br />");
            actionsText.setText( Html.fromHtml(sb.toString()) );
            actionsText.setOnClickListener( new TextView.OnClickListener() {
                public void onClick(View view) {
                    // The click is reported through the ad API before the destination opens, so
                    // each tap on the text counts as one ad click.
                    Globals.oneFortyProofAPI().registerActionInBackground(data.message.adParameters, "click", activity);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String)view.getTag())));
                }
            });
        } else {
            // Links are extracted once and cached in data. Titles that the prefetcher writes into
            // these Link objects therefore persist across redraws and rotations, and are not lost
            // to a fresh getLinks call.
            if (data.links == null) {
                data.links = data.message.getLinks();
            }
            if (data.links != null) {
                StringBuffer html = new StringBuffer();
                for (Message.Link link : data.links) {
                    // A link without a realUrl is left out, so a link appears only once something
                    // has set its real address. The visible text prefers the fetched realTitle and
                    // falls back to the message's own title.
                    if (link.realUrl != null) {
                        // link.position indexes DIGITS_IN_CIRCLES; links past its end get no
                        // number.
                        html.append(link.position < Message.DIGITS_IN_CIRCLES.length ? Message.DIGITS_IN_CIRCLES[link.position] : "")
                                .append("<a href='");
                        // Uses the same preference and build-flag scheme choice as the ad branch.
                        // For example, in a lite build with the preference on, the href is the
                        // lite scheme followed by "://web/" and the encoded realUrl.
                        if (Globals.preferences.getBoolean("use_internal_browser", true)) {
                            if (Globals.pro) html.append("x-hoot-full");
                            else if (Globals.beta) html.append("x-hoot-dev");
                            else html.append("x-hoot-lite");
                            html.append("://web/").append(URLEncoder.encode(link.realUrl));
                        } else {
                            html.append(link.realUrl);
                        }
                        html.append("'>")
                                .append(link.realTitle != null ? link.realTitle : link.title)
                                .append("</a><br />");
                    }
                }
                actionsText.setText( Html.fromHtml(html.toString()) );
                actionsText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Called on every non-ad render. It does nothing while a prefetch is active, so the
            // repeated calls from the WebView callbacks do not start parallel loads.
            prefetchNextLink();
        }

    }


    /**
     * The menu depends on the view that was pressed. The reply button gets reply and reply-all.
     * Every other registered view gets the actions menu, whose delete entry for public messages
     * appears only when the account wrote the message.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view == replyButton) {
            menu.add(0, ACTIONS_MENU_REPLY, 0, R.string.button_reply);
            menu.add(0, ACTIONS_MENU_REPLY_ALL, 0, R.string.button_reply_all);
        } else {
            if (data.message.isDirect()) {
                menu.add(0, ACTIONS_MENU_DELETE, 0, R.string.menu_delete);
                menu.add(0, ACTIONS_MENU_DELETE_ALL, 0, R.string.menu_delete_conversation);
                menu.add(0, ACTIONS_MENU_COPY_TEXT, 0, R.string.menu_copy_text);
            } else {
                if (data.account.isOriginOf(data.message)) {
                    menu.add(0, ACTIONS_MENU_DELETE, 0, R.string.menu_delete);
                }

                menu.add(0, ACTIONS_MENU_SAVE, 0, R.string.menu_save_for_later);
                menu.add(0, ACTIONS_MENU_COPY_TEXT, 0, R.string.menu_copy_text);
                menu.add(0, ACTIONS_MENU_COPY_LINK, 0, R.string.menu_copy_link_to_tweet);
                menu.add(0, ACTIONS_MENU_OPEN_IN_WEB, 0, R.string.menu_open_in_browser);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case ACTIONS_MENU_DELETE:
            this.onMessageDelete();
            return true;
        case ACTIONS_MENU_DELETE_ALL:
            this.onMessageDeleteAll();
            return true;
        case ACTIONS_MENU_SAVE:
            try {
                // Appends to saved.html in the app's private files. The true flag keeps earlier
                // entries. Each entry is the screen name line, the text, a status link built from
                // screenName and strId, and a blank line. Any failure, including while opening the
                // file, shows the error toast and is logged.
                File savedMessages = getFileStreamPath("saved.html");
                FileOutputStream out = new FileOutputStream(savedMessages, true);
                OutputStreamWriter strOut = new OutputStreamWriter(out);
                strOut.append(data.message.screenName + ":\n");
                strOut.append(data.message.text);
                strOut.append("\n");
                strOut.append("http://twitter.com/" + data.message.screenName + "/status/" + data.message.strId + "\n");
                strOut.append("\n");
                strOut.close();
                out.close();
                Toast.makeText(activity, Globals.getString(R.string.msg_tweet_saved), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(activity, Globals.getString(R.string.msg_could_not_save_tweet), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error while saving message", e);
            }
            return true;
        case ACTIONS_MENU_COPY_TEXT:
            // The copied text is "screenName: text". For example, a message from ann saying hi
            // copies as "ann: hi".
            Globals.getClipboardManager().setText(data.message.screenName + ": " + data.message.text);
            Toast.makeText(activity, Globals.getString(R.string.msg_copied_text), Toast.LENGTH_SHORT).show();
            return true;
        case ACTIONS_MENU_COPY_LINK:
            Globals.getClipboardManager().setText("http://twitter.com/" + data.message.screenName + "/status/" + data.message.strId);
            Toast.makeText(activity, Globals.getString(R.string.msg_copied_link), Toast.LENGTH_SHORT).show();
            return true;
        case ACTIONS_MENU_TRANSLATE:
            return true;
        case ACTIONS_MENU_OPEN_IN_WEB:
            try {
                // The in-app browser preference (default on) picks WebActivity with a url extra or
                // a system ACTION_VIEW intent. A launch failure, for instance when no app handles
                // the intent, is only logged.
                if (Globals.preferences.getBoolean("use_internal_browser", true)) {
                    activity.startActivity(new Intent(activity, WebActivity.class).putExtra("url", "http://twitter.com/" + data.message.screenName + "/status/" + data.message.strId));
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/" + data.message.screenName + "/status/" + data.message.strId)));
                }
            } catch (Exception e) {
                Log.e(TAG, "error launching browser", e);
            }
            return true;


        case ACTIONS_MENU_REPLY:
            performMessageReplyOne();
            return true;
        case ACTIONS_MENU_REPLY_ALL:
            performMessageReplyAll();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }




    /**
     * Asks for confirmation first. On yes, a modal progress dialog covers the screen and the
     * delete is queued on the "interactive" queue. after() then dismisses the dialog, sets
     * RESULT_NEEDS_REFRESH for the caller and closes this screen, which no longer has a message to
     * show.
     */
    public void onMessageDelete() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_delete_message)
                .setMessage(R.string.msg_prompt_delete_message)
                .setPositiveButton(R.string.button_yes_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        final ProgressDialog progress = ProgressDialog.show(DetailsActivity.this.activity, "", Globals.getString(R.string.msg_deleting), true);

                        Requester.queueRequest("interactive", new Requester.SimpleBackgroundRequest("delete dm " + data.message.strId) {
                            public void request() {
                                data.message.delete(data.account);
                            }

                            public void after() {
                                progress.dismiss();
                                activity.setResult(StreamsActivity.RESULT_NEEDS_REFRESH);
                                activity.finish();
                            }
                        });

                    }
                })
                .setNegativeButton(R.string.button_no_keep, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                })
                .show();
    }

    /**
     * Only direct messages are handled. The partner is the other side of the message: the
     * recipient when this account sent it, otherwise the sender. For example, if this account sent
     * to bob, every message to or from bob is targeted.
     */
    public void onMessageDeleteAll() {
        if (data.message.isDirect()) {

            String targetName;
            if (data.account.isOriginOf(data.message)) {
                targetName = data.message.inReplyToScreenName;
            } else {
                targetName = data.message.screenName;
            }
            // A final copy, so the anonymous request below can capture it.
            final String conversationPartner = targetName;

            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_delete_message)
                    .setMessage(Globals.getString(R.string.msg_prompt_delete_conversations, targetName))
                    .setPositiveButton(R.string.button_yes_delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            final ProgressDialog progress = ProgressDialog.show(DetailsActivity.this.activity, "", Globals.getString(R.string.msg_deleting), true);

                            Requester.queueRequest("interactive", new Requester.SimpleBackgroundRequest("delete conversation with " + conversationPartner) {
                                public void request() {
                                    // this is twitter specific
                                    if (data.account instanceof TwitterAccount) {
                                        MessageList directList;
                                        directList = new TwitterMessageList.TwitterDirectReceivedList((TwitterAccount)data.account);
                                        directList.load();
                                        for (Message message : directList.messages) {
                                            if (message.screenName.equals(conversationPartner)) {
                                                ((TwitterAccount)data.account).twitterAPI().directMessagesDestroy( message.strId );
                                            }
                                        }
                                        // Each list is reset once its matches are deleted, before
                                        // the variable is reused for the next list.
                                        directList.reset();
                                        directList = new TwitterMessageList.TwitterDirectSentList((TwitterAccount)data.account);
                                        directList.load();
                                        for (Message message : directList.messages) {
                                            if (message.inReplyToScreenName.equals(conversationPartner)) {
                                                ((TwitterAccount)data.account).twitterAPI().directMessagesDestroy( message.strId );
                                            }
                                        }
                                        directList.reset();
                                    }
                                }

                                public void after() {
                                    progress.dismiss();
                                    activity.setResult(StreamsActivity.RESULT_NEEDS_REFRESH);
                                    activity.finish();
                                }
                            });

                        }
                    })
                    .setNegativeButton(R.string.button_no_keep, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do
                        }
                    })
                    .show();

        }
    }

    /**
     * A direct message goes straight to the reply. Otherwise the choice menu appears only when the message
     * yields more than one profile.
     */
    public void performMessageReply() {
        if (data.message.type == Message.DIRECT) {
            // skip the menu and go straight to the reply
            performMessageReplyOne();
        } else {
            // Reply-all only makes sense when there is someone besides the author. For example, a
            // result of [ann, bob] opens the menu, while [ann] alone replies straight away.
            List<String> profiles = data.message.getAuthorAndProfiles();
            if (profiles.size() > 1) {
                activity.openContextMenu(replyButton);
            } else {
                performMessageReplyOne();
            }
        }
    }

    public void performMessageReplyOne() {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("in_reply_to_id", data.message.strId);
        if (data.account != null) {
            intent.putExtra("account", data.account.name());
        }
        if (data.message.type == Message.DIRECT) {
            intent.putExtra("direct_message", true);
            intent.putExtra("dm_to", data.message.screenName);
            intent.putExtra("text", "");
        } else {
            intent.putExtra("text", "@" + data.message.screenName + " ");
        }
        startActivity(intent);
    }


    public void performMessageReplyAll() {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("in_reply_to_id", data.message.strId);
        if (data.account != null) {
            intent.putExtra("account", data.account.name());
        }
        if (data.message.type != Message.DIRECT) {
            StringBuffer sb = new StringBuffer();
            List<String> profiles = data.message.getAuthorAndProfiles();
            for (String profile : profiles) {
                sb.append("@").append(profile).append(" ");
            }
            intent.putExtra("text", sb.toString());
        } else {
            intent.putExtra("direct_message", true);
            intent.putExtra("dm_to", data.message.screenName);
            intent.putExtra("text", "");
        }
        startActivity(intent);
    }

    public void performMessageRepost() {
        Intent intent = new Intent(this, RetweetActivity.class);
        if (data.account != null) {
            intent.putExtra("account", data.account.name());
        }
        intent.putExtra("message_id", data.message.strId);
        intent.putExtra("text", "RT @" + data.message.screenName + ": " + data.message.text);
        startActivity(intent);
    }

    /**
     * Passes the author's id, name, image and full name, so the profile screen can show something
     * before it loads. Ad parameters go along only for advertisements.
     */
    public void performViewProfile() {
        Intent intent = new Intent(this, ProfileActivity.class);
        if (data.account != null) {
            intent.putExtra("account", data.account.name());
        }
        intent.putExtra("profile_id", data.message.userId);
        intent.putExtra("profile_name", data.message.screenName);
        intent.putExtra("profile_image", data.message.profileImageUrl);
        intent.putExtra("profile_full_name", data.message.fullName);
        if (data.message.isAdvertisement()) {
            intent.putExtra("ad_params", data.message.adParameters);
        }
        startActivity(intent);
    }

    
    /**
     * The menu is cleared and rebuilt each time it is prepared, so repeated openings do not add
     * the same items again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        menu.add(0, MENU_SEARCH, 0, R.string.menu_search).setIcon(android.R.drawable.ic_menu_search);
        menu.add(0, MENU_PROFILES, 0, R.string.menu_profiles).setIcon(R.drawable.ic_menu_groups);
        menu.add(0, MENU_STATS, 0, R.string.menu_stats).setIcon(R.drawable.ic_menu_stats);
        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_SEARCH:
            onSearchRequested();
            return true;
        case MENU_PROFILES:
            // Each screen except preferences is told which account is active, when there is one.
            Intent intent = new Intent(activity, ProfilesActivity.class);
            if (data.account != null) {
                intent.putExtra("account", data.account.name());
            }
            activity.startActivity(intent);
            return true;
        case MENU_STATS:
            intent = new Intent(activity, StatsActivity.class);
            if (data.account != null) {
                intent.putExtra("account", data.account.name());
            }
            activity.startActivity(intent);
            return true;
        case MENU_PREFERENCES:
            intent = new Intent(activity, PreferencesActivity.class);
            activity.startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onSearchRequested() {
        Intent intent = new Intent(activity, SearchActivity.class);
        activity.startActivity(intent);
        return true;
    }


    /**
     * While a toggle is in flight, taps are ignored, so a double tap cannot send create and
     * destroy requests that race.
     */
    public void toggleFavorite() {
        if (favoriteTogglingTask == null) {
            favoriteTogglingTask = new ToggleFavoriteTask(this);
            favoriteTogglingTask.execute();
        }
    }

    /**
     * An inner class, so it can reach favoriteButton directly. It also keeps an explicit activity
     * reference for the data and view updates in onPostExecute.
     */
    private class ToggleFavoriteTask extends AsyncTask<Void, Void, TwitterAPI.TwitterResponse> {
        DetailsActivity activity;

        protected ToggleFavoriteTask(DetailsActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Swaps the star for a spinner while the request runs. onPostExecute swaps them back
            // in every case.
            favoriteButton.setVisibility(ImageView.GONE);
            favoriteProgress.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected TwitterAPI.TwitterResponse doInBackground(Void... params) {
            try {
                TwitterAPI.TwitterResponse response = null;
                if (Globals.debug) Log.d(TAG, "Setting favorite status " + activity.data.message.strId);
                if (activity.data.account instanceof TwitterAccount) {
                    if (activity.data.message.isFavorited == 1) {
                        response = ((TwitterAccount)activity.data.account).twitterAPI().favoritesDestroy(activity.data.message.strId);
                    } else {
                        response = ((TwitterAccount)activity.data.account).twitterAPI().favoritesCreate(activity.data.message.strId);

                        if (activity.data.message.adParameters != null) {
                            Globals.oneFortyProofAPI().registerFavorite(activity.data.message.adParameters);
                            trackEvent("ads", "favorite");
                        }

                    }
                }
                return response;
            } catch (Exception e) {
                Log.e(TAG, "Error setting favorite for " + activity.data.message.strId, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(TwitterAPI.TwitterResponse response) {
            // The local flag is flipped only on an OK response. A null or failed response leaves
            // it unchanged and shows a toast. Either way the task field is cleared so the next tap
            // works, and the star is redrawn from the flag.
            if (response != null && response.isOk()) {
                try {
                    if (activity.data.message.isFavorited == 0) {
                        activity.data.message.isFavorited = 1;
                    } else {
                        activity.data.message.isFavorited = 0;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing JSON response while toggling favorites", e);
                }
            } else {
                Toast.makeText(activity, R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
            }
            activity.favoriteTogglingTask = null;
            activity.favoriteButton.setVisibility(ImageView.VISIBLE);
            if (activity.data.message.isFavorited == 1) {
                activity.favoriteButton.setImageResource(android.R.drawable.btn_star_big_on);
            } else {
                activity.favoriteButton.setImageResource(android.R.drawable.btn_star_big_off);
            }
            activity.favoriteProgress.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * Picks the first link whose realTitle is still null and loads its original url in the hidden
     * WebView. Only one link loads at a time, because the loop stops at the first match. The
     * progress bar stays visible while a link is pending and is hidden once no untitled link
     * remains.
     */
    protected void prefetchNextLink() {
        if (linkBeingPrefetched == null) {
            linkBeingPrefetched = null;
            for (Message.Link link : data.links) {
                if (link.realTitle == null) {
                    preparePrefetcher();
                    linkBeingPrefetched = link;
                    prefetcherWebView.loadUrl(link.url);
                    break;
                }
            }
            if (linkBeingPrefetched == null) {
                progressBar.setVisibility(ProgressBar.GONE);
            } else {
                progressBar.setVisibility(ProgressBar.VISIBLE);
                progressBar.setIndeterminate(true);
            }
        }
    }


    /**
     * Builds the hidden WebView once. It is added to messageGroup as GONE, so it never shows.
     * JavaScript, images, plugins, zoom, file access and extra windows are all off and rendering
     * runs at low priority, so it mostly just follows redirects and reads the page title.
     */
    protected void preparePrefetcher() {
        if (prefetcherWebView == null) {
            prefetcherWebView = new WebView(this);
            messageGroup.addView(prefetcherWebView);
            prefetcherWebView.setVisibility(WebView.GONE);
            WebSettings settings = prefetcherWebView.getSettings();
            settings.setAllowFileAccess(false);
            settings.setBuiltInZoomControls(false);
            settings.setJavaScriptEnabled(false);
            settings.setSupportMultipleWindows(false);
            settings.setSupportZoom(false);
            settings.setLoadsImagesAutomatically(false);
            settings.setBlockNetworkImage(true);
            settings.setPluginsEnabled(false);
            settings.setRenderPriority(WebSettings.RenderPriority.LOW);
            prefetcherWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "shouldOverrideUrlLoading " + url);
                    if (linkBeingPrefetched != null) {
                        view.loadUrl(url);
                        linkBeingPrefetched.realUrl = url;
                        linkBeingPrefetched.realTitle = url;
                        showLinkInfo();
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d(TAG, "onPageFinished " + url);
                    if (linkBeingPrefetched != null) {
                        if (url.equals(linkBeingPrefetched.realUrl)) {
                            if (linkBeingPrefetched.realTitle != null) {
                                if (linkBeingPrefetched.realTitle.equals(linkBeingPrefetched.realUrl) && view.getTitle() != null) {
                                    linkBeingPrefetched.realTitle = view.getTitle();
                                }
                                showLinkInfo();
                            }
                        }
                    }
                }
            });
            prefetcherWebView.setWebChromeClient(new WebChromeClient() {

                public void onReceivedIcon(WebView view, Bitmap bitmap) {
                }

                // A received title replaces whatever is stored. The link still shows only if a
                // redirect has already set its realUrl.
                public void onReceivedTitle(WebView view, String title) {
                    Log.d(TAG, "onReceivedTitle " + title);
                    if (linkBeingPrefetched != null) {
                        linkBeingPrefetched.realTitle = title;
                        showLinkInfo();
                    }
                }
                // Reaching 100 is the only point that releases the current link and advances the
                // queue. It applies the same placeholder-title upgrade as onPageFinished, redraws,
                // and starts the next untitled link.
                public void onProgressChanged(WebView view, int progress) {
                    Log.d(TAG, "onProgressChanged " + progress);
                    if (progress == 100) {
                        if (linkBeingPrefetched != null) {
                            if (linkBeingPrefetched.realTitle != null && linkBeingPrefetched.realTitle.equals(linkBeingPrefetched.realUrl) && view.getTitle() != null) {
                                linkBeingPrefetched.realTitle = view.getTitle();
                            }
                            showLinkInfo();
                        }
                        linkBeingPrefetched = null;
                        prefetchNextLink();
                    }
                }
            });
        }
    }

    /**
     * Continues the chain from its oldest known message: the last conversation entry, or the
     * message itself when the list is empty. For example, with one loaded parent p whose
     * inReplyToStrId is x, the next fetch asks for x.
     */
    protected void loadConversation() {
        if (data.conversation == null) {
            data.conversation = new ArrayList<Message>();
        }
        Message currentTop;
        if (data.conversation.size() > 0) {
            currentTop = data.conversation.get( data.conversation.size()-1 );
        } else {
            currentTop = data.message;
        }
        // At the top of the chain, both the button and the spinner are hidden. A fetch already
        // running for this message is left to finish, so its parent is added once.
        if (currentTop.inReplyToStrId != null) {
            conversationButton.setVisibility(TextView.GONE);
            conversationProgress.setVisibility(ProgressBar.VISIBLE);
            conversationProgress.setIndeterminate(true);
            if (conversationLoaderTask == null) {
                conversationLoaderTask = new LoadNextMessageInConversation(this);
                conversationLoaderTask.execute(currentTop);
            }
        } else {
            conversationButton.setVisibility(TextView.GONE);
            conversationProgress.setVisibility(ProgressBar.GONE);
        }
    }

    /**
     * Fetches the parent of one message. previousMessage is kept so a refused fetch can still
     * build a placeholder naming the parent's author.
     */
    private class LoadNextMessageInConversation extends AsyncTask<Message, Void, TwitterAPI.TwitterResponse> {
        DetailsActivity activity;
        Message previousMessage;

        protected LoadNextMessageInConversation(DetailsActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected TwitterAPI.TwitterResponse doInBackground(Message... messages) {
            TwitterAPI.TwitterResponse response = null;
            // Only the first argument is used. The account cast sits inside the try, so an account
            // of another type ends in a logged error and a null response.
            if (messages.length > 0 && messages[0].inReplyToStrId != null) {
                previousMessage = messages[0];
                try {
                    response = ((TwitterAccount)activity.data.account).twitterAPI().statusesShow(previousMessage.inReplyToStrId);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading conversation before " + previousMessage.strId, e);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(TwitterAPI.TwitterResponse response) {
            // Cleared before anything else, so the loadConversation call below is allowed to start
            // the next fetch.
            activity.conversationLoaderTask = null;
            Message newMessage = null;
            if (response != null) {
                if (response.isOk()) {
                    try {
                        newMessage = new TwitterMessage.Status(response.asJSONObject());
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading conversation", e);
                    }
                } else if (response.isBadRequest()) {
                    // A bad request becomes a placeholder message in the parent author's name,
                    // carrying the protected-account text. Its null inReplyToStrId ends the chain,
                    // and its date is 0.
                    newMessage = new Message(Message.STATUS, Globals.getString(R.string.msg_protected_account), previousMessage.inReplyToScreenName);
                    newMessage.inReplyToStrId = null;
                    newMessage.fullName = previousMessage.inReplyToScreenName;
                    newMessage.dateInMillis = 0;
                }
            }
            // A null response, an error or a parse failure stops the chain with a toast, and the
            // button comes back to try again.
            if (newMessage != null) {
                // Adds, draws and then recurses through loadConversation. The chain keeps growing
                // one parent per task until a message with no parent is reached.
                data.conversation.add(newMessage);
                displayOneConversationMessage(newMessage);
                activity.loadConversation();
            } else {
                Toast.makeText(activity, R.string.msg_something_went_wrong, Toast.LENGTH_SHORT).show();
                conversationProgress.setVisibility(ProgressBar.GONE);
                conversationButton.setVisibility(TextView.VISIBLE);
            }
        }
    }

    /**
     * Redraws the whole chain from data after clearing the layout, then calls loadConversation to
     * resume fetching, or simply hides the controls if the chain is complete.
     */
    protected void displayConversationMessages() {
        if (data.conversation != null) {
            conversationLayout.removeAllViews();
            for (Message message : data.conversation) {
                displayOneConversationMessage(message);
            }
            loadConversation();
        }
    }


    protected void displayOneConversationMessage(Message newMessage) {
        // A 2-pixel, full-width divider is added before every entry, even when the entry itself is
        // skipped for lacking a screen name.
        ImageView divider = new ImageView(this);
        LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, 2 );
        divider.setImageResource(R.drawable.divider_horizontal_dark);
        conversationLayout.addView(divider, dividerLayout);

        if (newMessage != null && newMessage.screenName != null) {
            ViewGroup view;
            // Rows by the main message's author use the message layout, and rows by anyone else
            // use message_alt, so the two sides of a thread look different.
            if (newMessage.screenName.equals(data.message.screenName)) {
                view = (ViewGroup)inflater.inflate(R.layout.message, conversationLayout, false);
            } else {
                view = (ViewGroup)inflater.inflate(R.layout.message_alt, conversationLayout, false);
            }

            TextView fromText = (TextView)view.findViewById(R.id.from_text);
            TextView messageText = (TextView)view.findViewById(R.id.message_text);
            TextView dateText = (TextView)view.findViewById(R.id.date_text);
            TextView extraText = (TextView)view.findViewById(R.id.extra_text);
            ImageView profileImageView = (ImageView)view.findViewById(R.id.image_view);
            ImageView extraImageView = (ImageView)view.findViewById(R.id.extra_image_view);
            // Null screen names and texts are drawn as empty strings rather than passed to setText
            // as null.
            fromText.setText(newMessage.screenName != null ? newMessage.screenName : "");
            messageText.setText(newMessage.text != null ? newMessage.text : "");
            dateText.setText(Helper.dateAndTime(newMessage.dateInMillis));
            // The attached image view is shown only when the message has an extraImageUrl.
            // Otherwise it is removed from the layout with GONE.
            if (newMessage.extraImageUrl != null) {
                extraImageView.setVisibility(ImageView.VISIBLE);
                Requester.loadImageIntoView(extraImageView, newMessage.extraImageUrl, 0, new Requester.ImageTransformation(90), true);
            } else {
                extraImageView.setVisibility(ImageView.GONE);
            }
            // extraText is treated as HTML, and the view is hidden when the message has none.
            if (newMessage.extraText != null) {
                extraText.setVisibility(TextView.VISIBLE);
                extraText.setText(Html.fromHtml(newMessage.extraText));
            } else {
                extraText.setVisibility(TextView.GONE);
            }
            Requester.loadImageIntoView(profileImageView, newMessage.profileImageUrl, R.drawable.empty_profile_image, new Requester.ImageTransformation(48), true);

            // The row carries its own message in its tag. A tap opens a new DetailsActivity for
            // that message under the same account, so the chain can be browsed one level at a
            // time.
            view.setTag(newMessage);
            view.setOnClickListener(new LinearLayout.OnClickListener() { public void onClick(View view) {
                Message message = (Message)view.getTag();
                if (message != null) {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, DetailsActivity.class);
                    if (data.account != null) {
                        intent.putExtra("account", data.account.name());
                    }
                    intent.putExtra("message", message);
                    context.startActivity(intent);
                }
            }});
            conversationLayout.addView(view);
        }
    }
}
