package com.torledex.droid;

import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import org.junit.Test;
import com.torledex.droid.lite.R;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DetailsProbeTest extends AppTestCase {
	@Test
	public void probe() throws Exception {
		long t=System.currentTimeMillis(); StreamsActivity streams = (StreamsActivity) signIn("alice@example.com", "secret"); System.out.println("SIGNIN " + (System.currentTimeMillis()-t));
		while (shadowOf(streams).getNextStartedActivity() != null);
		final MessageListView home = streams.listViews.get(0);
		waitFor(() -> home.adapter.getCount() > 5);
		System.out.println("CHILDREN " + home.getChildCount() + " first " + home.getFirstVisiblePosition() + " last " + home.getLastVisiblePosition());
		long t0=System.currentTimeMillis(); home.setSelection(5); shadowOf(android.os.Looper.getMainLooper()).idle(); System.out.println("CHILDREN " + home.getChildCount() + " first " + home.getFirstVisiblePosition());
		home.performItemClick(home.getChildAt(5 - home.getFirstVisiblePosition()), 5, 0);
		DetailsActivity d = (DetailsActivity) next(streams);
		System.out.println("DETAILS " + texts(d.getWindow().getDecorView()) + "|" + d.fromText.getText() + "|" + d.messageText.getText() + "|" + d.fromText.isShown()+ d.getWindow().getDecorView().getVisibility() + d.findViewById(R.id.scroll_view).getVisibility());
		d.openContextMenu(d.actionsButton);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog() + " alert " + ShadowAlertDialog.getLatestAlertDialog());
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		if (a != null) { ListView lv = a.getListView(); System.out.println("ITEMS " + (lv == null ? null : lv.getAdapter().getCount())); 
			for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) System.out.println(" item " + lv.getAdapter().getItem(i));
			shadowOf(a).clickOnItem(3); System.out.println("CLIP " + Globals.getClipboardManager().getText() + " toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		// DM stream
		streams.selectListView(2);
		final MessageListView dm = streams.listViews.get(2);
		waitFor(() -> dm.adapter.getCount() > 2);
		for (int i = 0; i < dm.adapter.getCount(); i++) {
			com.torledex.droid.model.Message m = (com.torledex.droid.model.Message) dm.adapter.getItem(i);
			System.out.println(i + " " + m.type + " " + m.strId + " " + m.screenName + " " + m.text + " re=" + m.inReplyToStrId + " " + m.inReplyToScreenName);
		}
	}
}
