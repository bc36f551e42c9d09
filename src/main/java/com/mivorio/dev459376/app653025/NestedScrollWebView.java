/*
 * A WebView that takes part in nested scrolling as a child, so a scrolling parent can take part of
 * each vertical drag before and after the page scrolls itself. onTouchEvent turns each move into a
 * pixel delta and offers it to the parent through dispatchNestedPreScroll. The WebView then
 * scrolls by what remains, and any part it cannot use goes back through dispatchNestedScroll.
 * Every event is copied and shifted by how far the view has moved in the window, so the WebView
 * sees steady finger coordinates.
 */
package com.mivorio.dev459376.app653025;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{
	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Does the parent lookup and dispatch for every NestedScrollingChild method below.
	 */
	private NestedScrollingChildHelper childHelper;

	private int lastTouchY;
	/**
	 * Reused output arrays that the helper fills on each dispatch; index 1 holds the vertical
	 * value.
	 */
	private final int[] offsetInWindow = new int[2];
	private final int[] consumed = new int[2];
	/**
	 * Total vertical shift of this view in the window during the current gesture; it is added to
	 * each copied event.
	 */
	private int nestedYOffset;

	public NestedScrollWebView(final Context context)
	{
		super(context);
		initHelper();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initHelper();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initHelper();
	}

	private void initHelper()
	{
		childHelper = new NestedScrollingChildHelper(this);

		// Without this the helper never finds a parent in startNestedScroll, and every dispatch
		// returns false.
		setNestedScrollingEnabled(true);
	}

	@Override
	public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(final float velocityX, final float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent();
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final MotionEvent vtev = MotionEvent.obtain(ev);

		boolean returnValue = false;

		final int action = MotionEventCompat.getActionMasked(ev);

		if (action == MotionEvent.ACTION_DOWN)
		{
			// Cleared at the start of each gesture so shifts from the last gesture do not move the
			// new one.
			nestedYOffset = 0;
		}

		// Raw Y is read before the offset is applied to the copy, so lastTouchY follows the
		// on-screen finger position.
		final int eventY = (int) ev.getY();
		vtev.offsetLocation(0, nestedYOffset);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				lastTouchY = eventY;
				// Only the vertical axis is offered; every dispatch passes 0 for x.
				startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
				returnValue = super.onTouchEvent(vtev);
				break;

			case MotionEvent.ACTION_MOVE:
				// A finger moving up gives a positive delta, for example 500 to 480 gives 20.
				int deltaY = lastTouchY - eventY;

				if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow))
				{
					// If the parent takes 8 of the 20, the page itself scrolls only 12.
					deltaY -= consumed[1];
					vtev.offsetLocation(0, offsetInWindow[1]);
					nestedYOffset += offsetInWindow[1];
				}

				final int oldY = getScrollY();
				// The parent's shift is taken out so the next delta counts only real finger
				// motion.
				lastTouchY = eventY - offsetInWindow[1];
				// Only the top is clamped. At scrollY 5 with delta -20 the result is 0, so
				// dyConsumed is -5 and the -15 left over goes to the parent.
				final int newScrollY = Math.max(0, oldY + deltaY);
				final int dyConsumed = newScrollY - oldY;
				final int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, offsetInWindow))
				{
					lastTouchY -= offsetInWindow[1];
					vtev.offsetLocation(0, offsetInWindow[1]);
					nestedYOffset += offsetInWindow[1];
				}

				returnValue = super.onTouchEvent(vtev);
				vtev.recycle();
				break;

			case MotionEvent.ACTION_UP:
			// Extra pointers end the nested scroll as well.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_CANCEL:
				stopNestedScroll();
				returnValue = super.onTouchEvent(vtev);
				break;
		}

		return returnValue;
	}

	@Override
	public void setNestedScrollingEnabled(final boolean enabled)
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(final int axes)
	{
		return childHelper.startNestedScroll(axes);
	}

	@Override
	public void stopNestedScroll()
	{
		childHelper.stopNestedScroll();
	}
}
