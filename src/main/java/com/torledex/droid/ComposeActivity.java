/*
 * Builds the message composer screen. onCreate fills a ConfigurationData, either from a retained
 * instance or from the launching intent (account, text, reply or direct target, shared text or
 * stream, ad parameters), and onResume redraws accounts, title and counters from it. Each edit
 * flows back into data.message through afterTextChanged, which also refreshes the character
 * counters and the send button state. Attachments, link shortening and scheduling all rewrite that
 * same data.message before performSend hands it to Requester once per selected account.
 * onRetainNonConfigurationInstance returns data, so a configuration change keeps the selection,
 * text and schedule.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.torledex.droid.api.OwlyAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Activity for composing messages
 */
public class ComposeActivity extends BaseActivity implements TextWatcher {
	private static final String TAG = "Compose Activity";

	/**
	 * Holds all per-compose state that must survive recreation, since the same object is handed to
	 * the next instance. accountIsSelected is indexed in step with Workspace.accounts(), so it
	 * only lines up while that list keeps its size and order.
	 */
	protected static class ConfigurationData {
		Account account = null;
		
		/**
		 * The message being edited. Its text mirrors the editor after every change, and it also
		 * carries the reply target, type, attachments and schedule time.
		 */
		Message message = null;
		/**
		 * Set only from the ad_params extra. When it is non-null, performSend registers a reply or
		 * retweet action with it.
		 */
		String adParameters = null;
		/**
		 * Working calendar while the schedule dialog is open. Both dialog buttons reset it to
		 * null.
		 */
		Calendar schedule = null;

		boolean[] accountIsSelected;

		/**
		 * Subtracted from 140 along with the text length. setupContent resets it to zero.
		 */
		int charCountOffset = 0;
		int retweetabilityCount = 0;
	}
	
	/**
	 * Static, so numbering continues across compose screens within the same process. addAttachment
	 * uses it to keep each placeholder reference distinct.
	 */
	static int attachmentsAdded = 0;
	private static final int MENU_SELECT_PICTURE = 1;
	private static final int MENU_TAKE_PICTURE = 2;
	private static final int MENU_ATTACH_VIDEO = 3;
	private static final int MENU_TAKE_VIDEO = 4;
	/**
	 * One request code serves every picker and camera launch, so onActivityResult handles all of
	 * their results the same way.
	 */
	private static final int REQUEST_CODE_ADD_ATTACHMENT = 10;
	/**
	 * Lets the anonymous listeners reach the activity without qualifying this.
	 */
	ComposeActivity activity = this;
	protected ConfigurationData data = null;
    
	// Views
	protected TextView navigationTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected ViewGroup accountsContainer;
	protected EditText textEdit;
	protected TextView countText;
	protected TextView rtCountText;
	protected ImageButton attachmentButton;
	protected ImageButton scheduleButton;
	protected ImageButton shortenLinksButton;
	protected Button sendButton;

	
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up main view
		setContentView(R.layout.activity_compose);

		// Get handles to views
		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		accountsContainer = (ViewGroup) findViewById(R.id.accounts_container);
		textEdit = (EditText) findViewById(R.id.text_edit);
		countText = (TextView) findViewById(R.id.count_text);
		rtCountText = (TextView) findViewById(R.id.rt_count_text);
		attachmentButton = (ImageButton) findViewById(R.id.attachment_button);
		scheduleButton = (ImageButton) findViewById(R.id.schedule_button);
		shortenLinksButton = (ImageButton) findViewById(R.id.shorten_links_button);
		sendButton = (Button) findViewById(R.id.send_button);
		
		// Configure views
		navigationTitle.setText("");
		navigationBackButton.setText(R.string.button_cancel);
		navigationComposeButton.setVisibility(View.GONE);
		
		inflater = LayoutInflater.from(this);

		// Attach listeners
		navigationBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.finish();
			}
		});
		// Registering the activity as the context-menu listener lets openContextMenu, called on a
		// plain click, show the menu built in onCreateContextMenu.
		attachmentButton.setOnCreateContextMenuListener(this);
		attachmentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
	  			if (Globals.debug) Log.d(TAG, "actions onclick");
				activity.openContextMenu(attachmentButton);
			}
		});
		// The activity itself is the TextWatcher, so every edit goes through afterTextChanged.
		textEdit.addTextChangedListener(this);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSend();
			}
		});
		shortenLinksButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performShortenLinks();
			}
		});
		scheduleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				performSchedule();
			}
		});

		// Restore last configuration
		try {
			// Non-null only after a configuration change. The cast is wrapped so that an
			// unexpected object leaves data null and the intent path runs instead.
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch (Exception e) {
			// Just don't use the configuration :(
		}
		
		// Everything below runs only on a fresh start, because a retained configuration already
		// holds text, selection and schedule.
		if (data == null) {
			// Fresh start, use intent to populate data
			data = new ConfigurationData();
			data.account = null;
			data.message = new Message(Message.STATUS, "", "");
			
			Intent intent = getIntent();
			if (intent.hasExtra("account")) {
				// Restore selected account from intent
				data.account = Workspace.account(intent.getStringExtra("account"));
			}
			if (data.account == null) {
				// No account has been selected, so use the last account used to tweet.
				data.account = Globals.lastAccountUsed();
			}
			// The "text" extra marks an in-app compose (reply, direct message, retweet or plain).
			// Shared content from other apps is only read when this extra is absent.
			if (intent.hasExtra("text")) {
				// Restore text from intent
				String baseText = intent.getStringExtra("text");
				if (baseText != null)
					data.message.text = baseText;

				// Read unconditionally, so a non-reply leaves inReplyToStrId null, which
				// setupContent and the tracking below rely on.
				data.message.inReplyToStrId = intent.getStringExtra("in_reply_to_id");
				if (intent.getBooleanExtra("direct_message", false)) {
					// Direct message
					data.message.type = Message.DIRECT;
					data.message.inReplyToScreenName = intent.getStringExtra("dm_to");
				}

				// The analytics path is picked in priority order: direct, reply, text starting
				// with RT, other text, and blank only when the text extra itself is null.
				if (data.message.type == Message.DIRECT)
					trackView("/compose/dm");
				else if (data.message.inReplyToStrId != null)
					trackView("/compose/reply");
				else if (baseText != null && baseText.startsWith("RT"))
					trackView("/compose/retweet");
				else if (baseText != null)
					trackView("/compose/text");
				else
					trackView("/compose/blank");
			}
			else if (intent.hasExtra(Intent.EXTRA_SUBJECT) || intent.hasExtra(Intent.EXTRA_TEXT)) {
				// Shared text from another app
				String subject = intent.getExtras().getString(Intent.EXTRA_SUBJECT);
				String body = intent.getExtras().getString(Intent.EXTRA_TEXT);
				// Subject and body are joined with a space, e.g. subject "News" and body "link"
				// give "News link". A subject alone is used trimmed, and an empty result keeps the
				// blank text.
				if (body != null && subject != null)
					body = (subject + " " + body).trim();
				else if (body == null && subject != null)
					body = subject.trim();

				if (body != null && body.length() > 0)
					data.message.text = body;
				
				// When a stream is also shared, the view is tracked once, as a file share below,
				// instead of here.
				if (!intent.hasExtra(Intent.EXTRA_STREAM))
					trackView("/compose/share/text");
			}
			// Checked independently of the branches above, because a stream can accompany either
			// shared text or the in-app text extra.
			if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				// Shared a file from another app
				Uri attachment = (Uri) intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
				if (Globals.debug) Log.d(TAG, "Extra Stream " + (attachment.toString()));
				// A file uri that resolves inside the app's own data directory is not attached,
				// but the share is still tracked.
				if (!isInAppDataDir(attachment))
					addAttachment(attachment);				
				trackView("/compose/share/file");
			}

			if (intent.hasExtra("ad_params"))
				data.adParameters = intent.getStringExtra("ad_params");

			// Initialize accountIsSelected
			data.accountIsSelected = new boolean[Workspace.accounts().size()];
			boolean oneIsSelected = false;
			for (int i = 0; i < Workspace.accounts().size(); i++) {
				if (data.account != null && Workspace.accounts().get(i).idstr().equals(data.account.idstr())) {
					data.accountIsSelected[i] = true;
					oneIsSelected = true;
				} else
					data.accountIsSelected[i] = false;					
			}

			// If no accounts have been selected, select the first account.
			if (!oneIsSelected)
				data.accountIsSelected[0] = true;
		}
	}

	@Override
	public void onResume() {
		if (Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
		
		// Runs on every resume, so the account strip, counters, editor text and schedule icon
		// reflect data after returning from a picker, the camera or a recreation.
		setupContent();
        textEdit.requestFocus();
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
		// getLastNonConfigurationInstance returns this same ConfigurationData object in the next
		// onCreate.
		return data;
	}

	/**
	 * Redraws the whole composer from data: the account strip, the counter baselines, the title by
	 * message kind, the editor text and the schedule icon.
	 */
	public void setupContent() {
		setupAccounts();
		
		// Set up text view character counts
		data.charCountOffset = 0;
		if (data.account != null) {
			// Only recomputed when an account is known. Otherwise the previous value, initially 0,
			// stays.
			data.retweetabilityCount = ("RT @" + data.account.shortName() + ": ").length();
		}
		
		// Direct messages get a tinted background and have scheduling disabled.
		if (data.message.isDirect()) {
			navigationTitle.setText(Globals.getString(R.string.title_new_direct, data.message.inReplyToScreenName));
			((ViewGroup) findViewById(R.id.message_group)).setBackgroundColor(0xFFFF9999);
			scheduleButton.setEnabled(false);
		}
		else if (data.message.inReplyToStrId != null)
			navigationTitle.setText(R.string.title_new_reply);
		else
			navigationTitle.setText(R.string.title_new_message);
		
		// Setting the editor also fires afterTextChanged through the watcher, which copies the
		// text back and recomputes the send button.
		setText(data.message.text);
		
		// Scheduled message
		if (data.message.type == Message.SCHEDULED)
			scheduleButton.setImageResource(R.drawable.ic_calendar_hilite);
		else
			scheduleButton.setImageResource(R.drawable.ic_calendar);
	}
	
	/**
	 * Rebuilds one tappable avatar per workspace account from scratch. Each tap toggles the flag
	 * at the tapped child's index and then calls this method again, so the whole strip is redrawn
	 * after every toggle.
	 */
	public void setupAccounts() {
		LinearLayout.LayoutParams accountButtonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		accountButtonLayout.setMargins((int) (6 * Globals.screenDensity),
									   (int) (4 * Globals.screenDensity),
									   (int) (2 * Globals.screenDensity),
									   (int) (4 * Globals.screenDensity));

		// Remove all accounts and loop through the list again.
		accountsContainer.removeAllViews();
		boolean atLeastOneSelected = false;
		int i = 0;
		for (Account account : Workspace.accounts()) {
			ImageView accountButton = new ImageView(this);
			accountButton.setMinimumHeight((int) (40 * Globals.screenDensity));
			accountButton.setMinimumWidth((int) (40 * Globals.screenDensity));
			accountButton.setMaxHeight((int) (40 * Globals.screenDensity));
			accountButton.setMaxWidth((int) (40 * Globals.screenDensity));
			accountButton.setScaleType(ImageView.ScaleType.FIT_XY);
			accountButton.setAdjustViewBounds(true);
			accountButton.setPadding((int) (6 * Globals.screenDensity),
					(int) (6 * Globals.screenDensity),
					(int) (6 * Globals.screenDensity),
					(int) (6 * Globals.screenDensity));
			int overlay = 0;
			accountButton.setImageResource(R.drawable.empty_profile_image);

			// Selected avatars use 4 instead of 6 density units of padding, and they get the check
			// overlay and the selected background.
			if (data.accountIsSelected[i]) {
				accountButton.setPadding((int) (4 * Globals.screenDensity),
						(int) (4 * Globals.screenDensity),
						(int) (4 * Globals.screenDensity),
						(int) (4 * Globals.screenDensity));

				overlay = R.drawable.check;
				accountButton.setBackgroundResource(R.drawable.bg_selected_padded);
				atLeastOneSelected = true;
			}

			accountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ViewGroup parent = (ViewGroup) v.getParent();
					// Finds the tapped view's position among its siblings. That position equals
					// the account's index because children are added in account order right after
					// removeAllViews.
					for (int i = 0; i <= parent.getChildCount(); i++) {
						if (parent.getChildAt(i) == v) {
							data.accountIsSelected[i] = !data.accountIsSelected[i];
							setupAccounts();
							break;
						}
					}
				}
			});

			accountsContainer.addView(accountButton, accountButtonLayout);
			// The overlay is 0 for unselected accounts and the check drawable for selected ones,
			// and the image transformation draws it over the loaded avatar.
			Requester.loadImageIntoView(accountButton, 
										account.iconUrl(), 
										R.drawable.empty_profile_image,
										new Requester.ImageTransformation(overlay, 22, 26),
										false);
		
			// Re-evaluated on each pass, so the last pass decides. By then atLeastOneSelected
			// covers every account, giving: send is enabled only when any account is selected and
			// the text is non-empty.
			if (atLeastOneSelected && data.message.text.length() > 0)
				sendButton.setEnabled(true);
			else
				sendButton.setEnabled(false);
			i++;
		}
	}
	
	/**
	 * Sets the editor and refreshes the counters from the given string's length right away.
	 */
	public void setText(String text) {
		textEdit.setText(text);
		updateTextCount(text.length());
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Keeps data.message.text in sync with the editor, so attachments, shortening and sending
	 * always read the current text.
	 */
	public void afterTextChanged(Editable editable) {
		data.message.text = textEdit.getText().toString();
		updateTextCount(editable.length());
		boolean atLeastOneSelected = false;
		// Once any flag is true it stays true, so the loop computes whether any account is
		// selected.
		for (int i = 0; i < Workspace.accounts().size(); i++) {
			if (atLeastOneSelected || data.accountIsSelected[i])
				atLeastOneSelected = true;
		}

		if (atLeastOneSelected && data.message.text.length() > 0)
			sendButton.setEnabled(true);
		else
			sendButton.setEnabled(false);
	}

	protected void updateTextCount() {
		updateTextCount(textEdit.getText().length());
	}

	/**
	 * remaining is 140 minus the text length and the offset, and retweetable also subtracts the RT
	 * prefix. E.g. 100 characters with a 12-character prefix give remaining 40, shown black at
	 * size 16, and retweetable 28, which makes the RT count visible in grey at size 10.
	 */
	protected void updateTextCount(int length) {
		// Update count text view
		int remaining = 140 - length - data.charCountOffset;
		int retweetable = remaining - data.retweetabilityCount;
		// The bands are above 80, 41 to 80, 21 to 40, and 20 or fewer (negatives included). The
		// text grows and darkens to red as the limit nears.
		if (remaining > 80) {
			countText.setTextColor(0xFF999999);
			countText.setTextSize(12);
		}
		else if (remaining > 40) {
			countText.setTextColor(0xFF999999);
			countText.setTextSize(14);
		}
		else if (remaining > 20) {
			countText.setTextColor(0xFF000000);
			countText.setTextSize(16);
		}
		else {
			countText.setTextColor(0xFFAA4444);
			countText.setTextSize(20);
		}			

		countText.setText(String.valueOf(remaining));
		
		// The RT count stays hidden while a retweet would still have more than 30 characters to
		// spare. Once shown, it turns red when the plain remaining count is 20 or below.
		if (retweetable > 30)
			rtCountText.setVisibility(View.INVISIBLE);
		else {
			if (remaining > 20) {
				rtCountText.setVisibility(View.VISIBLE);
				rtCountText.setTextColor(0xFF999999);
				rtCountText.setTextSize(10);
			}
			else {
				rtCountText.setVisibility(View.VISIBLE);
				rtCountText.setTextColor(0xFFAA4444);
				rtCountText.setTextSize(14);
			}			
		}
		// The text is set even while the view is invisible, so it is already current when it
		// appears.
		rtCountText.setText("RT: " + String.valueOf(retweetable));
	}
	
	// Context menu for adding photos (takes pictures or selects a photo from the gallery)
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateOptionsMenu(menu);

        // Only picking and taking a picture are offered in the menu.
        menu.add(Menu.NONE, MENU_SELECT_PICTURE, Menu.NONE, R.string.menu_select_picture);
        menu.add(Menu.NONE, MENU_TAKE_PICTURE, Menu.NONE, R.string.menu_take_picture);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_SELECT_PICTURE: {
	        	// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for an image that can be opened
	        	// as a stream, and the chooser lets the user pick which app supplies it.
	        	Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	            innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
	            innerIntent.setType("image/*");
	            Intent wrapperIntent = Intent.createChooser(innerIntent, null);
	            startActivityForResult(wrapperIntent, REQUEST_CODE_ADD_ATTACHMENT);
	            return true;
			}
			case MENU_TAKE_PICTURE: {
				// The camera writes to a fixed cache file. It is deleted first so an earlier photo
				// is not mistaken for a new capture, and onActivityResult falls back to this same
				// path.
				File photoFile = new File(Requester.cachePathForImage("new-photo.jpg"));
				photoFile.delete();
				Uri photoUri = Uri.fromFile(photoFile);
	        	Intent innerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				innerIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
	            Intent wrapperIntent = Intent.createChooser(innerIntent, null);
	            startActivityForResult(wrapperIntent, REQUEST_CODE_ADD_ATTACHMENT);
	            return true;
			}
			case MENU_ATTACH_VIDEO: {
	        	Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	            innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
	            innerIntent.setType("video/*");
	            Intent wrapperIntent = Intent.createChooser(innerIntent, null);
	            startActivityForResult(wrapperIntent, REQUEST_CODE_ADD_ATTACHMENT);
	            return true;
			}
			case MENU_TAKE_VIDEO: {
	            // Consumed without starting anything.
	            return true;					
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_CODE_ADD_ATTACHMENT:
			if (Globals.debug) Log.d(TAG, "REQUEST_CODE_ADD_ATTACHMENT");
			// A cancelled picker or camera attaches nothing. A picked image comes back as
			// data.getData(). A capture written to EXTRA_OUTPUT may return no data or no uri, so
			// the fixed cache file is used instead.
			if (resultCode != RESULT_OK)
				break;
			if (data != null && data.getData() != null)
				addAttachment(data.getData());		
			else {
				// The same path that MENU_TAKE_PICTURE hands to the camera. canRead skips
				// attaching when the capture produced no file.
				File photoFile = new File(Requester.cachePathForImage("new-photo.jpg"));
				if (photoFile.canRead())
					addAttachment(Uri.fromFile(photoFile));		
			}	
			break;
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		// Disable search for this activity.
		return false;
	}

	// Tells whether a file uri points into this application's own data directory
	private boolean isInAppDataDir(Uri uri) {
		// Only file uris can match. Content uris and other schemes return false and are attached.
		if (uri == null || !"file".equalsIgnoreCase(uri.getScheme()))
			return false;
		String path = uri.getPath();
		if (path == null)
			return false;
		try {
			// Canonical paths resolve "." and ".." segments and symbolic links before comparing,
			// so an indirect path into the data directory is still caught.
			String filePath = new File(path).getCanonicalPath();
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			// Adding the separator stops a sibling directory whose name merely begins with the
			// data directory's name from matching.
			return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			// If a path cannot be resolved, the uri counts as inside, so it is not attached.
			return true;
		}
	}

	// Adds an attachment, referenced in the text by an ow.ly placeholder url
	public void addAttachment(Uri attachment) {
		// A null uri is ignored.
		if (attachment != null) {
			if (Globals.debug) Log.d(TAG, "ATTACHMENT " + attachment);
			if (data.message.attachments == null)
				data.message.attachments = new HashMap<String, String>();
			String ref;
			// The number is padded with underscores to three characters, so 7 gives a reference
			// ending in "__7", 42 one ending in "_42" and 123 one ending in "123".
			attachmentsAdded++;
			if (attachmentsAdded < 10)
				ref = String.format("http://ow.ly/i/__%d", attachmentsAdded);
			else if (attachmentsAdded < 100)
				ref = String.format("http://ow.ly/i/_%d", attachmentsAdded);
			else
				ref = String.format("http://ow.ly/i/%d", attachmentsAdded);
			// The map keys the placeholder reference to the uri text. The reference is then
			// appended with one separating space, e.g. "hi" becomes "hi ref" and empty text
			// becomes "ref ". The editor is not touched here; setupContent copies the text into it
			// on the next resume.
			data.message.attachments.put(ref, attachment.toString());

			// Append the attachment url to the text
			if (data.message.text.length() == 0)
				data.message.text = ref + " ";
			else if (data.message.text.endsWith(" "))
				data.message.text += ref;
			else
				data.message.text += " " + ref;
		}
	}
	
	/**
	 * Stays true once set, so the dialog's Yes can call performSend again and pass straight to
	 * sending.
	 */
	boolean sendingConfirmed = false;
	/**
	 * Collects the selected accounts that require confirmation. With none, sending proceeds at
	 * once; otherwise a dialog lists them, and nothing is sent until Yes sets the flag and calls
	 * this method again.
	 */
	public void performSend() {
		// Confirm tweet if required!
		if (Globals.debug) Log.d(TAG, "Send new tweet: " + data.message.text);

		// Add accounts that need confirmation to a list.
		ArrayList<String> accountsThatNeedConfirmation = new ArrayList<String>();
		for (int i = 0; i < Workspace.accounts().size(); i++) {
			if (data.accountIsSelected[i] && Workspace.accounts().get(i).confirmBeforeSending()) {
				accountsThatNeedConfirmation.add("@" + Workspace.accounts().get(i).shortName());
			}
		}

		if (accountsThatNeedConfirmation.size() == 0) {
			sendingConfirmed = true;
		} else if (sendingConfirmed == false) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_confirm_sending)
			.setMessage(Globals.getString(R.string.msg_prompt_send_with_account, Helper.listToParagraph(accountsThatNeedConfirmation)))
			.setPositiveButton(R.string.button_yes_send,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					sendingConfirmed = true;
					performSend();
				}
			})
			.setNegativeButton(R.string.button_no_cancel,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.
				}
			})
			.show();
		}
		// Sends the same message object once per selected account. The ad action counts as a reply
		// when a reply screen name is set, which a direct message also sets, and as a retweet
		// otherwise. The composer then closes.
		if (sendingConfirmed) {
			for (int i = 0; i < Workspace.accounts().size(); i++) {
				if (data.accountIsSelected[i]) {
					Requester.sendMessage(Workspace.accounts().get(i), data.message);
				}
			}

			if (data.adParameters != null) {
				if (data.message.inReplyToScreenName != null)
					Globals.oneFortyProofAPI().registerActionInBackground(data.adParameters, "reply", activity);
				else
					Globals.oneFortyProofAPI().registerActionInBackground(data.adParameters, "retweet", activity);				
			}					
			activity.finish();
		}
	}
	
	/**
	 * Non-null while a shortening run is in progress, so performShortenLinks ignores taps until
	 * onPostExecute clears it.
	 */
	ShortenURLsTask urlShortenerTask = null;
    /**
     * Kept in a field so the anonymous button listeners can dismiss it.
     */
    Dialog scheduleDialog;

	/**
	 * Shows exactly one dialog: the missing-account notice, the list of selected accounts that
	 * cannot schedule, or the date and time picker.
	 */
	public void performSchedule() {
		ArrayList<String> accountsThatCannotSchedule = new ArrayList<String>();
		for (int i = 0; i < Workspace.accounts().size(); i++) {
			// Accounts without a positive torleDexId cannot schedule and are listed by name.
			if (data.accountIsSelected[i] && Workspace.accounts().get(i).torleDexId() <= 0) {
				accountsThatCannotSchedule.add(Workspace.accounts().get(i).name());
			}
		}

		// A missing TorleDex account is reported before any per-account problems.
		if (Workspace.torleDexAccount() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Globals.getString(R.string.msg_need_torledex_to_schedule));
			builder.setPositiveButton(R.string.button_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else if (accountsThatCannotSchedule.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// A single account uses the singular message with its name; several are joined into
			// one paragraph.
			if (accountsThatCannotSchedule.size() == 1) {
				builder.setMessage(Globals.getString(R.string.msg_cannot_schedule_account_1, accountsThatCannotSchedule.get(0)));
			} else {
				builder.setMessage(Globals.getString(R.string.msg_cannot_schedule_account_n, Helper.listToParagraph(accountsThatCannotSchedule)));				
			}
			builder.setPositiveButton(R.string.button_ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			scheduleDialog = new Dialog(this);
            scheduleDialog.setTitle(R.string.title_schedule_for_later);
            scheduleDialog.setContentView(R.layout.dialog_schedule);
    		DatePicker datePicker = (DatePicker) scheduleDialog.findViewById(R.id.date_picker);
    		TimePicker timePicker = (TimePicker) scheduleDialog.findViewById(R.id.time_picker);
    		Button okButton = (Button) scheduleDialog.findViewById(R.id.ok_button);
    		Button cancelButton = (Button) scheduleDialog.findViewById(R.id.cancel_button);
    		
    		// Commits the chosen moment as the message date and marks the message scheduled. The
    		// picker listeners keep data.schedule current, so this reads whatever was picked last.
    		okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					data.message.dateInMillis = data.schedule.getTimeInMillis();
					// Scheduled message
					data.message.type = Message.SCHEDULED;
					data.schedule = null;
					scheduleDialog.dismiss();
					scheduleDialog = null;
					scheduleButton.setImageResource(R.drawable.ic_calendar_hilite);
				}
			});
    		// Cancelling reverts to a plain status stamped with the current time, so any earlier
    		// schedule is dropped.
    		cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					data.message.type = Message.STATUS;
					data.message.dateInMillis = System.currentTimeMillis();
					data.schedule = null;
					scheduleDialog.dismiss();
					scheduleDialog = null;
					scheduleButton.setImageResource(R.drawable.ic_calendar);
				}
			});
    		
    		long minimumDateInMillis = System.currentTimeMillis() + 15 * 60000; // 15 minutes from now
    		long proposedDateInMillis;
    		// Keeps a saved date that lies beyond 15 minutes from now. Otherwise it rounds now
    		// plus 15 minutes down to a multiple of 5 minutes since the epoch, e.g. 10:17:30
    		// becomes 10:15:00.
    		if (data.message.dateInMillis == 0 || data.message.dateInMillis <= minimumDateInMillis)
    			proposedDateInMillis = minimumDateInMillis - minimumDateInMillis % (5 * 60000); // 5 minute intervals 
    		else
    			proposedDateInMillis = data.message.dateInMillis;

    		// The pickers are seeded from this calendar, and their listeners write changes back
    		// into it field by field.
    		data.schedule = Calendar.getInstance();
    		data.schedule.setTimeInMillis(proposedDateInMillis);
    		
    		datePicker.init(data.schedule.get(Calendar.YEAR),
    						data.schedule.get(Calendar.MONTH),
    						data.schedule.get(Calendar.DAY_OF_MONTH),
    						new DatePicker.OnDateChangedListener() {
						    			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							    			data.schedule.set(Calendar.YEAR, year);
											data.schedule.set(Calendar.MONTH, monthOfYear);
											data.schedule.set(Calendar.DAY_OF_MONTH, dayOfMonth);
											// OK is enabled only while the chosen moment lies more
											// than 13 minutes in the future. Each date change runs
											// this check again.
											if ((data.schedule.getTimeInMillis() - System.currentTimeMillis()) > (13 * 60000))
												okButton.setEnabled(true);
											else
												okButton.setEnabled(false);
										}
									}
    		);
			timePicker.setCurrentHour(data.schedule.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(data.schedule.get(Calendar.MINUTE));
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					data.schedule.set(Calendar.HOUR_OF_DAY, hourOfDay);
					data.schedule.set(Calendar.MINUTE, minute);
					// The same 13-minute check runs on each time change, because the date alone no
					// longer decides it.
					if ((data.schedule.getTimeInMillis() - System.currentTimeMillis()) > (13 * 60000))
						okButton.setEnabled(true);
					else
						okButton.setEnabled(false);
				}
			});
			scheduleDialog.show();
		}
	}

	public void performShortenLinks() {
		// Starts at most one shortening task at a time.
		if (urlShortenerTask == null) {
			if (Globals.debug) Log.d(TAG, "Shorten links on " + data.message.text);
			urlShortenerTask = new ShortenURLsTask(this);
			urlShortenerTask.execute();
		}
	}

	/**
	 * Shortens links off the UI thread. The constructor snapshots the editor text and shows a
	 * progress dialog that cannot be cancelled, doInBackground rewrites each link through the
	 * first selected account's OwlyAPI, and onPostExecute writes the result back into the editor.
	 */
	private class ShortenURLsTask extends AsyncTask<Void, Void, String> {
		String textWithLinks;
		ProgressDialog dialog;
		
		/**
		 * Runs on the UI thread when performShortenLinks creates the task, so reading the editor
		 * and showing the dialog happen before any background work.
		 */
		protected ShortenURLsTask(ComposeActivity activity) {
			textWithLinks = activity.textEdit.getText().toString();
			dialog = ProgressDialog.show(activity, Globals.getString(R.string.title_working), Globals.getString(R.string.msg_shortening_links), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				if (Globals.debug) Log.d(TAG, "Shorten links from " + textWithLinks);
				Account account = null;
				// Only the first selected account is used. If it is not a TwitterAccount, the text
				// comes back unchanged.
				for (int i = 0; i < Workspace.accounts().size(); i++) {
					if (data.accountIsSelected[i]) {
						account = Workspace.accounts().get(i);
						break;
					}
				}
				if (textWithLinks != null && account != null && account instanceof TwitterAccount) {
					List<String> links = Message.getLinksFromText(textWithLinks);
					OwlyAPI owlyAPI = ((TwitterAccount) account).owlyAPI();
					for (String link : links) {
						String correctedLink;
						// A link starting with a capital H is lowercased at that first letter for
						// the request only. The replacement still targets the spelling found in
						// the text.
						if (link.charAt(0) == 'H')
							correctedLink = "h" + link.substring(1);
						else
							correctedLink = link;
						if (Globals.debug) Log.d(TAG, "Link: " + link);
						// Links already on the shortener's own domain are skipped, so running this
						// again does not shorten them twice.
						if (!correctedLink.startsWith("http://ow.ly")) {
							OwlyAPI.OwlyResponse response = owlyAPI.urlShorten(correctedLink);
							// A failed response leaves that link as it is. replace swaps every
							// occurrence of the link in the text.
							if (response.isOk()) {
								String shortened = response.asJSONObject().getJSONObject("results").getString("shortUrl");
								if (Globals.debug) Log.d(TAG, "Shortened: " + shortened);
								textWithLinks = textWithLinks.replace(link, shortened);
							}
						}
					}
				}
			} catch (Exception e) {
				// A failure stops further shortening but keeps the replacements already made,
				// because textWithLinks is returned either way.
				Log.e(TAG, "Error while shortening urls", e);
			}
			return textWithLinks;
		}

		@Override
		protected void onPostExecute(String text) {
			// setText fires afterTextChanged, which syncs data.message.text. The cursor is then
			// moved to the end.
			if (text != null) {
				textEdit.setText(text);
				textEdit.setSelection(textEdit.getText().toString().length());
			}
			dialog.dismiss();
			// Clearing the field lets the next tap start a new run.
			urlShortenerTask = null;
		}
	}
}
