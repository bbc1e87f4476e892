package com.torledex.droid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.net.URLDecoder;

/* Helper activity that forwards twitter.com and twitter:// links
 * to the matching compose, profile or list activity.
 */


public class TwitterLinksActivity extends Activity {
	protected final static String TAG = "TwitterLinksActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onResume() {
		super.onResume();
        Intent i = getIntent();
        Uri url = i.getData();
        Log.d(TAG, "Twitter Link: " + url);
        // Matches only plain http with a host of exactly twitter.com.
        if (url.getScheme().equals("http") && url.getHost().equals("twitter.com")) {
        	String pathName = url.getPath();
        	Log.d(TAG, "-- path: " + pathName);
        	if (pathName.startsWith("/home")) {
        		String query = url.getEncodedQuery();
        		// Everything after the first status= becomes the text. Example: status=hi%20there
        		// splits to "" and "hi%20there", and the second part decodes to hi there.
        		String[] args = query != null ? query.split("status=", 2) : new String[0];
                if (args.length>1) {
                	Intent composeIntent = new Intent(this, ComposeActivity.class);
                	composeIntent.putExtra("text", URLDecoder.decode(args[1]));
                	startActivity(composeIntent);
                }
        	} else if (pathName.startsWith("/direct_messages/create")) {
        		// Example: /direct_messages/create/alice splits to "", direct_messages, create and
        		// alice, so args[3] is the recipient.
        		String[] args = pathName.split("/");
        		if (args.length > 3) {
    			Intent composeIntent = new Intent(this, ComposeActivity.class);
    			composeIntent.putExtra("direct_message", true);
    			composeIntent.putExtra("dm_to", URLDecoder.decode(args[3]));
    			composeIntent.putExtra("text", "");
    			startActivity(composeIntent);            			
        		}
        	} else {
        		String[] args = pathName.split("/");
        		// profile or list link
        		if (args.length==2) {
        			Intent profileIntent = new Intent(this, ProfileActivity.class);
        			profileIntent.putExtra("profile_name", URLDecoder.decode(args[1]));
        			startActivity(profileIntent);
        		} else if (args.length==3) {
        			Intent listIntent = new Intent(this, ListActivity.class);
        			listIntent.putExtra("profile_name", URLDecoder.decode(args[1]));
        			listIntent.putExtra("list_name", URLDecoder.decode(args[2]));
        			startActivity(listIntent);
        		}
        	}
        } else if (url.getScheme().equals("twitter")) {
        	String pathName = url.getPath();
        	Log.d(TAG, "-- path: " + pathName);
        	if (pathName.startsWith("/send")) {
        		// The whole encoded query becomes the compose text once decoded; a link without
        		// one opens an empty composer.
        		String text = url.getEncodedQuery();
    			Intent composeIntent = new Intent(this, ComposeActivity.class);
    			composeIntent.putExtra("text", text != null ? URLDecoder.decode(text) : "");
    			startActivity(composeIntent);
        	}
        }
        // Reached for every link, matched or not, so this screen never stays open.
        this.finish();
	}
}
