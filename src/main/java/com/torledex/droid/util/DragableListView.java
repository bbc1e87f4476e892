/*
 * Lets the user reorder list rows by dragging. onInterceptTouchEvent starts a drag when a press
 * lands on a row's grip: it records from, sets to the no-move value and tints the row.
 * onTouchEvent then updates the target on each move, asking the DragListener when one is set. On
 * release it restores the background and passes from and to to the DropListener. A cancel ends the
 * drag without a drop.
 */
package com.torledex.droid.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.torledex.droid.lite.R;

/**
 * A ListView whose rows are reordered by dragging their grip (the view R.id.drag_handle). The
 * dragged row shows the drag-and-drop background until it is let go, and lands in the place of the
 * row under the pointer. Touches that do not start on a grip work as in any ListView.
 */
public class DragableListView extends ListView {

	/**
	 * Called once when a drag ends. to is the row the dragged row now sits directly below, counted
	 * in the list as it was before the move, or -1 for the top; from - 1 means no move.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	/** Asked while hovering, with to as in DropListener; false refuses that target. */
	public interface DragListener {
		boolean drag(int from, int to);
	}

	private DropListener dropListener;
	private DragListener dragListener;
	private View dragView;
	private Drawable dragViewBackground;
	/**
	 * from is the dragged row. to is the row it would sit below, and from - 1 means its own place.
	 */
	private int from, to;

	public DragableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int x = (int) ev.getX(), y = (int) ev.getY();
		int position = pointToPosition(x, y);
		// Only a press can start a drag. Once this returns true, the following events go to
		// onTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && position != INVALID_POSITION) {
			View row = getChildAt(position - getFirstVisiblePosition());
			View grip = row.findViewById(R.id.drag_handle);
			if (grip != null) {
				Rect rect = new Rect(0, 0, grip.getWidth(), grip.getHeight());
				// Moves the grip's bounds into this list's coordinates so they can be compared
				// with the touch point.
				offsetDescendantRectToMyCoords(grip, rect);
				if (rect.contains(x, y)) {
					from = position;
					// Starting at from - 1 means that a release without any move reports no move.
					to = position - 1;
					dragView = row;
					dragViewBackground = row.getBackground();
					row.setBackgroundResource(R.color.dragndrop_background);
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragView == null)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// below the row under the pointer when moving down, above it when moving up
				int target = position > from ? position : position - 1;
				// The no-move target is always allowed. Other targets need the DragListener's
				// consent, and a refused target keeps the previous to.
				if (target == from - 1 || dragListener == null || dragListener.drag(from, target))
					to = target;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The saved background goes back on release or cancel, but only a release calls the
			// DropListener.
			dragView.setBackgroundDrawable(dragViewBackground);
			dragView = null;
			if (ev.getAction() == MotionEvent.ACTION_UP)
				dropListener.drop(from, to);
		}
		// Every event is consumed while a drag is active, so the list neither scrolls nor clicks.
		return true;
	}
}
