package com.zenlevex.otp.activity.introduct;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 引导页: lays its children out side by side, one screen wide each, and pages between them by
 * horizontal swipes, telling the listener which page it settles on.
 */
public class ScrollLayout extends ViewGroup {
	private static final int SNAP_VELOCITY = 600;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private float mLastMotionX;
	private boolean mDragging;
	private OnViewChangeListener mOnViewChangeListener;

	public ScrollLayout(Context context) {
		this(context, null);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		scrollTo(mCurScreen * getWidth(), 0);
	}

	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		if (mCurScreen != whichScreen) {
			mCurScreen = whichScreen;
			if (mOnViewChangeListener != null) {
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastMotionX = ev.getX();
				mDragging = !mScroller.isFinished();
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
					mDragging = true;
				}
				break;
			default:
				mDragging = false;
				break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (!mScroller.isFinished()) {
					mScroller.abortAnimation();
				}
				mLastMotionX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int max = (getChildCount() - 1) * getWidth();
				scrollTo(Math.max(0, Math.min(max, getScrollX() + deltaX)), 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mVelocityTracker.computeCurrentVelocity(1000);
				int velocityX = (int) mVelocityTracker.getXVelocity();
				if (velocityX > SNAP_VELOCITY) {
					snapToScreen(mCurScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY) {
					snapToScreen(mCurScreen + 1);
				} else {
					snapToScreen((getScrollX() + getWidth() / 2) / Math.max(1, getWidth()));
				}
				mVelocityTracker.recycle();
				mVelocityTracker = null;
				break;
			default:
				break;
		}
		return true;
	}
}
