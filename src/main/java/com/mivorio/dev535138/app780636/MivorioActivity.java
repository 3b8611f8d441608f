package com.mivorio.dev535138.app780636;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: content, title and action bar (Up to the parent screen), the toolbar
 * colours, the delayed ad load and the retained instance on a configuration change.
 */
public abstract class MivorioActivity extends Activity {

	/** How long after the screen starts its ads are loaded again. */
	static final long AD_LOAD_DELAY_MS = 10000;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One Runnable instance, so removeCallbacks in onStop cancels exactly the pending load.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Answers once per screen class whether the parent it names is a screen of this app.
	 */
	public static class ParentChecker {
		private Boolean reachable;

		/** The style names the navigation asked about; every screen asks for "material", the action bar's Up. */
		public boolean isReachable(Activity activity, String style) {
			// Worked out on the first call and reused; the answer does not depend on style.
			if (reachable == null) {
				reachable = findParent(activity) != null;
			}
			return reachable;
		}
	}

	/** The first class the activity names as parent that is declared as an activity of this app. */
	static ComponentName findParent(Activity activity) {
		if (activity instanceof MivorioActivity) {
			// Names are tried in order; the first that resolves to a declared activity is the
			// parent.
			for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
				ComponentName parent = NavigationUtils.findActivity(activity, name);
				if (parent != null) {
					return parent;
				}
			}
		}
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Comes first so that subclasses find their views in place when their onCreate goes on
		// after super, as Launcher's does.
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up is shown for detail screens, or when the screen reports its parent as
				// reachable.
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toolbar takes the theme's primary colour (-1 when it has none); the icons keep the
		// toolbar theme's colour (-1).
		TypedArray a = obtainStyledAttributes(new int[] { android.R.attr.colorPrimary });
		// -1 is also opaque white as an int, so a white primary colour counts as no colour.
		int primary = a.getColor(0, -1);
		a.recycle();
		if (primary != -1 && !getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(primary);
		}
		onToolbarSwatchReady(primary, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The ads load only if the screen stays started for the full 10 seconds; each start begins
		// the count again.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onStop() {
		// Removed before super.onStop() so no load runs for a stopped screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen goes back to the one that opened it; any other returns to its parent.
			ComponentName parent = isDetailActivity() ? null : findParent(this);
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP returns to a parent instance already in the task
				// instead of stacking a new one.
				startActivity(new Intent().setComponent(parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			// This screen finishes in both cases.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** For screens that inflate their own menu; the menu is shown unless hideMenu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
		// False whenever hideMenu is set, even when the base would show the menu.
		return super.onCreateOptionsMenu(menu) && !hideMenu;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final Object onRetainNonConfigurationInstance() {
		// Final, so subclasses override onRetainCustomNonConfigurationInstance instead.
		return onRetainCustomNonConfigurationInstance();
	}

	/** What the screen keeps across a configuration change. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Called once the toolbar colours are known; -1 means none. */
	protected void onToolbarSwatchReady(int primaryColor, int iconColor) {
	}

	/** Called a while after the screen starts; screens load their ads again here. */
	public void onDelayedAdLoad() {
	}

	/** The parent screens' class names, the first declared one is the parent. */
	public String[] getParentClassNamesArray() {
		// No names means no parent: findParent returns null.
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** True when the screen colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();
}
