/*
 * Shows one URL in an embedded WebView with a title, favicon, spinner, progress bar, a reload/stop
 * button and an open-in-browser button. onCreate wires the views and callbacks. It then fills a
 * ConfigurationData with the account and URL, taken from the object retained across a
 * configuration change, or else from the intent's "url" extra or an x-hoot data URI. onResume
 * starts cookie syncing and calls setupContent, which loads the URL or restores the WebView state
 * saved by onRetainNonConfigurationInstance; onPause stops syncing. The menu, compose and open
 * buttons all act on data.url.
 */
package com.torledex.droid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Workspace;

import java.io.File;
import java.net.URLDecoder;

public class WebActivity extends BaseActivity {
	private final static String TAG = "Web Activity";

	/**
	 * Options menu item ids, counted up from Menu.FIRST so they stay distinct;
	 * onOptionsItemSelected switches on them.
	 */
	private static final int ACTIONS_MENU_OPEN_IN_BROWSER = Menu.FIRST;
	private static final int ACTIONS_COPY_URL = Menu.FIRST + 1;
	private static final int ACTIONS_SHARE_URL = Menu.FIRST + 2;

	protected TextView navigationTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected TextView webTitle;
	protected ImageView webImage;
	protected ProgressBar webSpinner;
	protected ProgressBar webProgress;
	protected WebView webView;
	protected ImageButton reloadButton;
	protected ImageButton openInWebButton;

	/**
	 * Lets the anonymous listeners below reach this activity without writing WebActivity.this.
	 */
	protected WebActivity activity = this;
	/**
	 * Assigned near the end of onCreate; the listeners that read it only run after onCreate has
	 * returned.
	 */
	protected ConfigurationData data = null;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_web);

		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);

		webTitle = (TextView) findViewById(R.id.web_title);
		webImage = (ImageView) findViewById(R.id.web_image);
		webView = (WebView) findViewById(R.id.web_view);
		webSpinner = (ProgressBar) findViewById(R.id.web_progress_spinner);
		webProgress = (ProgressBar) findViewById(R.id.web_progress_bar);
		reloadButton = (ImageButton) findViewById(R.id.reload_button);
		openInWebButton = (ImageButton) findViewById(R.id.open_in_web_button);

		navigationTitle.setText(R.string.title_web);
		navigationBackButton.setText(R.string.button_close);

        navigationBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
              activity.finish();
            }
        });
        navigationComposeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	Intent i = new Intent(activity, ComposeActivity.class);
            	// The account is passed by name, the same form in which this activity reads its
            	// own "account" extra.
            	if(data.account != null) i.putExtra("account", data.account.name());
            	// The page URL becomes the compose text, followed by a space.
            	if(data.url != null) i.putExtra("text", data.url+" ");
            	activity.startActivity(i);
            }
         });

        // The favicon, spinner and progress bar stay hidden until the page callbacks below show
        // them.
        webImage.setVisibility(View.INVISIBLE);
        webSpinner.setVisibility(View.INVISIBLE);
        webProgress.setVisibility(View.INVISIBLE);
        // onProgressChanged reports values from 0 to 100, so the bar can be set with them
        // directly.
        webProgress.setMax(100);

        WebSettings settings = webView.getSettings();
        // JavaScript is enabled but local file access is not, and pages cannot open extra windows.
        settings.setAllowFileAccess(false);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(true);

        webView.setWebViewClient(new WebViewClient() {
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded inside this WebView instead of being handed to another app;
                // returning true tells the WebView the URL has been handled here.
                view.loadUrl(url);
                return (true);
            }
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		// At the start of a load, both indicators are shown, the bar is reset and the
        		// button shows the stop icon. The button's click handler decides between stop and
        		// reload from getProgress, not from this icon.
        		webSpinner.setVisibility(View.VISIBLE);
                webProgress.setVisibility(View.VISIBLE);
                webProgress.setProgress(0);
                reloadButton.setEnabled(true);
                reloadButton.setImageResource(R.drawable.ic_menu_stop);
        	}
        	@Override
		    public void onPageFinished(WebView view, String url) {
        		webSpinner.setVisibility(View.INVISIBLE);
        		webProgress.setVisibility(View.INVISIBLE);
        		reloadButton.setEnabled(true);
        		reloadButton.setImageResource(R.drawable.ic_menu_refresh);
	            // Cookies are flushed after each finished page.
	            Globals.cookieSyncManager().sync();
        	}
        });

        webView.setWebChromeClient(new WebChromeClient() {
	            public void onProgressChanged(WebView view, int progress) {
	                // Below 100 a load is still running, so the indicators stay visible. At 100
	                // they are hidden and the refresh icon returns, which also covers loads that
	                // onPageFinished reports late.
	                if (progress < 100) {
	                    webSpinner.setVisibility(View.VISIBLE);
	                    webProgress.setVisibility(View.VISIBLE);
	                    activity.webProgress.setProgress(progress);
	                    reloadButton.setImageResource(R.drawable.ic_menu_stop);
	                }else {
	                    webSpinner.setVisibility(View.INVISIBLE);
	                    webProgress.setVisibility(View.INVISIBLE);
	                    reloadButton.setImageResource(R.drawable.ic_menu_refresh);
	                }
	            }
	            public void onReceivedTitle(WebView view, String title) {
	                activity.webTitle.setText(title);
	            }
	            public void onReceivedIcon(WebView view, Bitmap icon) {
	            	// When a favicon arrives, the spinner is hidden and the icon is shown.
	            	activity.webSpinner.setVisibility(View.INVISIBLE);
	            	activity.webImage.setVisibility(View.VISIBLE);
	                activity.webImage.setImageBitmap(icon);
	            }
        });

        /* Hand downloads off to an external viewer. */
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype,
                long contentLength) {
                try {
                	// The download URL is handed to whatever app handles ACTION_VIEW for it. If
                	// none does, startActivity throws, and the error is logged instead of ending
                	// the activity.
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch(Exception e) {
                	Log.e(TAG, "error launching browser", e);
                }
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// Progress below 100 means a load is running, so the button stops it; otherwise it
            	// reloads the current page.
            	if(webView.getProgress() < 100) {
            		webView.stopLoading();
            	}else {
            		webView.reload();
            	}
            }
        });

        openInWebButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                	// Opens data.url, the URL the activity was started with, which is not updated
                	// when the user follows links.
                	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.url)));
                } catch(Exception e) {
                	Log.e(TAG, "error launching browser", e);
                }
            }
        });

		try {
	        // This is non-null only when the activity is recreated after a configuration change.
	        // If the cast throws, data keeps its initial null and is rebuilt below.
	        data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch(Exception ignore) { /* ignore */ }

		if(data == null) {
		    data = new ConfigurationData();
		    data.account = null;

		    Intent intent = getIntent();
		    // The "account" extra is a name resolved through Workspace. If the extra is missing or
		    // the name is not found, the last used account is taken instead.
		    if(intent.hasExtra("account")) {
		        data.account = Workspace.account(intent.getStringExtra("account"));
		    }
		    if(data.account == null) {
		        data.account = Globals.lastAccountUsed();
		    }

			// An explicit "url" extra takes precedence over the intent's data URI.
			if(intent.hasExtra("url")) {
				data.url = intent.getStringExtra("url");
			}else {
				Uri uri = intent.getData();
				if(uri != null) {
					if(Globals.debug) Log.d(TAG, "URI "+uri);
					if(uri.getScheme().startsWith("x-hoot")) {
						try {
							String[] parts = uri.toString().split("/", 4);
							data.url = URLDecoder.decode(parts[3]);
						}catch(Exception e) {
							Log.e(TAG, "Error parsing URI path " + uri, e);
						}
					}
				}
			}
			// The view is tracked only on a fresh start, not when retained state was reused.
			trackView("/web");
		}
	}

	@Override
	public void onResume() {
		if(Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
        // Syncing runs only between onResume and onPause.
        Globals.cookieSyncManager().startSync();
		// setupContent runs on every resume, not only after onCreate.
		setupContent();
	}

	@Override
	public void onPause() {
		if(Globals.debug) Log.d(TAG, "onPause");
        Globals.cookieSyncManager().stopSync();
		super.onPause();
	}

	@Override
	public void onStop() {
	    if(Globals.debug) Log.d(TAG, "onStop");
	    super.onStop();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
	    // The page picture goes to an app-private file and the navigation state goes into a bundle
	    // kept in data; setupContent restores both in the next instance.
	    data.webState = new Bundle();
	    webView.savePicture(data.webState, getFileStreamPath("web-picture"));
	    webView.saveState(data.webState);
		return data;
	}

	public void setupContent() {
		// With no URL there is nothing to show, so the activity closes.
		if(data.url == null || data.url.length() == 0) {
			finish();
		}else {
			// Saved state is restored instead of reloading the URL. The picture file is deleted
			// once it has been read, and the state once it has been restored. A WebView that
			// already shows a page keeps it, so a resume does not undo the user's navigation.
			if(data.webState != null) {
			    File pictureFile = getFileStreamPath("web-picture");
			    webView.restoreState(data.webState);
			    webView.restorePicture(data.webState, pictureFile);
	            pictureFile.delete();
	            data.webState = null;
			}else if(webView.getUrl() == null) {
				// The title shows the URL until onReceivedTitle supplies the page's own title.
				webTitle.setText(data.url);
				webView.loadUrl(data.url);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks back through the WebView history and closes the activity only when
	    // there is nothing to go back to. Repeat events from a held key fall through to the
	    // default handling.
	    if((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	       if (webView.canGoBack()) {
	    		webView.goBack();
	       } else {
	    		   activity.finish();
	       }
	       return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
    public boolean onSearchRequested() {
		// The search key opens SearchActivity; returning true marks the request as handled.
		Intent intent = new Intent(activity, SearchActivity.class);
		activity.startActivity(intent);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt each time it is prepared; clearing it first keeps items from earlier
		// openings or from super from piling up.
		menu.clear();

		menu.add(Menu.NONE, ACTIONS_MENU_OPEN_IN_BROWSER, Menu.NONE, R.string.menu_open_in_browser).setIcon(android.R.drawable.ic_menu_compass);
		menu.add(Menu.NONE, ACTIONS_COPY_URL, Menu.NONE, R.string.menu_copy_link_to_page).setIcon(android.R.drawable.ic_menu_set_as);
		menu.add(Menu.NONE, ACTIONS_SHARE_URL, Menu.NONE, R.string.menu_share_link).setIcon(android.R.drawable.ic_menu_share);

	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case ACTIONS_MENU_OPEN_IN_BROWSER:
		    try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.url)));
            } catch(Exception e) {
                Log.e(TAG, "error launching browser", e);
            }
			return true;
		case ACTIONS_COPY_URL:
		    // Copies the starting URL, not the page currently shown, and confirms with a short
		    // toast.
		    Globals.getClipboardManager().setText(data.url);
		    Toast.makeText(activity, Globals.getString(R.string.msg_copied_link), Toast.LENGTH_SHORT).show();
            return true;
		case ACTIONS_SHARE_URL:
            try {
                // Sends data.url as plain text in EXTRA_TEXT. If no app accepts it, the error is
                // logged.
                startActivity(new Intent(Intent.ACTION_SEND, Uri.parse(data.url))
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, data.url));
            } catch(Exception e) {
                Log.e(TAG, "error launching browser", e);
            }
            return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Carries the account, URL and saved WebView state from one instance to the next. webState is
	 * non-null only between onRetainNonConfigurationInstance and the next setupContent.
	 */
	protected static class ConfigurationData {
	    Account account;
		String url;
		Bundle webState = null;
	}
}
