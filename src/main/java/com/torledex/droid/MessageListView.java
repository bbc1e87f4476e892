/*
 * Shows a MessageList in a ListView and adds reusable notice rows above and below the messages,
 * plus in-list gap notices. It loads, fetches and saves the list in AsyncTasks. Scroll callbacks
 * decide when to fetch newer or older messages. When scrolling goes idle, the view records which
 * message sits near mid-screen and its pixel offset, so refresh can put it back after the
 * adapter's snapshot is rebuilt. Taps on rows either start fetches from refresh or gap notices,
 * offer to delete scheduled messages, or open a details activity. Single-slot task fields and the
 * backgroundRequestActive and reachedEOM flags keep this view to one fetch and one save at a time.
 */
package com.torledex.droid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.MessageList;
import com.torledex.droid.model.TwitterMessageList;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

public class MessageListView extends ListView implements AbsListView.OnScrollListener {
	
	private static final String TAG = "MessagesListView";
	
	protected Context context;
	protected LayoutInflater inflater;
	protected MessageListAdapter adapter;
	/**
	 * True while a load or fetch task runs. shouldWeLoadMoreMessages does nothing while it is set,
	 * so scroll events cannot stack more requests.
	 */
	protected boolean backgroundRequestActive = false;
	/**
	 * Set when a fetch for older messages returns nothing, or when a fetch for newer ones leaves
	 * the list empty. It blocks requestOlderMessages until reset clears it.
	 */
	protected boolean reachedEOM = false;
	/**
	 * Last state from onScrollStateChanged. getView passes it to the image loaders so they know
	 * when a fling is under way.
	 */
	protected int scrollState;
    /**
     * Handed to the scheduled-message delete request. This class never assigns it a value other
     * than null.
     */
    protected Handler uiThreadHandler = null;
    protected BaseActivity activity = null;
	/**
	 * Activity opened when a real message is tapped. It defaults to DetailsActivity and can be
	 * replaced through setDetailsActivityClass.
	 */
	protected Class detailsActivityClass = DetailsActivity.class;
	
	public MessageListView(Context context) {
		super(context);
		setup(context);
	}
	
	public MessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}
	
	public MessageListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}
	
	/**
	 * Shared by all three constructors. It installs an adapter whose list is still null, so
	 * getCount is 0 until setMessageList runs. It also registers this view as its own scroll
	 * listener, which drives loading and position capture.
	 */
	protected void setup(Context context) {
		this.context = context;
		// TODO: This should be set dynamically in captureScrollPosition
		setSmoothScrollbarEnabled(false);
		setSelector(R.drawable.list_selector_background_white);
		adapter = new MessageListAdapter(this);
		setAdapter(adapter);
		inflater = LayoutInflater.from(this.context);
		setOnScrollListener(this);
	}
	
	public MessageList list() {
		return adapter != null ? adapter.list : null;
	}

    public void setDetailsActivityClass(Class newClass) {
    	detailsActivityClass = newClass;
    }
    
    public Class detailsActivityClass() {
    	return detailsActivityClass;
    }
    
	@Override
	public boolean performItemClick(View view, int position, long id) {
		// The tag is the ViewTagData that getView attaches. Rows without a tag are not consumed.
		// Any tagged row is consumed, even one that does nothing, such as an internal notice that
		// is not a refresh notice.
		boolean consumed = false;
		
		if (Globals.debug) Log.d(TAG, "click on position "+position);
		MessageListAdapter.ViewTagData tag = (MessageListAdapter.ViewTagData)view.getTag();
		
		if (tag == null) {
			
			// Don't consume click
			
		} else {
		
			final Message message = tag.message;
			
			if (message.isInternal()) {
				// Tapped on an internal message
				if (message.isRefreshNotice()) {
					if (message.isGapNotice()) {
						// Passes the gap notice's adapter position. RequestMessagesTask turns it
						// into the notice's strId, because positions shift as notices appear and
						// disappear.
						requestGapMessages(adapter.getPosition(message));
					} else {
						requestNewerMessages();
					}
				} else {
					// Do nothing
				}
			} else if (message.type == Message.SCHEDULED) {
				// Scheduled message: offer to delete it
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(Globals.getString(R.string.msg_prompt_delete_scheduled));
				// The "keep" choice sits on the positive button and the delete choice on the
				// negative one.
				builder.setPositiveButton(
						R.string.button_no_keep,
						new DialogInterface.OnClickListener() {	
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}
				);
				builder.setNegativeButton(
						R.string.button_yes_delete,
						new DialogInterface.OnClickListener() {	
							public void onClick(DialogInterface dialog, int which) {
    	    	                // Without an account nothing is queued and the dialog just closes.
    	    	                if (Workspace.torleDexAccount() != null) {
    	    	                    // Queued on the "interactive" queue with the message id as
    	    	                    // argument 0. request() performs the network delete, and
    	    	                    // after() drops the same Message object from the list and
    	    	                    // redraws.
    	    	                    Requester.queueRequest("interactive", 
    	    	                        new Requester.SimpleBackgroundRequest(
    	    	                            "delete scheduled "+message.strId,
    	    	                            uiThreadHandler,
    	    	                            new Object[]{message.strId}
    	    	                        ) {
    		    	    	    			@Override
    		    	    	    			public void request() {
    		    	    	    				String messageId = (String)argument(0);
    		    	    	    				Workspace.torleDexAccount().torleDexAPI().networkDeletePendingMessage(messageId);
    		    	    	    			}
    		    	    	    			@Override
    		    	    	    			public void after() {
    		    	    	    				// After the delete request, the message is dropped
    		    	    	    				// from the list and the list is redrawn.
    		    	    	    				list().messages.remove(message);
    		    	    	    				MessageListView.this.refresh();
    		    	    	    			}
    	    	                        }
    	    	                    );
    	    	                }
								dialog.dismiss();
							}
						}
				);
				builder.show();
			} else if (message.strId != null) {
				Context context = getContext();
				// The intent carries the account name when the list has an account, plus the
				// Message itself. The putExtra overload therefore requires Message to be
				// Parcelable or Serializable.
				Intent intent = new Intent(context, detailsActivityClass());
				if (adapter.list.account != null) {
					intent.putExtra("account", adapter.list.account.name());
				}
				intent.putExtra("message", message);
				
				// From an Activity context, the details screen is started for a result with
				// RETURNED_FROM_DETAILS so the caller can react when it closes. Any other context
				// uses a plain startActivity.
				if (context instanceof Activity) {
					Log.e(TAG, "ACTIVITY");
					Activity activity = (Activity)context;
					activity.startActivityForResult(intent, StreamsActivity.RETURNED_FROM_DETAILS);
				} else {
					context.startActivity(intent);
				}
			}
			
			consumed = true;
		}
		
		return consumed;
	}
	
	/**
	 * Runs on every scroll frame. It passes one past the last visible row (first plus count) and
	 * the adapter count, which includes any notice rows.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// We want to know if more messages should be loaded (cool to do it during scroll
		// but not during a fling... hopefully this is not to heavy! Cleaner code could do
		// this only when the user has stopped scrolling for a sec...) 
		shouldWeLoadMoreMessages(firstVisibleItem, firstVisibleItem+visibleItemCount, adapter.getCount());
	}
	
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// A fling checks for loading using the current visible positions. Idle reloads the images
		// deferred during the fling, records the position and saves the list in the background.
		// Touch scrolling only updates the stored state.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			shouldWeLoadMoreMessages();
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// Update the visible images (they won't load during a fling)
			adapter.loadVisibleImages(view);
			// AND capture and save the new scroll position
			captureScrollPosition();
			saveMessagesAndPosition();
			break;
		}
	}
	
	protected void shouldWeLoadMoreMessages() {
		shouldWeLoadMoreMessages(getFirstVisiblePosition(), getLastVisiblePosition(), adapter.getCount());
	}
	
	/**
	 * If the first visible row is below 10, newer messages are fetched when more than 3 minutes
	 * (180000 ms) have passed since the last top request, and the list either has not hit EOM or
	 * holds at least 10 messages. Otherwise older messages are fetched when fewer than 20 rows
	 * remain below and there are more than 11 rows in total. Example: 50 rows, first visible 30,
	 * last visible 35 gives 15 < 20, so older messages are requested.
	 */
	protected void shouldWeLoadMoreMessages(int firstVisibleItem, int lastVisibleItem, int count) {
		if (	backgroundRequestActive == false &&
				adapter != null &&
				adapter.list != null &&
				adapter.list.status != null &&
				adapter.list.canBeRefreshed()) {
			long now = System.currentTimeMillis();
			// The top test wins. While the first visible row is under 10, the bottom test is never
			// reached, even for a short list.
			if (firstVisibleItem < 10) {
				if ((now - adapter.list.status.lastRequestForTop) > 60000*3 && 
					(reachedEOM == false || adapter.list.messages.size() >= 10)) {
					requestNewerMessages();
				}
			} else if (count-lastVisibleItem < 20 && count > 11) {
				if (reachedEOM == false) {
					requestOlderMessages();
				}
			}
		}
	}
	
	// Scroll Position
	
	protected void captureScrollPosition() {
		if (Globals.debug) Log.d(TAG, "captureScrollPosition");
		// Needs rows on screen; with none, the previously stored position is kept. preload runs
		// first because both position and status are written below.
		if (adapter != null && adapter.list != null && getChildCount() != 0) {
			if (adapter.list.position == null || adapter.list.status == null) {
				adapter.list.preload();
			}
			
			// Capture the most recent visible post.
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if (child !=  null) {
					MessageListAdapter.ViewTagData tag = (MessageListAdapter.ViewTagData)child.getTag();
					if (	tag != null &&
							tag.message != null &&
							tag.message.isInternal() == false) {
						if (tag.message.dateInMillis > adapter.list.status.newestMessageSeen) {
							adapter.list.status.newestMessageSeen = tag.message.dateInMillis;
							// If this the first time we "so see" this particular message
							// we need to recompute the notifications!
							if (adapter.list.status.newestMessageSeen == adapter.list.status.newestMessageRetrieved) {
								TorleDexService.updateNotifications();
							}
						}
						if (Globals.debug)
							Log.d(TAG, "-- newest: "+adapter.list.status.newestMessageSeen);
						break;
					}
				}
			}
			
			// Capture the position of whatever post is most central.
			
			adapter.list.position.currentMessageStrId = null;
			// Cleared first, so if the lower half holds no real message the id stays null.
			// applyCapturedScrollPosition then leaves the scroll alone.
			adapter.list.position.currentMessageScrollOffset = -1;
			// Starts at the middle child. With 7 children i starts at 3, so the first real message
			// at or below the centre row is chosen. Its getTop, which may be negative, becomes the
			// offset.
			for (int i=getChildCount()/2; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if (child != null) {
					MessageListAdapter.ViewTagData tag = (MessageListAdapter.ViewTagData) child.getTag();
					if (	tag != null &&
							tag.message != null &&
							tag.message.isInternal() == false) {
						adapter.list.position.currentMessageStrId = tag.message.strId;
						adapter.list.position.currentMessageScrollOffset = child.getTop();
						if (Globals.debug) Log.d(TAG, "-- id: "+adapter.list.position.currentMessageStrId+" offset: "+adapter.list.position.currentMessageScrollOffset);
						if (Globals.debug) Log.d(TAG, "-- message: "+tag.message.text);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A negative position falls back to central capture. Otherwise it targets the item at that
	 * adapter position, which may be a notice row.
	 */
	protected void captureScrollPositionAt(int position) {
		if (Globals.debug) Log.d(TAG, "captureScrollPositionAt "+position);
		if (adapter != null && adapter.list != null) {
			if (position >= 0) {
				Message message = (Message)adapter.getItem(position);
				captureScrollPositionFor(message);
			} else {
				captureScrollPosition();
			}
		}
	}

	protected void captureScrollPositionFor(Message targetMessage) {
		// Records the target's row and offset if it is on screen, matching by strId rather than by
		// object. If the target is not on screen, the central row is recorded instead.
		if (adapter != null && adapter.list != null) {
			if (adapter.list.position == null || adapter.list.status == null) {
				adapter.list.preload();
			}
			if (targetMessage != null) {
				if (Globals.debug) Log.d(TAG, "captureScrollPositionFor "+targetMessage.strId);
				adapter.list.position.currentMessageStrId = null;
				adapter.list.position.currentMessageScrollOffset = -1;
				for (int i=0; i<getChildCount(); i++) {
					View child = getChildAt(i);
					if (child != null) {
						MessageListAdapter.ViewTagData tag = (MessageListAdapter.ViewTagData) child.getTag();
						if (	tag != null &&
								tag.message.strId != null &&
								tag.message.strId.equals(targetMessage.strId)) {
							adapter.list.position.currentMessageStrId = tag.message.strId;
							adapter.list.position.currentMessageScrollOffset = child.getTop();
							if (Globals.debug) Log.d(TAG, "-- id: "+adapter.list.position.currentMessageStrId+" offset: "+adapter.list.position.currentMessageScrollOffset);
							if (Globals.debug) Log.d(TAG, "-- message: "+tag.message.text);
							break;
						}
					}
				}
				if (adapter.list.position.currentMessageStrId == null) {
					// The target is not among the rows, so the most central message is recorded.
					captureScrollPosition();
				}
			} else {
				// This might record the actual distance if it can find it, otherwise picks one.
				captureScrollPosition();
			}
		}
	}
	
	protected void applyCapturedScrollPosition() {
		// Turns the stored id into its current adapter position, which already counts the top
		// notice, then scrolls so that row's top sits at the stored offset.
		if (adapter != null && adapter.list != null && adapter.list.position != null) {
			if (Globals.debug) Log.d(TAG, "applyCapturedScrollPosition");
			if (Globals.debug) Log.d(TAG, "-- id: "+adapter.list.position.currentMessageStrId+" offset: "+adapter.list.position.currentMessageScrollOffset);
			if (adapter.list.position.currentMessageStrId != null) {
				int position = adapter.getPosition(adapter.list.position.currentMessageStrId);
				// If position == 0 then it might be top notice
				if (position == 0 && adapter.showTopNotice && adapter.list.position.currentMessageScrollOffset == 0) {
					position = 1;
				}
				if (Globals.debug) Log.d(TAG, "-- position: "+position);
				if (position > 0) {
					setSelectionFromTop(position, adapter.list.position.currentMessageScrollOffset);
				}
			}
		}
	}
	
	// Save Messages/Position
	
	SaveListTask listSavingTask = null;
	
	/**
	 * Saves messages and position but not status. Like the two methods below, a request made while
	 * listSavingTask is still set is dropped, not queued. The task clears the slot in
	 * onPostExecute.
	 */
	protected void saveMessagesAndPosition() {
		if (Globals.debug) Log.d(TAG, "saveMessagesAndPosition");
		if (listSavingTask == null) {
			listSavingTask = new SaveListTask(this, true, true, false);
			listSavingTask.execute();
		}
	}

	/**
	 * Saves status as well. It is used after a fetch that brought in new messages.
	 */
	protected void saveMessagesPositionAndStatus() {
		if (Globals.debug) Log.d(TAG, "saveMessagesPositionAndStatus");
		if (listSavingTask == null) {
			listSavingTask = new SaveListTask(this, true, true, true);
			listSavingTask.execute();
		}
	}
	
	/**
	 * Saves only status. It is used after a fetch that brought in nothing.
	 */
	protected void saveStatusOnly() {
		if (Globals.debug) Log.d(TAG, "saveStatusOnly");
		if (listSavingTask == null) {
			listSavingTask = new SaveListTask(this, false, false, true);
			listSavingTask.execute();
		}
	}

	// Retrieve Network Messages
	
	RequestMessagesTask messagesRequestTask = null;
	
	/**
	 * Only one fetch runs at a time through messagesRequestTask. RequestMessagesTask.onPostExecute
	 * clears that slot.
	 */
	protected void requestNewerMessages() {
		if (Globals.debug) Log.d(TAG, "requestNewerMessages");
		if (messagesRequestTask == null) {
			messagesRequestTask = new RequestMessagesTask(this, RequestMessagesTask.MODE_NEWER);
			messagesRequestTask.execute();
		}
	}
	
	protected void requestOlderMessages() {
		if (Globals.debug) Log.d(TAG, "requestOlderMessages");
		// Also blocked once reachedEOM is set.
		if (reachedEOM == false && messagesRequestTask == null) {
			messagesRequestTask = new RequestMessagesTask(this, RequestMessagesTask.MODE_OLDER);
			messagesRequestTask.execute();
		}
	}
	
	/**
	 * position is the adapter position of the tapped gap notice.
	 */
	protected void requestGapMessages(int position) {
		if (Globals.debug) Log.d(TAG, "requestGapMessages");
		if (messagesRequestTask == null) {
			messagesRequestTask = new RequestMessagesTask(this, RequestMessagesTask.MODE_GAP, position);
			messagesRequestTask.execute();
		}
	}
	
	// Basic
	
	public void reset() {
		// Clears the list and the EOM flag, rebuilds the adapter snapshot and then asks for newer
		// messages. That last request is skipped if a fetch is already running.
		Log.d(TAG, "reload! "+adapter.list.messages.hashCode());
		adapter.list.reset();
		reachedEOM = false;
		adapter.refreshMessageList();
		adapter.notifyDataSetChanged();
		requestNewerMessages();
	}

	public void redraw() {
		// Does not call refreshMessageList, so changes made to list.messages since the last
		// rebuild are not shown.
		adapter.notifyDataSetChanged();
	}

	
	// Load
	
	public void showTopNoticeLoading() {
		// Reuses the single topNotice object. Its text is cleared, so the row shows only the
		// loading label.
		adapter.topNotice.screenName = context.getString(R.string.loading_ellipsis);
		adapter.topNotice.text = null;
		adapter.topNotice.isFavorited = 1;
		adapter.topNotice.isPrivate = 0;
		adapter.showTopNotice = true;
		adapter.notifyDataSetChanged();
	}
	
	public void showTopNoticeLoaded() {
		// Marked as a refresh notice, so tapping it calls requestNewerMessages. It shows the time
		// of the last top request, or the current time when none is recorded.
		adapter.topNotice.screenName = context.getString(R.string.refresh);
		adapter.topNotice.text = Globals.getString(R.string.last_updated);
		if (adapter.list.status != null && adapter.list.status.lastRequestForTop > 0) {
			adapter.topNotice.dateInMillis = adapter.list.status.lastRequestForTop;
		} else {
			adapter.topNotice.dateInMillis = System.currentTimeMillis();
		}
		adapter.topNotice.clearFlags();
		adapter.topNotice.markAsRefreshNotice();
		adapter.showTopNotice = true;
		adapter.notifyDataSetChanged();
	}
	
	public void showTopNoticeMessage(String message) {
		// Date 0 and still a refresh notice, so the row offers a retry by tap.
		adapter.topNotice.screenName = context.getString(R.string.refresh);
		adapter.topNotice.text = message;
		adapter.topNotice.dateInMillis = 0;
		adapter.topNotice.clearFlags();
		adapter.topNotice.markAsRefreshNotice();
		adapter.showTopNotice = true;
		adapter.notifyDataSetChanged();
	}
	
	public void showBottomNoticeLoading() {
		// The progress mark makes getView show the spinner and blank both texts.
		adapter.bottomNotice.screenName = context.getString(R.string.loading_ellipsis);
		adapter.bottomNotice.text = null;
        adapter.bottomNotice.clearFlags();
        adapter.bottomNotice.markAsProgressNotice();
        adapter.showBottomNotice = true;
		adapter.notifyDataSetChanged();
	}
	
	public void showGapNoticeLoading(int position) {
		// Changes the row only if the item at that position is an internal gap notice.
		Message gapNotice = (Message)adapter.getItem(position);
		if (gapNotice.isInternal() && gapNotice.isGapNotice()) {
			gapNotice.markAsProgressNotice();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void clearTopNotice() {
		adapter.showTopNotice = false;
		adapter.notifyDataSetChanged();
	}
	
	public void clearBottomNotice() {
		adapter.showBottomNotice = false;
		adapter.notifyDataSetChanged();
	}
	
	public void clearGapNoticeLoading(int position) {
		// Removes only the progress mark. The row is still checked as a gap notice first.
		Message gapNotice = (Message)adapter.getItem(position);
		if (gapNotice.isInternal() && gapNotice.isGapNotice()) {
			gapNotice.clearAsProgressNotice();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void resume() {
		// preload runs before isLoaded is checked. If the list is not loaded,
		// backgroundRequestActive is set at once so scroll events cannot start fetches before the
		// load task's own onPreExecute. redraw runs in both cases, before any background load has
		// finished.
		Log.d(TAG, "resume "+adapter.list.idstr());
		adapter.list.preload();
		if (adapter.list.isLoaded() == false) {
			Log.d(TAG, "resume wants to load "+adapter.list.idstr());
			backgroundRequestActive = true;
			LoadListTask loader = new LoadListTask(this);
			loader.execute();
		} else {
			afterListLoaded();
		}
		redraw();
	}
	
	public void pause() {
		// TODO: Do this in a background thread?
		captureScrollPosition();
		adapter.list.savePosition();
	}
	
	public void refresh() {
		// Capture happens before the snapshot is rebuilt, because it reads the rows now on screen.
		// Apply happens after notify, so the stored id maps to its new position. Example: five new
		// messages inserted above move the stored message from row 3 to row 8, and it keeps its
		// pixel offset.
		showTopNoticeLoaded();
		captureScrollPosition();
		adapter.refreshMessageList();
		adapter.notifyDataSetChanged();
		applyCapturedScrollPosition();
	}
	
	private void afterListLoaded() {
		// Same steps as refresh but with no capture, so the position loaded from storage is
		// applied. Afterwards it checks whether more messages should be fetched.
		showTopNoticeLoaded();
		adapter.refreshMessageList();
		adapter.notifyDataSetChanged();
		applyCapturedScrollPosition();
		shouldWeLoadMoreMessages();
	}
	
	// Inner Classes
	
	public class MessageListAdapter extends BaseAdapter implements ListAdapter {
		
		private static final String TAG = "MessagesAdapter";
		
		/**
		 * Backing list. It is null until setMessageList runs.
		 */
		protected MessageList list;
		/**
		 * Snapshot built from list.messages by setMessageList and refreshMessageList. All row
		 * reads use it, so changes to list.messages appear only after the next rebuild.
		 */
		protected MessageList.Messages messages;
		protected MessageListView listView;
		/**
		 * Each flag adds one row: the top notice at position 0, the bottom notice at the end. Both
		 * rows reuse the same Message objects.
		 */
		boolean showTopNotice = false;
		Message topNotice = new Message(Message.INTERNAL_NOTICE, "", "");
		boolean showBottomNotice = false;
		Message bottomNotice = new Message(Message.INTERNAL_NOTICE, "", "");
		
		
		public MessageListAdapter(MessageListView listView) {
			this.listView = listView;
			list = null;
		}
		
		public void setMessageList(MessageList list) {
			this.list = list;
			if (list != null && list.messages != null) {
				messages = new MessageList.Messages(list.messages);
			} else {
				messages = null;
			}
		}
		
		public void refreshMessageList() {
			// Assumes list is non-null.
			messages = new MessageList.Messages(list.messages);
		}
		
		public int getCount() {
			// Example: 20 messages with both notices shown gives 22 rows.
			return (messages != null ? messages.size() : 0) +
				(showTopNotice ? 1 : 0) +
				(showBottomNotice ? 1 : 0);
		}

		public Object getItem(int position) {			
			// With the top notice shown, position 0 is the notice and every other position shifts
			// down by one. Example: 20 messages and both notices. Position 21 shifts to 20, which
			// equals the size, so it is the bottom notice. Position 1 maps to message 0.
			if (showTopNotice) {
				if (position == 0) {
					return topNotice;
				} else {
					position -= 1;
				}
			}
			if (showBottomNotice) {
				// With no snapshot, every position other than the top row returns the bottom
				// notice.
				if (messages == null) {
					return bottomNotice;
				} else if (messages.size() == position) {
					return bottomNotice;
				}
			}
			return (messages != null ? messages.get(position) : null);
		}
		
		public Message getMessage(String strId) {
			return (messages != null ? messages.getById(strId) : null);
		}

		public long getItemId(int position) {
			// Ids are just positions, so they change whenever rows are added above.
			return position; 
		}
				
		/**
		 * Notices are matched by strId. A message's snapshot index gets +1 when the top notice
		 * shows, and -1 is returned when the message is not found. The item must be a Message.
		 */
		public int getPosition(Object item) {
			int position;
			
			Message message = (Message)item;
			if (showTopNotice && message.strId != null && message.strId.equals(topNotice.strId)) {
				position = 0;
			} else if (showBottomNotice && message.strId != null && message.strId.equals(bottomNotice.strId)) {
				position = getCount() - 1;
			} else {
				int pos = (messages == null ? -1 : messages.getPosition(item));
				position = (pos >= 0 ? pos + (showTopNotice ? 1 : 0) : -1);
			}
			
			return position;
		}
		
		/**
		 * Same mapping as getPosition(Object), keyed by id.
		 */
		public int getPosition(String id) {
			int position;
			
			if (showTopNotice && topNotice != null && topNotice.strId != null && topNotice.strId.equals(id)) {
				position = 0;
			} else if (showBottomNotice && bottomNotice != null && bottomNotice.strId != null && bottomNotice.strId.equals(id)) {
				position = getCount() - 1;
			} else {
				int pos = (messages == null ? -1 : messages.getPosition(id));
				position = (pos >= 0 ? pos + (showTopNotice ? 1 : 0) : -1);
			}
			
			return position;			
		}

		public int getItemViewType(int position) {
			// The four layouts map to types 0 to 3, matching getViewTypeCount. A null item gives
			// IGNORE_ITEM_VIEW_TYPE.
			int layout = getItemViewLayout((Message)getItem(position));
			int type;
			switch (layout) {
			case R.layout.message:
				type = 0;
				break;
			case R.layout.message_notice:
				type = 1;
				break;
			case R.layout.message_alt:
				type = 2;
				break;
			case R.layout.message_ad:
				type = 3;
				break;
			default:
				type = IGNORE_ITEM_VIEW_TYPE;
			}
			return type;
		}
		
		public int getItemViewLayout(Message message) {
			// Checked in order: internal, then advertisement, then whether the list's account is
			// the message's origin, then the plain layout. Messages reaching the account check
			// need list to be non-null.
			int layout;
			if (message == null) {
				layout = IGNORE_ITEM_VIEW_TYPE;
			} else if (message.isInternal()) {
				layout = R.layout.message_notice;
			} else if (message.isAdvertisement()) {
				layout = R.layout.message_ad;
			} else if (list.account != null && list.account.isOriginOf(message)) {
				layout = R.layout.message_alt;
			} else {
				layout = R.layout.message;
			}
			return layout;
		}
		
		public int getViewTypeCount() {
			return 4;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = (Message)getItem(position);
			int layout = getItemViewLayout(message);
			// A null item produces no view.
			if (layout == IGNORE_ITEM_VIEW_TYPE) {
				return null;
			}
			ViewGroup view;
			ViewTagData tag;
			if (convertView == null) {
				view = (ViewGroup)listView.inflater.inflate(layout, parent, false);
				tag = new ViewTagData(view, layout);
				view.setTag(tag);
			} else {
				view = (ViewGroup)convertView;
				tag = (ViewTagData)view.getTag();
				// A recycled view is reused only when its cached layout matches. Otherwise a fresh
				// one is inflated with a new tag.
				if (tag.layout != layout) {
					view = (ViewGroup)listView.inflater.inflate(layout, parent, false);
					tag = new ViewTagData(view, layout);
					view.setTag(tag);
				}
			}
			tag.message = message;
			if (tag.layout == R.layout.message || tag.layout == R.layout.message_alt) {
				// Direct-sent lists show an arrow and the recipient instead of the sender when
				// inReplyToScreenName is set.
				if (list instanceof TwitterMessageList.TwitterDirectSentList) {
					tag.fromText.setText(tag.message.inReplyToScreenName != null ? "→"+tag.message.inReplyToScreenName : (tag.message.screenName != null ? tag.message.screenName : ""));
				} else {
					tag.fromText.setText(tag.message.screenName != null ? tag.message.screenName : "");
				}
				tag.messageText.setText(tag.message.text != null ? tag.message.text : "");
				if (tag.message.dateInMillis > 0) {
					tag.dateText.setText(Helper.dateAndTime(tag.message.dateInMillis));
				} else {
					tag.dateText.setText("");
				}
				Log.d(TAG, "Image: "+tag.message.profileImageUrl);
				loadProfileImage(tag, tag.message.profileImageUrl, listView.scrollState);
				// The extra image and extra text are hidden when absent, so a recycled row never
				// keeps another message's content.
				if (tag.message.extraImageUrl != null) {
					tag.extraImageView.setVisibility(View.VISIBLE);
					loadExtraImage(tag, tag.message.extraImageUrl, listView.scrollState);
				} else {
					tag.extraImageView.setVisibility(View.GONE);
				}
				if (tag.message.extraText != null) {
					tag.extraText.setVisibility(View.VISIBLE);
					tag.extraText.setText(Html.fromHtml(tag.message.extraText));
				} else {
					tag.extraText.setVisibility(View.GONE);
				}
			} else if (tag.layout == R.layout.message_ad) {
				tag.fromText.setText(tag.message.screenName != null ? tag.message.screenName : "");
				tag.messageText.setText(tag.message.text != null ? tag.message.text : "");
				// In ad rows, the date field shows the message source rendered as HTML.
				tag.dateText.setText(Html.fromHtml(tag.message.source));
				loadProfileImage(tag, tag.message.profileImageUrl, listView.scrollState);
				// The impression is registered once per Message object, then the flag is set.
				if (message.adImpression == false) {
					Globals.oneFortyProofAPI().registerActionInBackground(message.adParameters, "impression", activity);
					message.adImpression = true;
				}
			} else if (tag.layout == R.layout.message_notice) {
				// A progress notice shows the spinner, blanks both texts and removes the refresh
				// icon.
				if (tag.message.isProgressNotice()) {
					tag.progressBar.setVisibility(View.VISIBLE);
					tag.fromText.setText("");
					tag.fromText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					tag.messageText.setText("");
				} else {
					tag.progressBar.setVisibility(View.GONE);

					String what = tag.message.screenName;
					String text = tag.message.text;
					
					// Override with error information for top && bottom messages (if valid)
					if (tag.message == topNotice) {
						if (	list.status.lastErrorForTop != null &&
								System.currentTimeMillis()-list.status.lastRequestForTop < 60000*5) {
							what = list.status.lastErrorForTop;
							text = list.status.lastDetailsForTop;
						}
					} else if (tag.message == bottomNotice) {
						if (	list.status.lastErrorForBottom != null &&
								System.currentTimeMillis()-list.status.lastRequestForBottom < 60000*5) {
							what = list.status.lastErrorForBottom;
							text = list.status.lastDetailsForBottom;
						}
					}
					
					tag.fromText.setText(what != null ? what : "");
					// Text with %s after its first character gets the notice's age, taken from
					// dateInMillis, filled in by String.format.
					if (text != null && text.indexOf("%s") > 0) {
						tag.messageText.setText(String.format(text, Helper.timeAgoInWords(message.dateInMillis)));
					} else {
						tag.messageText.setText(text != null ? text : "");
					}
					// The icon is reset on non-refresh notices because rows are recycled.
					if (tag.message.isRefreshNotice()) {
						tag.fromText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_small_refresh, 0, 0, 0);
					} else {
						tag.fromText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				}
			}
			return view;	
		}
		
		public void loadProfileImage(ViewTagData tag, String url, int scrollState) {
			if (tag.imageView != null) {
				// Falls back to the empty profile image. The final flag is false only during a
				// fling; loadVisibleImages reloads the rows once scrolling goes idle.
				Requester.loadImageIntoView(
					tag.imageView,
					url,
					R.drawable.empty_profile_image,
					new Requester.ImageTransformation(48),
					scrollState != OnScrollListener.SCROLL_STATE_FLING
				);
			}
			
		}
		
		public void loadExtraImage(ViewTagData tag, String url, int scrollState) {
			if (tag.extraImageView != null) {
				// A recycled row's extra image gets placeholder id 0. The fling flag works as for
				// profile images.
				Requester.loadImageIntoView(
					tag.extraImageView,
					url,
					0,
					new Requester.ImageTransformation(90),
					scrollState != OnScrollListener.SCROLL_STATE_FLING
				);
			}
		}
		
		public void loadVisibleImages(AbsListView listView) {
			// Only profile images are reloaded here, not extra images.
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {
				ViewGroup child = (ViewGroup)listView.getChildAt(i);
				if (child != null) {
					ViewTagData tag = (ViewTagData)child.getTag();
					if (tag != null) {
						Message message = tag.message;
						if (message != null) {
							reloadImageIntoView(child, tag, message.profileImageUrl);
						}
					}
				}
			}
		}

		public void reloadImageIntoView(ViewGroup view, ViewTagData tag, String url) {
			if (tag.imageView != null) {
				Requester.reloadImageIntoView(
					tag.imageView,
					url,
					R.drawable.empty_profile_image
				);
			}			
		}
				
		/**
		 * Row holder cached on each view. Notice layouts fill only the progress bar and two text
		 * fields, and the rest stay null. The image loaders check for that null.
		 */
		protected class ViewTagData {
			Message message = null;
			int layout = IGNORE_ITEM_VIEW_TYPE;
			TextView fromText = null;
			TextView messageText = null;
			TextView dateText = null;
			ImageView imageView = null;
			ProgressBar progressBar = null;
			ImageView extraImageView = null;
			TextView extraText = null;
			
			protected ViewTagData(View view, int layout) {
				this.layout = layout;
				if (layout == R.layout.message_notice) {
					progressBar = (ProgressBar)view.findViewById(R.id.progress);
					fromText = (TextView)view.findViewById(R.id.from_text);
					messageText = (TextView)view.findViewById(R.id.message_text);
				} else {
					fromText = (TextView)view.findViewById(R.id.from_text);
					messageText = (TextView)view.findViewById(R.id.message_text);
					dateText = (TextView)view.findViewById(R.id.date_text);
					imageView = (ImageView)view.findViewById(R.id.image_view);
					extraImageView = (ImageView)view.findViewById(R.id.extra_image_view);
					extraText = (TextView)view.findViewById(R.id.extra_text);
				}
				message = null;
			}
		}
	}
	
	/**
	 * Loads the stored list off the UI thread. onPreExecute shows the loading notice between a
	 * position capture and an apply, so the added top row does not shift what the user sees.
	 * onPostExecute either applies the loaded list or shows an error notice.
	 */
	private class LoadListTask extends AsyncTask<Void,Void,MessageList> {
		
		MessageListView listView;
	
		protected LoadListTask(MessageListView listView) {
			this.listView = listView;	
		}
	
		@Override
		protected void onPreExecute() {
			captureScrollPosition();
			listView.showTopNoticeLoading();
			applyCapturedScrollPosition();
			listView.backgroundRequestActive = true;
		}
		
		@Override
		protected MessageList doInBackground(Void... v) {
			if (Globals.debug) Log.d(TAG, "Loading list "+listView.adapter.list.idstr()+" in background task");
			// load changes the list in place, and the same reference is returned. The error branch
			// therefore runs only if that reference is null at that moment.
			listView.adapter.list.load();
			return listView.adapter.list;
		}
		
		@Override
		protected void onPostExecute(MessageList workList) {
			if (workList != null) {
				if (Globals.debug) Log.d(TAG, "List "+listView.adapter.list.idstr()+" loaded, now applying it");
				listView.afterListLoaded();
			} else {
				// We don't try loading again automatically as it could create a loop
				// (when it fails, it fails for sure).
				captureScrollPosition();
				listView.showTopNoticeMessage("There was an error!");
				applyCapturedScrollPosition();
			}
			// Cleared in both branches, so scroll-driven fetches can resume.
			listView.backgroundRequestActive = false;
		}
	}
	
	/**
	 * Fetches newer, older or gap messages. onPreExecute shows the matching notice and keeps a
	 * reference to the list. doInBackground merges the results. onPostExecute copies status into
	 * the adapter's list, updates the notices, refreshes and saves.
	 */
	private class RequestMessagesTask extends AsyncTask<Void, Void, Integer> {
		
		static final int MODE_NEWER = 0;
		static final int MODE_OLDER = 1;
		static final int MODE_GAP = 2;
		int mode;
		int gapPosition;
		String gapId;
		MessageList list;
		MessageListView listView;
	
		protected RequestMessagesTask(MessageListView listView, int mode) {
			this.listView = listView;
			this.mode = mode;
			gapPosition = -1;
		}
		
		/**
		 * The gap notice's strId is read here, while the adapter position is still valid.
		 * doInBackground maps that id to a list position.
		 */
		protected RequestMessagesTask(MessageListView listView, int mode, int gapPosition) {
			this(listView, mode);
			this.gapPosition = gapPosition;
			Message gapMessage = (Message)listView.adapter.getItem(gapPosition);
			if (gapMessage != null && gapMessage.isGapNotice()) {
				gapId = gapMessage.strId;
			} else {
				gapId = null;
			}
		}
	
		@Override
		protected void onPreExecute() {
			if (mode == MODE_NEWER) {
				listView.showTopNoticeLoading();
			} else if (mode == MODE_OLDER) {
				listView.showBottomNoticeLoading();
			} else if (mode == MODE_GAP) {
				listView.showGapNoticeLoading(gapPosition);
			}
			listView.backgroundRequestActive = true;
			// Read on the UI thread, so the merge targets the list that was current when the task
			// started.
			list = listView.adapter.list;
		}
		
		@Override
		protected Integer doInBackground(Void... v) {
			int count = 0;
			if (mode == MODE_NEWER) {
				if (Globals.debug) Log.d(TAG, "Requesting newer messages for "+listView.adapter.list.idstr());
				count = list.retrieveAndMergeNewer();
				if (count == 0 && list.messages.size() == 0) {
					// A fetch of newer messages that leaves the list empty also sets reachedEOM:
					// there is nothing older either, so requestOlderMessages stops until a reset.
					listView.reachedEOM = true;
				}
			} else if (mode == MODE_OLDER) {
				if (Globals.debug) Log.d(TAG, "Requesting older messages for "+listView.adapter.list.idstr());
				count = list.retrieveAndMergeOlder();
				// An empty fetch for older messages sets reachedEOM, which stops
				// requestOlderMessages until reset.
				if (count == 0) {
					listView.reachedEOM = true;
				}
			} else if (mode == MODE_GAP) {
				if (Globals.debug) Log.d(TAG, "Requesting gap messages for "+listView.adapter.list.idstr()+" at pos "+gapPosition+" with id "+gapId);
				int realGapPosition = list.getPosition(gapId);
				count = list.retrieveAndMergeGap(realGapPosition);
			}
			return new Integer(count);
		}
		
		@Override
		protected void onPostExecute(Integer count) {
			// Copies the worked list's status, including errors and request times, into the
			// adapter's list before the notices are redrawn.
			listView.adapter.list.useStatusFrom(list);
			if (mode == MODE_NEWER) {
				listView.showTopNoticeLoaded();
			} else if (mode == MODE_OLDER) {
				// The bottom notice stays up when an error was recorded, so getView can show it.
				if (listView.adapter.list.status.lastErrorForBottom == null) {
					listView.clearBottomNotice();
				}
			} else if (mode == MODE_GAP) {
				// Found by id and turned back into a plain gap notice before refresh rebuilds the
				// snapshot.
				Message gapNotice = listView.adapter.getMessage(gapId);
				if (gapNotice != null) {
					gapNotice.clearAsProgressNotice();
					gapNotice.markAsGapNotice();
				}
			}
			// Both outcomes refresh and save status. Messages are saved only when something was
			// merged.
			if (count > 0) {
				if (Globals.debug) Log.d(TAG, "Retrieved messages for "+listView.adapter.list.idstr()+", now refreshing");
				listView.refresh();
				saveMessagesPositionAndStatus();
			} else {
				if (Globals.debug) Log.d(TAG, "No messages for "+listView.adapter.list.idstr()+", now refreshing");
				listView.refresh();
				saveStatusOnly();
			}
			listView.backgroundRequestActive = false;
			// Freeing the slot lets the next fetch start.
			listView.messagesRequestTask = null;
		}
	}
	
	/**
	 * Writes the chosen parts of a list in the background. onPostExecute frees listSavingTask. The
	 * outcome is null when there was no list.
	 */
	private class SaveListTask extends AsyncTask<Void,Void,Boolean> {
		
		MessageListView listView;
		MessageList list;
		boolean saveMessages;
		boolean savePosition;
		boolean saveStatus;
		
		protected SaveListTask(MessageListView listView, boolean saveMessages, boolean savePosition, boolean saveStatus) {
			this.listView = listView;
			// Read on the UI thread when the task is created.
			this.list = listView.adapter.list;
			this.saveMessages = saveMessages;
			this.savePosition = savePosition;
			this.saveStatus = saveStatus;
		}
		
		@Override
		protected Boolean doInBackground(Void... v) {
			Boolean outcome = null;
			if (list != null) {
				if (Globals.debug) Log.d(TAG, "Saving messages and position for "+list.idstr()+" in background task");
				// trimBottom is applied to the result of list.clone(), not to list itself.
				MessageList clonedList = list.clone();
				clonedList.trimBottom();
				if (saveMessages) clonedList.saveMessages();
				if (savePosition) clonedList.savePosition();
				if (saveStatus) clonedList.saveStatus();
				outcome = new Boolean(true);
			}
			return outcome;
		}
		
		@Override
		protected void onPostExecute(Boolean outcome) {
			listView.listSavingTask = null;
		}
	}

}
