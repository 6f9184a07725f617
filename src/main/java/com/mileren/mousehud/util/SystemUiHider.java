package com.mileren.mousehud.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * Hides the system UI of an activity: flag 2 hides the status bar (full screen), flag 4 hides the
 * navigation bar; 6 hides both.
 */
public class SystemUiHider {

	private final Activity mActivity;
	private final View mAnchorView;
	private final int mFlags;

	private SystemUiHider(Activity activity, View anchorView, int flags) {
		mActivity = activity;
		mAnchorView = anchorView;
		mFlags = flags;
	}

	public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
		return new SystemUiHider(activity, anchorView, flags);
	}

	public void setup() {
		int visibility = 0;
		if ((mFlags & 2) != 0) {
			visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if ((mFlags & 4) != 0)
			visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		mAnchorView.setSystemUiVisibility(visibility);
	}
}
