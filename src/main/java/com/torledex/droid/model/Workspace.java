/*
 * Holds the accounts, the user tabs and an optional TorleDex account in one serializable object.
 * That object is loaded from "workspace.dat" in the cache path on first access and written back by
 * save. The static accessors all go through singleton(), so callers never hold the instance
 * themselves. Per-account tabs are built with a fixed set of streams. allTabs is a transient list
 * that adds a system outbox tab after the user tabs and is rebuilt on demand because it is not
 * serialized. Removing an account can also strip its streams and any tab they leave empty.
 */
package com.torledex.droid.model;

import android.util.Log;

import com.torledex.droid.Globals;
import com.torledex.droid.lite.R;
import com.torledex.droid.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// --------------------------------------------------------------------------------

public class Workspace implements Serializable {

    /**
     * Loading a stream whose class version does not match throws InvalidClassException. That is an
     * IOException, so it ends in the branch that creates a fresh Workspace.
     */
    private static final long serialVersionUID = 1L;
    static Workspace singleton = null;

    private static final String TAG = "Hoot Workspace";

    //--------------------------------------------------------------------------------
    // Static accessors

    public static Workspace singleton() {
        if (singleton == null) {
            try {
                // A missing or unreadable file gives an empty Workspace. The old file is not
                // removed here; it is overwritten on the next successful save.
                singleton = (Workspace)Helper.loadObject(Globals.cachePathFor("workspace.dat"));
            } catch (IOException e) {
                singleton = new Workspace();
                Log.d(TAG, "Workspace not found, creating a new one");
            } catch (ClassNotFoundException e) {
                singleton = new Workspace();
                Log.d(TAG, "Error loading Workspace, creating a new one", e);
            }
        }
        return singleton;
    }

    /**
     * Saving goes through singleton(), so a save before any access first loads or creates the
     * workspace. It returns false only when the write throws IOException.
     */
    public static boolean save() {
        boolean saved = true;
        try {
            Helper.saveObject(singleton(), Globals.cachePathFor("workspace.dat"));
        } catch (IOException e) {
            Log.d(TAG, "Error saving Workspace", e);
            saved = false;
        }
        return saved;
    }

    /**
     * Only the accounts and user tabs are emptied. The torleDexAccount and the allTabs list
     * remain in memory, and the result of the file delete is ignored.
     */
    public static void reset() {
        singleton().accounts.clear();
        singleton().tabs.clear();
        File file = Globals.cachePathFor("workspace.dat");
        file.delete();
    }

    //--------------------------------------------------------------------------------
    // Properties through singleton

    //--------------------------------------------------------------------------------

    TorleDexAccount torleDexAccount = null;

    public static TorleDexAccount torleDexAccount() {
        return singleton().torleDexAccount;
    }

    public static void setTorleDexAccount(TorleDexAccount acc) {
        singleton().torleDexAccount = acc;
    }

    //--------------------------------------------------------------------------------

    public static int maximumNumberOfAccounts() {
        // Without a TorleDex account the signed-out limit applies. A limit of -1 is read as
        // unlimited by verifyAccountLimits.
        return torleDexAccount() == null ?
                TorleDexAccount.accountLimitWhenNotSignedUp() : torleDexAccount().accountLimit();
    }

    public static boolean verifyAccountLimits() {
        int max = maximumNumberOfAccounts();
        // With a limit of 3, three accounts pass and four fail.
        return ((max == -1 /*UNLIMITED*/) || (singleton().accounts.size() <= max));
    }

    //--------------------------------------------------------------------------------

    public static Account account(String idstr)
    {
        // This is a linear match on idstr, or on the name the screens pass as the "account"
        // extra, and returns null when nothing matches.
        for (Account account : singleton().accounts)
            if (account.idstr().equals(idstr) || (idstr != null && idstr.equals(account.name()))) return account;
        return null;
    }

    //--------------------------------------------------------------------------------

    public static void addAccount(Account account) {
        // If account is already in there, replace it
        Account a = account(account.idstr());
        // A replaced account is removed and the new one appended, so it moves to the end of the
        // list.
        if (a != null) removeAccount(a);
        singleton().accounts.add(account);
    }

    //--------------------------------------------------------------------------------

    public static void removeAccount(Account account) {
        // The stored instance found by idstr or name is removed. If nothing matches, remove(null)
        // leaves the list unchanged.
        Account a = account(account.idstr());
        singleton().accounts.remove(a);
    }

    //--------------------------------------------------------------------------------

    public static void removeAccountAndStreams(Account account) {
        // Streams and tabs are collected first and removed after each loop, because removing from
        // a list inside its for-each throws ConcurrentModificationException.
        ArrayList<Tab> tabsToRemove = new ArrayList<Tab>();
        for (Tab tab : singleton().tabs) {
            ArrayList<Stream> streamsToRemove = new ArrayList<Stream>();
            for (Stream stream : tab.streams) {
                // Streams without a list, without an account, or with a null idstr are kept.
                if (stream.list() != null) {
                    if (stream.list().account != null) {
                        if (stream.list().account.idstr() != null) {
                            if (stream.list().account.idstr().equals(account.idstr())) {
                                streamsToRemove.add(stream);
                            }
                        }
                    }
                }
            }
            for (Stream stream : streamsToRemove) tab.streams.remove(stream);

            // If this tab is now left with no streams, then remove that tab as well.
            if (tab.streams.size() == 0)
                tabsToRemove.add(tab);
        }
        for (Tab tab : tabsToRemove) singleton().tabs.remove(tab);
        // The argument itself is removed by equals, not looked up by idstr as in removeAccount.
        singleton().accounts.remove(account);
    }

    //--------------------------------------------------------------------------------

    public static void removeTabAndStreams(Tab tab)
    {
        // allTabs keeps its earlier copy until recreateAllTabs is called.
        singleton().tabs.remove(tab);
    }

    //--------------------------------------------------------------------------------

    public static void newTabFor(TwitterAccount account)
    {
        // The tab is named after the account and gets six streams in a fixed order. Only mentions
        // and received direct messages have notify set.
        Tab tab = new Tab(account.name);

        tab.streams.add(new Stream(new TwitterMessageList.TwitterHomeList(account)));

        Stream mentions = new Stream(new TwitterMessageList.TwitterMentionsList(account));
        tab.streams.add(mentions);
        mentions.notify = true;

        Stream receivedDMs = new Stream(new TwitterMessageList.TwitterDirectReceivedList(account));
        tab.streams.add(receivedDMs);
        receivedDMs.notify = true;

        tab.streams.add(new Stream(new TwitterMessageList.TwitterDirectSentList(account)));
        tab.streams.add(new Stream(new TwitterMessageList.TwitterSentStatusesList(account)));
        tab.streams.add(new Stream(new TwitterMessageList.TwitterFavoritesList(account)));

        // The tab is added to the user tabs only; allTabs shows it after the next recreateAllTabs.
        tabs().add(tab);
    }

    public static void newTabFor(FacebookAccount account)
    {
        Tab tab = new Tab(account.name);

        tab.streams.add(new Stream(new FacebookMessageList.FacebookHomeList(account)));

        tabs().add(tab);
    }

    //--------------------------------------------------------------------------------

    List<Account> accounts = new ArrayList<Account>();

    /**
     * The live list is returned, so a caller's changes alter the saved workspace.
     */
    public static List<Account> accounts() {
        return singleton().accounts;
    }

    //--------------------------------------------------------------------------------

    List<Tab> tabs = new ArrayList<Tab>();

    //--------------------------------------------------------------------------------

    transient List<Tab> allTabs = null;

    public static void recreateAllTabs() {

        // The user's tabs plus a system tab holding the outbox.
        singleton().allTabs = new ArrayList<Tab>(singleton().tabs);

        // Each rebuild makes a new system tab with a new outbox list.
        Tab systemTab = new Tab(Globals.getString(R.string.title_system_tab));
        systemTab.streams.add(new Stream(new LocalMessageList.OutboxMessageList()));
        singleton().allTabs.add(systemTab);
    }

    public static List<Tab> allTabs() {
        // allTabs is null after loading because it is transient, so the first call rebuilds it.
        if (singleton().allTabs == null) recreateAllTabs();
        return singleton().allTabs;
    }

    public static List<Tab> tabs() {
        return singleton().tabs;
    }

    //--------------------------------------------------------------------------------

}
