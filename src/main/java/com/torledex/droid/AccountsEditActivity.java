/*
 * Lets the user manage accounts with two lists: a one-row list for the TorleDex account and a
 * draggable list backed directly by Workspace.accounts(). Both adapters read the workspace on
 * every call and keep no copy of it. Any change to the shared list must therefore be followed by
 * notifyDataSetChanged, as the drop listener and the delete dialog do. Tapping a row opens the
 * matching editor activity with the row position as "account_index", and onResume redraws both
 * lists when the user comes back. TagData caches each row's child views, and the account list's
 * delete button uses it to find its account.
 */
package com.torledex.droid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.FacebookAccount;
import com.torledex.droid.model.TorleDexAccount;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.DragableListView;

/**
 * Screen for editing accounts. The top list always has one row for the TorleDex account. The
 * lower list shows Workspace.accounts() in stored order: tap a row to edit it, drag to reorder, or
 * use the row's button to delete.
 */
public class AccountsEditActivity extends BaseActivity {

	private static final String TAG = "Accounts Activity";	
	/**
	 * Self-reference so the anonymous listeners below can start activities and finish without
	 * writing AccountsEditActivity.this.
	 */
	AccountsEditActivity activity = this;
	
	/**
	 * Assigned at the end of onCreate, but the adapters only use it in getView, which Android
	 * calls during layout after onCreate has returned.
	 */
	private LayoutInflater inflater;

	/**
	 * Object handed back through onRetainNonConfigurationInstance so a recreated activity can tell
	 * it is not a fresh start; the class itself holds no fields.
	 */
	protected ConfigurationData data = null;

	protected TextView navigationTitle;
	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;

	protected ListView torledexAccountList;
	protected DragableListView accountsList;
	protected Button addAccountButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accounts_edit);
		
		navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
		navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
		navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		
		torledexAccountList = (ListView) findViewById(R.id.torledex_account_list);
		accountsList = (DragableListView) findViewById(R.id.accounts_list);
		addAccountButton = (Button) findViewById(R.id.add_account_button);
		
		// Each adapter gets the activity so getView can reach its inflater.
		torledexAccountList.setAdapter(new TorledexAccountListAdapter(torledexAccountList, this));
		accountsList.setAdapter(new AccountsListAdapter(accountsList, this));

		navigationTitle.setText(R.string.title_accounts);
		navigationBackButton.setText(R.string.button_done);
		navigationComposeButton.setVisibility(View.GONE);
		
		navigationBackButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				activity.finish();
			}
		});		
		
		torledexAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(activity, TorleDexAccountEditActivity.class);					
				activity.startActivity(i);
			}
		});
		
		addAccountButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When Globals.facebook is set the user first picks an account type; otherwise
				// only Twitter accounts can be added, so the Twitter editor opens directly.
				if(Globals.facebook) {
	        		Intent i = new Intent(activity, AccountsNewActivity.class);
	        		activity.startActivity(i);
				}
				else {
					Intent i = new Intent(activity, TwitterAccountEditActivity.class);
					// -1 is passed instead of a list position, the same value AccountsNewActivity
					// sends for a new account.
					i.putExtra("account_index", -1);
					activity.startActivity(i);
				}
			}
		});
		
		accountsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				// The position indexes Workspace.accounts() directly, matching
				// AccountsListAdapter, which reads the same list at the same index; account types
				// other than Twitter and Facebook open nothing.
				Account account = Workspace.accounts().get(position);
				if(account != null) {
					if(account instanceof TwitterAccount) {
						intent = new Intent(activity, TwitterAccountEditActivity.class);
						intent.putExtra("account_index", position);
					}
					else if(account instanceof FacebookAccount) {
						intent = new Intent(activity, FacebookAccountEditActivity.class);
						intent.putExtra("account_index", position);
					}
				}
				if(intent != null) {
					activity.startActivity(intent);
				}					
			}
		});
		
		accountsList.setDropListener(new DragableListView.DropListener() {
			public void drop(int from, int dropLocation) {
			      // Move the dragged account to its new position in the list
			      int to = dropLocation + 1;
			      Log.d(TAG, "Drop from " + from + " to " + to);
					// For example, from 3 with dropLocation 2 gives to = 3, and the list is left
					// alone.
					if (from != to) {
				       Account account = Workspace.accounts().get(from);
				       Workspace.accounts().remove(from);
	
				       // Removing the item shifts every later index down by one, so a downward
				       // move inserts at to - 1. For example, from 0 with to 3 removes index 0 and
				       // inserts at 2. An upward move such as from 4 with to 2 inserts at 2
				       // unchanged.
				       if (from > to) {
				    	   Workspace.accounts().add(to, account);
				       }
				       else {
				    	   Workspace.accounts().add(to - 1, account);
				       }
					}
			      ((BaseAdapter) accountsList.getAdapter()).notifyDataSetChanged();
			}			
		});
		
		inflater = LayoutInflater.from(this);

        // Non-null only when the activity is recreated after a configuration change; the cast is
        // wrapped so any failure just leaves data null.
        try {
                data = (ConfigurationData) getLastNonConfigurationInstance();
        } catch (Exception e) { }
        // The page view is tracked only on a fresh start, so a rotation does not record it again.
        if (data == null) {
                data = new ConfigurationData();
                trackView("/accounts/index");
        }
	}
	
	@Override
	public void onResume() {
		if(Globals.debug) Log.d(TAG, "onResume");
		super.onResume();
	    // Redraws both lists on every resume, so changes made in the editor screens appear when the
	    // user returns.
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
		return data;
	}

	/**
	 * Both adapters read the workspace live, so notifying them is all that is needed to pick up
	 * edits made elsewhere.
	 */
	public void setupContent() {
		((BaseAdapter) torledexAccountList.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) accountsList.getAdapter()).notifyDataSetChanged();
	}
	
	public boolean onSearchRequested() {
		return false;
	}
	
	protected static class ConfigurationData {	
	}

	/**
	 * The chosen account is held here because the dialog's Yes listener runs later, after this
	 * method has returned; both buttons clear it.
	 */
	Account accountToDelete;
	public void performAccountDelete(Account account) {
		accountToDelete = account;
		new AlertDialog.Builder(this)
    		.setTitle(R.string.title_delete_account)
    		.setMessage(Globals.getString(R.string.msg_prompt_delete_account, account.name()))
    		.setPositiveButton(R.string.button_yes_delete, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
					// Removes the account together with its streams from the workspace. The list
					// is then invalidated and notified so it recounts Workspace.accounts() and
					// redraws its rows.
					Workspace.removeAccountAndStreams(accountToDelete);
	    			dialog.dismiss();
	    			activity.accountsList.invalidateViews();
	    			((BaseAdapter) activity.accountsList.getAdapter()).notifyDataSetChanged();
	    			accountToDelete = null;
    			}
    		})
    		.setNegativeButton(R.string.button_no_keep, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				accountToDelete = null;
    				dialog.dismiss();
    			}
    		})
    		.show();
	}

	/**
	 * Always shows exactly one row. getItem ignores the position and returns either the workspace
	 * TorleDex account or a placeholder labelled as "no account". The placeholder is built once
	 * and then reused.
	 */
	public class TorledexAccountListAdapter extends BaseAdapter implements ListAdapter {
		private static final String TAG = "TorledexAccountListAdapter";
		ListView listView;
		AccountsEditActivity activity;
		/**
		 * Created lazily on the first call that finds no workspace TorleDex account, then reused
		 * by later calls.
		 */
		TorleDexAccount dummyAccount = null;
		
		public TorledexAccountListAdapter(ListView listView, AccountsEditActivity activity) {
			super();
			this.listView = listView;
			this.activity = activity;
		}
		
		public int getCount() {
			return 1;
		}
		
		public Object getItem(int position) {
			TorleDexAccount account;
			
			if(Workspace.torleDexAccount() != null) {
				account = Workspace.torleDexAccount();
			}
			else {
				if(dummyAccount == null) {
					dummyAccount = new TorleDexAccount(Globals.getString(R.string.label_no_torledex_account), "");
				}
				account = dummyAccount;
			}
			return account;
		}
		
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Position is ignored because getCount is always 1.
			final TorleDexAccount account = (TorleDexAccount) getItem(0);
			ViewGroup view;
			TagData tag;
			if(convertView == null) {
				view = (ViewGroup) activity.inflater.inflate(R.layout.item_account, parent, false);
				tag = new TagData(view);					
				view.setTag(tag);
			}
			else {
				view = (ViewGroup)convertView;
				tag = (TagData) view.getTag();
			}
			// The subtitle is cleared explicitly because a recycled row view may still hold old
			// text.
			tag.title.setText(account.email);
			tag.subTitle.setText("");
			// The icon is always the same drawable reference, whichever account is shown.
			String iconUrl = "@drawable/ic_profile";
			Requester.loadImageIntoView(tag.image, iconUrl, R.drawable.empty_profile_image);
			return view;
		}
			
	}
	
	/**
	 * Adapter over Workspace.accounts(): count, items and rows are read straight from the shared
	 * list, and ids are positions.
	 */
	public class AccountsListAdapter extends BaseAdapter implements ListAdapter {
		private static final String TAG = "AccountsListAdapter";
		ListView listView;
		AccountsEditActivity activity;
		
		public AccountsListAdapter(ListView listView, AccountsEditActivity activity) {
			super();
			this.listView = listView;
			this.activity = activity;
		}
		
		public int getCount() {
			return Workspace.accounts().size();
		}
		
		public Object getItem(int position) {
			return Workspace.accounts().get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			final Account account = Workspace.accounts().get(position);
			ViewGroup view;
			TagData tag;
			if(convertView == null) {
				view = (ViewGroup) activity.inflater.inflate(R.layout.item_account_edit, parent, false);
				tag = new TagData(view);					
				view.setTag(tag);
			}
			else {
				view = (ViewGroup)convertView;
				tag = (TagData) view.getTag();
			}
			// Rebound on every call because a recycled row may have shown a different position;
			// the delete handler reads this field.
			tag.account = account;
			tag.title.setText(account.name());
			tag.subTitle.setText(account.typeLabel());
			Requester.loadImageIntoView(tag.image, account.iconUrl(), R.drawable.empty_profile_image);
			tag.deleteButton.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	// The account is looked up through the parent's tag, so the delete button must
			    	// be a direct child of the row root that holds the TagData.
			    	TagData tag = (TagData)((View)v.getParent()).getTag();
			    	AccountsEditActivity.this.performAccountDelete(tag.account);
			    }
			});
			return view;
		}
			
	}
	
	/**
	 * View holder created once per inflated row, so rebinding a recycled row skips the
	 * findViewById calls; account is set only by AccountsListAdapter.
	 */
	class TagData {
		TextView title;
		TextView subTitle;
		ImageView image;
		ImageView deleteButton;
		Account account = null;
		TagData(View view) {				
			title = (TextView) view.findViewById(R.id.title);
			subTitle = (TextView) view.findViewById(R.id.subtitle);
			image = (ImageView) view.findViewById(R.id.image);
			deleteButton = (ImageView) view.findViewById(R.id.delete_button);
		}
	}
}
