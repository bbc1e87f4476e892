/*
 * Shows the click stats of the ow.ly links found in one message. The screen has the message
 * itself, a selector list of its short links, and, for the chosen link, the long URL, totals,
 * rating and a 14-day chart. onCreate builds or restores a ConfigurationData with the account, the
 * message from the intent, the extracted links, the current link and a per-link stats cache, and
 * onRetainNonConfigurationInstance carries it across rotations. setupContent draws from that
 * cache; on a miss it queues a background request whose after() stores the result and calls
 * setupContent again. Selector taps only change currentUrl and redraw.
 */
package com.torledex.droid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torledex.droid.api.OwlyAPI;
import com.torledex.droid.lite.R;
import com.torledex.droid.model.Account;
import com.torledex.droid.model.Message;
import com.torledex.droid.model.TwitterAccount;
import com.torledex.droid.model.Workspace;
import com.torledex.droid.util.Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stats details activity shows the stats for a specific ow.ly link
 */
public class StatsDetailsActivity extends BaseActivity {
	private static final String TAG = "Stats Details Activity";

	/**
	 * stats maps a short URL to its fetched info, and a key holding null records a fetch that
	 * returned nothing. setupContent creates shortUrls and stats together on its first run, and
	 * both survive rotations with the rest of this object.
	 */
	protected static class ConfigurationData {
	    Account account;
		Message message;
		List<String> shortUrls;
		String currentUrl;
		Map<String, OwlyAPI.UrlInfo> stats;
    }

	protected Button navigationBackButton;
	protected ImageButton navigationComposeButton;
	protected TextView navigationTitle;
    protected TextView totalClicksLabel;
    protected TextView shortUrlText;
    protected TextView longUrlText;
    protected TextView totalClicksText;
    protected TextView userRatingText;
    protected TextView createdText;
    protected ImageView chart;
    protected ImageButton openLinkButton;
    protected TableLayout clicksTable;	
	
	StatsDetailsActivity activity = this;
	protected Handler handler = new Handler();
	protected ConfigurationData data = null;
	LayoutInflater inflater;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Globals.setContext(this);
		setContentView(R.layout.activity_stats_details);

        navigationTitle = (TextView) findViewById(R.id.top_navigation_title_text);
        navigationBackButton = (Button) findViewById(R.id.top_navigation_back_button);
        navigationComposeButton = (ImageButton) findViewById(R.id.top_navigation_compose_button);
		
        ViewGroup selectedGroup = (ViewGroup) findViewById(R.id.selected_group);
		shortUrlText = (TextView) selectedGroup.findViewById(R.id.short_url_text);
		longUrlText = (TextView) selectedGroup.findViewById(R.id.long_url_text);
		openLinkButton = (ImageButton) selectedGroup.findViewById(R.id.open_link_button);
		totalClicksLabel = (TextView) findViewById(R.id.total_clicks_label);
		totalClicksText = (TextView) findViewById(R.id.total_clicks);
		userRatingText = (TextView) findViewById(R.id.user_rating);
		createdText = (TextView) findViewById(R.id.created);
		chart = (ImageView) findViewById(R.id.chart);
		clicksTable = (TableLayout) findViewById(R.id.clicks_table);
		
		inflater = LayoutInflater.from(this);

        navigationTitle.setText(R.string.title_stats);
        navigationBackButton.setText(R.string.button_back);
        
        navigationBackButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.finish();
                    }
                });
        
        navigationComposeButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, ComposeActivity.class);
                        if (data.account != null) {
                            intent.putExtra("account", data.account.name());
                        }
                        activity.startActivity(intent);
                    }
                }
        );
        
		totalClicksLabel.setOnClickListener(
		        new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d(TAG, "click");
                        // Tapping the total clicks label shows or hides the daily table.
                        clicksTable.setVisibility(clicksTable.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    }
		        }
		);
		
        openLinkButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // The internal browser is used when the preference has never been set.
                        if (Globals.preferences.getBoolean("use_internal_browser", true)) {
                        	startActivity(new Intent(activity, WebActivity.class).putExtra("url", data.currentUrl));
                        }	
                        else {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.currentUrl)));
                        }
                    }
                }
        );


        try {
            // A failed restore leaves data null so fresh data is built below; restored data keeps
            // the links, the selection and the cached stats.
            data = (ConfigurationData) getLastNonConfigurationInstance();
        }
        catch (Exception e) { }
        
         // Create the data object in order to persist it over screen rotations
        if (data == null) {
        	// Create the data object
            data = new ConfigurationData();

			// Check to see if a selected account was passed to this activity
			Intent intent = getIntent();
            if (intent.hasExtra("account")) {
                data.account = Workspace.account(intent.getStringExtra("account"));
            }

            // If no account was passed to the activity, set it to the last account used
            if (data.account == null) {
                data.account = Globals.lastAccountUsed();
            }
            
           // The message comes as a serialized extra; without it setupContent closes the screen.
           data.message = (Message) intent.getSerializableExtra("message");
           
			// Counted only for fresh data, not when a rotation restores it.
			trackView("/stats/view");
		}

	}
	

	@Override
	public void onResume() {
	    if (Globals.debug) Log.d(TAG, "onResume");

		super.onResume();
		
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

    
    /**
     * Called on resume, after each fetch and on selector taps, and it redraws everything from
     * data. If there is no message or the message has no ow.ly link, it finishes the activity
     * instead.
     */
    public void setupContent() {
        if (data.message == null) {
            finish();
        }
        else {
            ViewGroup messageView = (ViewGroup) findViewById(R.id.message);

            TextView fromText = (TextView) messageView.findViewById(R.id.from_text);
            // Missing sender or text is shown as empty text.
            fromText.setText(data.message.screenName != null ? data.message.screenName : "");

            TextView messageText = (TextView) messageView.findViewById(R.id.message_text);
            messageText.setText(data.message.text != null ? data.message.text : "");

            TextView dateText = (TextView) messageView.findViewById(R.id.date_text);
            dateText.setText(Helper.dateAndTime(data.message.dateInMillis));
            
            ImageView imageView = (ImageView) messageView.findViewById(R.id.image_view);
            Requester.loadImageIntoView(imageView, data.message.profileImageUrl, R.drawable.empty_profile_image);
            
            // Links are extracted once per data object, keeping only URLs that start with the
            // ow.ly short-link prefix, in message order. A message with none closes the screen
            // before any stats request.
            if (data.shortUrls == null) {
                data.shortUrls = new ArrayList<String>();
                data.stats = new HashMap<String, OwlyAPI.UrlInfo>();
            	for (Message.Link link : data.message.getLinks()) {
            	    if (link.url.startsWith("http://ow.ly/")) {
                	    data.shortUrls.add(link.url);            	        
            	    }
            	}
            	if (data.shortUrls.size() == 0) {
            	    finish();
            	    return;
            	}
            }
        	
        	if (data.currentUrl == null) {
        	    // The first link is the default selection.
        	    data.currentUrl = data.shortUrls.get(0);
        	}

        	// The selectors are laid out before the stats, so the current link sits between the
        	// links that come before and after it.
        	setupSelectors();
        	
        	shortUrlText.setText(data.currentUrl);

       		// A cached entry is drawn directly. Without one, the placeholders below are shown and
       		// a fetch is queued, unless a failed (null) result is already cached for the link.
       		OwlyAPI.UrlInfo info = data.stats.get(data.currentUrl);
        	if (info != null) {
           		longUrlText.setText(info.longUrl);
       			totalClicksText.setText(Helper.formattedNumber(info.totalClicks));
       			// Positive votes get a plus sign, so 5 shows as "+5"; zero and negative counts
       			// show without one.
       			if (info.votes > 0) {
       			    userRatingText.setText("+" + Helper.formattedNumber(info.votes));
       			}
       			else {
       			    userRatingText.setText(Helper.formattedNumber(info.votes));
       			}
       			// The table is rebuilt from scratch on each draw, so switching links leaves no
       			// rows from the previous link.
       			clicksTable.removeAllViews();
       			if (info.dailyClicks != null && info.dailyClicks.size() > 0) {
       			    // The label gets an extra marker character only when there is a daily table to
       			    // toggle.
       			    totalClicksLabel.setText(Globals.getString(R.string.label_total_clicks) + " \u25BC");
       				// These params are shared by every row: labels keep a 20 dp gap on their right
       				// and values align right.
       				TableRow.LayoutParams labelLayout = new TableRow.LayoutParams();
       				labelLayout.rightMargin = (int) (20 * Globals.screenDensity);
       				TableRow.LayoutParams valueLayout = new TableRow.LayoutParams();
       				valueLayout.gravity = Gravity.RIGHT;
       				// Indexes the daily counts by their date text for the chart below; if a date
       				// repeats, its last count is kept.
       				HashMap<String, Integer> clicksForDate = new HashMap<String, Integer>();
       				for (Helper.Pair<String, Integer>  datePair : info.dailyClicks) {
       					TableRow row = new TableRow(activity);
                        TextView label = new TextView(activity);
                        TextView value = new TextView(activity);
                        label.setTextSize(12);
                        value.setTextSize(12);
       				    label.setText(datePair.getFirst());
       				    value.setText(Helper.formattedNumber(datePair.getSecond()));
   				        row.addView(label, labelLayout);
   				        row.addView(value, valueLayout);
                        clicksTable.addView(row);
   				        clicksForDate.put(datePair.getFirst(), datePair.getSecond());
       				}
   				    ArrayList<String> graphLabels = new ArrayList<String>();
   					ArrayList<String> graphValues = new ArrayList<String>();
       		        // The chart always covers 14 days ending today: it starts 13 days back and
       		        // adds one day after each point. Dates are formatted as year-month-day, so a
       		        // day counts only if its dailyClicks label has exactly that text; any other
       		        // day plots as 0.
       		        Calendar day = Calendar.getInstance();
       		        int maxClicks = 0;
       		        day.add(Calendar.DATE, -13);
       				for (int n = 0 ; n < 14 ; ++n) {
       				    String date = String.format("%1$tY-%1$tm-%1$td", day);
       				    Integer value = clicksForDate.get(date);
       				    // Only n = 0, 3, 6, 9 and 12 get a date; the other nine points get "%20",
       				    // a URL-encoded space, so the axis shows five dates.
       				    String label = (n % 3 == 0) ? date : "%20";
       				    if (value != null) {
       				        graphLabels.add(label);
       				        graphValues.add(value.toString());
       				        // maxClicks sets the top of both the axis range and the data scale
       				        // below; if no day matches, it stays 0.
       				        if (value > maxClicks) {
       				            maxClicks = value;
       				        }
       				    }
       				    else {
                            graphLabels.add(label);
       				        graphValues.add("0");
       				    }
       				    day.add(Calendar.DATE, 1);
       				}
    				StringBuffer sb = new StringBuffer();
    				sb.append(Globals.server("http://chart.apis.google.com/chart"));
    				sb.append("?chco=0bb4f3");
    				sb.append("&cht=lc");
    				sb.append("&chm=B,b6e9fc,0,0,0|o,0bb4f3,0,-1,9");
    				// The chart's pixel size scales with density, for example 420x192 at density
    				// 1.5.
    				sb.append("&chs=").append((int)(280 * Globals.screenDensity)).append("x").append((int)(128 * Globals.screenDensity));
    				sb.append("&chma=25,0,10,10");
    				sb.append("&chxt=x,y");
    				sb.append("&chls=4,6,0");
    				// The grid step is 100 divided by the number of gaps between points; with 14
    				// points that is 100/13, about 7.69, giving one line per day.
    				sb.append("&chg=").append(100.0 / (graphValues.size() - 1)).append(",25,1,5");
    				sb.append("&chxr=1,0,").append(maxClicks);
    				sb.append("&chds=0,").append(maxClicks);
    				// Values and labels are joined in the same day order, so the n-th label
    				// belongs to the n-th value.
    				sb.append("&chd=t:").append(Helper.join(graphValues, ","));
    				sb.append("&chxl=0:|").append(Helper.join(graphLabels, "|")).append("|");
    				Log.d(TAG, "Chart URL: " + sb);
    				Requester.loadImageIntoView(chart, sb.toString(), 0);
       			}
       			else {
       			    totalClicksLabel.setText(Globals.getString(R.string.label_total_clicks));
       			}
       			// On the cached path the created field is left empty, which replaces the ellipsis
       			// from an earlier loading draw.
       			createdText.setText("");
        	    // Returning here means the placeholders and the request below are used only for a
        	    // link without a cached entry.
        	    return;
        	}
        	
    		longUrlText.setText(R.string.loading_ellipsis);
      		totalClicksText.setText(R.string.ellipsis);
      		userRatingText.setText(R.string.ellipsis);
      		createdText.setText(R.string.ellipsis);
       	    
    		if (!data.stats.containsKey(data.currentUrl)) Requester.queueRequest(
	    		"interactive",
	    		new Requester.SimpleBackgroundRequest("retrieve stats for " + data.currentUrl, activity.handler) {
	    		    OwlyAPI.UrlInfo info = null;
	    		    String shortUrl = data.currentUrl;
	    		    public void request() {
	    		        Log.d(TAG, "retrieving owly info for " + shortUrl);
    		            // Only a TwitterAccount provides the ow.ly API here. Otherwise info stays
    		            // null and after() stores null, which stops further requests for that
    		            // link.
    		            if (data.account != null && data.account instanceof TwitterAccount) {
    		                TwitterAccount account = (TwitterAccount) data.account;
    		                info = account.owlyAPI().getUrlInfo(shortUrl);
        		        }
	    		    }
	    		    
	    		    public void after() {
       		            data.stats.put(shortUrl, info);
       		            // The redraw shows whichever link is current now: the fetched stats appear
       		            // if it is this link, and otherwise they wait in the cache.
       		            activity.setupContent();
	    		    }
	    		}
    		);    		
        }
    }
    
    
    /**
     * Fills up to five selector rows above and five below the fixed selected row, looking each one
     * up by a generated id name. Rows above show links before the current one and rows below show
     * links after it. With three links and the second current (position 1), top_0 shows link 0,
     * bottom_2 shows link 2, and all other rows are hidden. Links past index 4 never get a row.
     */
    public void setupSelectors() {
        // In the shown code currentUrl is only ever set from entries of shortUrls, so indexOf
        // finds it.
        int currentPosition = data.shortUrls.indexOf(data.currentUrl);
    	int topGroupId;
		ViewGroup topSelectorGroup;
    	
    	for (int index = 0 ; index < 5 ; ++index) {
    	    topGroupId = Globals.getResourceId("@id/top_selector_group_" + index);
    	    // Only a positive id is looked up; otherwise the group is skipped.
    	    if (topGroupId > 0) {
                topSelectorGroup = (ViewGroup) findViewById(topGroupId);
                if (topSelectorGroup != null) {
                    if (index < currentPosition) {
                        topSelectorGroup.setVisibility(View.VISIBLE);
                        TextView textView = (TextView) topSelectorGroup.findViewById(R.id.short_url_text);
                        textView.setText(data.shortUrls.get(index));
                        // The tag carries the link, so the click handler knows which URL to
                        // select.
                        topSelectorGroup.setTag(data.shortUrls.get(index));
                        topSelectorGroup.setOnClickListener(
                                new View.OnClickListener() {
                                    public void onClick(View v) {
                                        String newCurrentUrl = (String) v.getTag();
                                        data.currentUrl = newCurrentUrl;
                                        setupContent();
                                    }
                                }
                        );
                        continue;
                    }
                    else if (index >= currentPosition) {
                        topSelectorGroup.setVisibility(View.GONE);
                        continue;
                    }
                }
             }
    	}
    	
    	for (int index = 0 ; index < 5; ++index) {
    		// Here the id is not checked first; a row that findViewById cannot find is skipped by
    		// the null test.
    		ViewGroup bottomSelectorGroup = (ViewGroup) findViewById(Globals.getResourceId("@id/bottom_selector_group_" + index));
    		if (bottomSelectorGroup != null) {
    	        if (index <= currentPosition) {
                    bottomSelectorGroup.setVisibility(View.GONE);
    		    }
    	        else if (index > currentPosition && index < data.shortUrls.size()) {
                    bottomSelectorGroup.setVisibility(View.VISIBLE);
                    TextView textView = (TextView) bottomSelectorGroup.findViewById(R.id.short_url_text);
                    textView.setText(data.shortUrls.get(index));
                    bottomSelectorGroup.setTag(data.shortUrls.get(index));
                    bottomSelectorGroup.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    String newCurrentUrl = (String) v.getTag();
                                    data.currentUrl = newCurrentUrl;
                                    setupContent();
                                }
                            }
                    );
    	        }
    	        else {
                    bottomSelectorGroup.setVisibility(View.GONE);
    	        }
    		}
    	}
    	
    	View line = findViewById(R.id.black_line);
    	// The divider shows only when the message has more than one link.
    	if (data.shortUrls.size() > 1) {
        	line.setVisibility(View.VISIBLE);
    	}
    	else {
        	line.setVisibility(View.GONE);
    	}
    }
}
