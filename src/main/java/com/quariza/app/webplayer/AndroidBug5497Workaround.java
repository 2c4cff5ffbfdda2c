/*
 * Resizes the activity's first content child to the visible window height whenever a global layout
 * reports a new visible height, and restores MATCH_PARENT once most of the window is visible
 * again. assistActivity must run after the content view is set, because the constructor reads the
 * content frame's first child and registers its listener on that child.
 */
package com.quariza.app.webplayer;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * 全屏时窗口不随软键盘缩小：内容视图跟随可见区域的高度，键盘收起后恢复全高。
 */
public class AndroidBug5497Workaround {

	private final View mChildOfContent;
	/**
	 * Visible height at the last resize; it starts at 0, so the first layout pass with a nonzero
	 * visible height always sets params.
	 */
	private int usableHeightPrevious;

	public static void assistActivity(Activity activity) {
		// The instance is not stored here; the layout listener registered in the constructor keeps
		// it reachable.
		new AndroidBug5497Workaround(activity);
	}

	private AndroidBug5497Workaround(Activity activity) {
		FrameLayout content = activity.findViewById(android.R.id.content);
		mChildOfContent = content.getChildAt(0);
		mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resizeChildOfContent();
			}
		});
	}

	private void resizeChildOfContent() {
		Rect r = new Rect();
		mChildOfContent.getWindowVisibleDisplayFrame(r);
		// Visible height in pixels, for example top 0 and bottom 1500 give 1500.
		int usableHeightNow = r.bottom - r.top;
		if (usableHeightNow != usableHeightPrevious) {
			int fullHeight = mChildOfContent.getRootView().getHeight();
			ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
			// 可见区域比全高少四分之一以上时，认为软键盘已弹出
			if (fullHeight - usableHeightNow > fullHeight / 4) {
				// Example: with fullHeight 1920 the quarter is 480, so 1200 visible (720 hidden)
				// sets 1200, while 1500 visible (420 hidden) falls to MATCH_PARENT.
				params.height = usableHeightNow;
			} else {
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			// Changing the params object alone does not re-measure the view.
			mChildOfContent.requestLayout();
			// Storing the height stops later layout passes, including the one just requested, from
			// setting params again.
			usableHeightPrevious = usableHeightNow;
		}
	}
}
