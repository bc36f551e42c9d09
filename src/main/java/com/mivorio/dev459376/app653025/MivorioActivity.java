/*
 * Base screen whose onCreate runs the subclass's abstract hooks in a fixed order: content view
 * first, then the toolbar lookup, the action bar, the up arrow and the color callback.
 * isParentReachable decides both whether the up arrow shows and whether the home item navigates,
 * so the two stay consistent.
 */
package com.mivorio.dev459376.app653025;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass's layout, its Toolbar as the action bar, and up to
 * the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's manifest parent is one of its parent class names, so that up can
	 * go there. Only detail screens have a parent.
	 */
	public static class ParentChecker {
		/**
		 * Needs both a detail screen and a manifest parent whose name is in
		 * getParentClassNamesArray; a null array or no match gives false. Example: parent X with
		 * names {Y, X} gives true.
		 */
		public boolean isReachable(MivorioActivity activity, String navigationStyle) {
			if(!activity.isDetailActivity()) {
				return false;
			}
			String parentName = NavUtils.getParentActivityName(activity);
			if(parentName == null) {
				return false;
			}
			String[] classNames = activity.getParentClassNamesArray();
			if(classNames != null) {
				for(String className : classNames) {
					if(parentName.equals(className)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	protected Toolbar toolbar;

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the toolbar is set up with its background color (-1 when it has none) and
	 * -1 for the text color, which leaves it to the theme.
	 */
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, which finds nothing until the layout is set.
		setContentView();
		if(isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if(actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
				Drawable background = toolbar.getBackground();
				// Only a plain color background yields a color; other drawables give -1.
				int bgColor = (background instanceof ColorDrawable) ? ((ColorDrawable) background).getColor() : -1;
				onToolbarSwatchReady(bgColor, -1);
			}
		}
	}

	/**
	 * Uses the action bar when the toolbar was installed, otherwise the window title.
	 */
	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * The subclasses inflate their menu first; show says whether the menu is displayed.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes up to the manifest parent only when the parent is reachable; otherwise the
		// item falls through to the framework.
		if(item.getItemId() == android.R.id.home && isParentReachable()) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
