/*
 * Lays out every adapter item side by side in one row and scrolls that row horizontally.
 * setAdapter and the data-set observer set mDataChanged; the next onMeasure then rebuilds all
 * children from the adapter and measures them. onLayout works out the scroll limit and can centre
 * the selected child, and moveTo places the children at the current offset. Touches reach a
 * GestureDetector, which drags, flings through the mFling runnable and the Scroller, or taps a
 * child. All of these share mOffset, mMaxX and mSelected, and a child's index is its adapter
 * position.
 */
package com.pellevan.common;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A row of the adapter's views that scrolls horizontally. A tap on a child fires the
 * OnItemClickListener and the OnItemSelectedListener; setSelection fires the latter too.
 * Every item view is kept (no recycling): meant for short lists.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter mAdapter;
	/**
	 * mOffset is the scroll in pixels and stays within 0..mMaxX. mMaxX is set in onLayout.
	 * mSelected is -1 while nothing is selected.
	 */
	private int mOffset, mMaxX, mSelected = -1;
	/**
	 * mDataChanged starts true so that the first measure pass builds the children.
	 * mScrollToSelection is a one-shot request that onLayout clears.
	 */
	private boolean mDataChanged = true, mScrollToSelection;
	private Scroller mScroller;
	private GestureDetector mGesture;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Children are rebuilt only in onMeasure, so the flag must be set before the layout
			// request.
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	private Runnable mFling = new Runnable() {
		@Override
		public void run() {
			// This turns false once the fling ends or onDown force-finishes it, and then the
			// runnable stops reposting itself.
			if (mScroller.computeScrollOffset()) {
				moveTo(mScroller.getCurrX());
				postOnAnimation(this);
			}
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown is what lets the detector go on to report scroll,
				// fling and tap for this gesture.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Stops a scrolling parent from taking over the horizontal drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				// dx is the distance moved since the last event and is positive when the finger
				// moves left, so it adds to the offset. moveTo clamps the result.
				moveTo(mOffset + (int) dx);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// The velocity is negated because a leftward fling (negative vx) must increase the
				// offset. The x bounds are 0..mMaxX and y stays at 0.
				mScroller.fling(mOffset, 0, (int) -vx, 0, 0, mMaxX, 0, 0);
				postOnAnimation(mFling);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					// Children sit edge to edge, so the first child whose left..right span holds
					// the touch x is the hit.
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						tap(child, i);
						break;
					}
				}
				return true;
			}
		});
	}

	private void tap(View child, int position) {
		performItemClick(child, position, mAdapter.getItemId(position));
		select(position);
	}

	private void select(int position) {
		mSelected = position;
		OnItemSelectedListener l = getOnItemSelectedListener();
		// mSelected is stored even when the position is out of range, but the listener hears only
		// about valid positions.
		if (l != null && mAdapter != null && position >= 0 && position < mAdapter.getCount())
			l.onItemSelected(this, getChildAt(position), position, mAdapter.getItemId(position));
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter so that its changes no longer relayout this view.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		// A new adapter starts scrolled to its first item.
		mOffset = 0;
		mObserver.onChanged();
	}

	@Override
	public int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return mSelected >= 0 ? getChildAt(mSelected) : null;
	}

	@Override
	public void setSelection(int position) {
		// Asks the next layout pass to centre this child.
		mScrollToSelection = true;
		select(position);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			mDataChanged = false;
			// Each data change discards every child and calls getView with a null convertView, so
			// views are never reused.
			removeAllViewsInLayout();
			for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams lp = child.getLayoutParams();
				if (lp == null)
					lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				// Passing true for preventRequestLayout keeps this add from asking for another
				// layout while measuring is in progress.
				addViewInLayout(child, -1, lp, true);
			}
		}
		int pad = getPaddingTop() + getPaddingBottom(), maxH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A child with a fixed width is measured EXACTLY. Any other child gets UNSPECIFIED and
			// takes its natural width, so the row may be wider than the view. Height follows the
			// parent's spec minus the vertical padding.
			child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					getChildMeasureSpec(heightMeasureSpec, pad, lp.height));
			maxH = Math.max(maxH, child.getMeasuredHeight());
		}
		// With no exact height, the tallest child plus padding is used. For example, children of
		// 80 and 100 px with 10+10 padding under AT_MOST 300 give 120.
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : resolveSize(maxH + pad, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int total = 0;
		for (int i = 0; i < getChildCount(); i++)
			total += getChildAt(i).getMeasuredWidth();
		int inner = getWidth() - getPaddingLeft() - getPaddingRight();
		// Example: three 200 px children in a 400 px inner width give mMaxX 200. Content that fits
		// gives 0, and the row does not scroll.
		mMaxX = Math.max(0, total - inner);
		View sel = getSelectedView();
		if (mScrollToSelection && sel != null) {
			mScrollToSelection = false;
			int x = 0;
			for (int i = 0; i < mSelected; i++)
				x += getChildAt(i).getMeasuredWidth();
			// The offset is the selected child's left edge minus half the spare width. For
			// example, 500 px before it, a 100 px child and a 400 px inner width give 500 - 150 =
			// 350. moveTo clamps this, so a child near either end is not centred.
			mOffset = x - (inner - sel.getMeasuredWidth()) / 2;
		}
		// Runs on every layout, which re-clamps the offset after content shrinks.
		moveTo(mOffset);
	}

	private void moveTo(int offset) {
		mOffset = Math.max(0, Math.min(offset, mMaxX));
		int x = getPaddingLeft() - mOffset, y = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		invalidate();
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The list takes every touch itself: item views need not be clickable.
		mGesture.onTouchEvent(ev);
		// Always consuming the event keeps the gesture stream flowing to the detector, and
		// children never receive touches.
		return true;
	}
}
