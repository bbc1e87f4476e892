/*
 * Offers a choice between Twitter and Facebook when adding an account. The adapter builds one row
 * per entry in ACCOUNT_TYPES and stores each row's type in its TagData. The click listener reads
 * that tag to open the matching editor with account index -1. This chooser then finishes, so it
 * does not stay on the back stack.
 */
package com.torledex.droid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torledex.droid.lite.R;

public class AccountsNewActivity extends BaseActivity {

	private static final String TAG = "Accounts New";

	AccountsNewActivity activity = this;

	private LayoutInflater inflater;

	protected ConfigurationData data = null;

	/**
	 * Parallel to ACCOUNT_TYPE_NAMES: index i in both arrays describes the same type, and the
	 * click listener matches these strings exactly.
	 */
	static final String[] ACCOUNT_TYPES = new String[] {
		"twitter", "facebook" };
	
	static final String[] ACCOUNT_TYPE_NAMES = new String[] {
		"Twitter", "Facebook" };
	
	protected ListView newAccountTypeList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_accounts_new);

		newAccountTypeList = (ListView) findViewById(R.id.new_account_type_list);

		newAccountTypeList.setAdapter(new AccountTypesListAdapter(
				newAccountTypeList, this));

		newAccountTypeList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The type comes from the row's tag set in getView, not from the position.
						TagData tag = (TagData) view.getTag();
						if(tag.type.equals("twitter")) {
							Intent i = new Intent(activity,
									TwitterAccountEditActivity.class);
							i.putExtra("account_index", -1);
							activity.startActivity(i);
							// The chooser finishes once the editor is launched, so Back from the
							// editor skips it.
							activity.finish();
						}
						if(tag.type.equals("facebook")) {
							Intent i = new Intent(activity,
									FacebookAccountEditActivity.class);
							i.putExtra("account_index", -1);
							activity.startActivity(i);
							activity.finish();
						}
					}
				});
		
		inflater = LayoutInflater.from(this);

		// Non-null only after a configuration change; any failure of the cast just leaves data
		// null, and a new instance is made.
		try {
			data = (ConfigurationData) getLastNonConfigurationInstance();
		} catch (Exception e) {
		}
		if (data == null) {
			data = new ConfigurationData();
		}
	}

	@Override
	public void onResume() {
		if (Globals.debug)
			Log.d(TAG, "onResume");
		super.onResume();
		setupContent();
	}

	@Override
	public void onPause() {
		if (Globals.debug)
			Log.d(TAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		if (Globals.debug)
			Log.d(TAG, "onStop");
		super.onStop();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return data;
	}

	public void setupContent() {
		((BaseAdapter) newAccountTypeList.getAdapter()).notifyDataSetChanged();
	}

	public boolean onSearchRequested() {
		return false;
	}

	protected static class ConfigurationData {
	}

	public class AccountTypesListAdapter extends BaseAdapter implements
			ListAdapter {
		private static final String TAG = "AccountTypesListAdapter";
		ListView listView;
		AccountsNewActivity activity;

		public AccountTypesListAdapter(ListView listView,
				AccountsNewActivity activity) {
			super();
			this.listView = listView;
			this.activity = activity;
		}

		public int getCount() {
			return ACCOUNT_TYPES.length;
		}

		public Object getItem(int position) {
			// Out-of-range positions return null, while getView indexes the array directly and
			// relies on the list asking only for positions below getCount.
			return (position >= 0 && position < ACCOUNT_TYPES.length) ? ACCOUNT_TYPES[position]
					: null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final String type = ACCOUNT_TYPES[position];
			ViewGroup view;
			TagData tag;
			if (convertView == null) {
				view = (ViewGroup) activity.inflater.inflate(
						R.layout.item_account_type, parent, false);
				tag = new TagData(view);
				view.setTag(tag);
			} else {
				view = (ViewGroup) convertView;
				tag = (TagData) view.getTag();
			}
			// Rebound each time because recycled rows can move to another position.
			tag.type = type;
			tag.title.setText(ACCOUNT_TYPE_NAMES[position]);
			// No URL is passed, only the fallback drawable.
			Requester.loadImageIntoView(tag.image, null,
					R.drawable.empty_profile_image);
			return view;
		}

	}

	class TagData {
		TextView title;
		ImageView image;
		String type = null;

		TagData(View view) {
			title = (TextView) view.findViewById(R.id.title);
			image = (ImageView) view.findViewById(R.id.image);
		}
	}
}
