package com.PelnoNia.RINGTONETITANICORIGINALMP3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the content view, shows the platform action bar with Up when a
 * parent screen is reachable, hands the action-bar colours to the screen and handles Up.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether any of an activity's parent classes is an activity of this app. One instance
     * per screen class, so the cached answer belongs to that screen.
     */
    public static class ParentActivityChecker {
        /**
         * Null until the first isReachable call, so the package lookup runs at most once per
         * checker.
         */
        private Boolean reachable;

        public ParentActivityChecker() {
        }

        /**
         * The answer from the first call is kept for every later call, even one made with another
         * activity.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (reachable == null) {
                reachable = activity.findParentClassName() != null;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // Null when the window theme has no action bar; then neither show, hide nor Up is set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }

        // setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ThemeUtils.color(this, R.attr.colorPrimary, -1);
            // -1 is the default passed to ThemeUtils.color and is taken as "no colour", so the
            // status bar then keeps its theme colour.
            if (color != -1) {
                getWindow().setStatusBarColor(color);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate has inflated its controls by now.
        int textColor = -1;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // 0 means toolbar_theme resolved to no resource; the title colour then stays -1.
        if (toolbarThemeResId != 0) {
            textColor = ThemeUtils.primaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
        }
        onToolbarSwatchReady(ThemeUtils.color(this, R.attr.colorPrimary, -1), textColor);
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up may go to, first match wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Action-bar background and title colours, -1 for each one not known. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called when an ad could not be loaded during onCreate. */
    public void onDelayedAdLoad() {
    }

    /** Items the base adds to the screen's options menu: none in this build. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook defers to the overridable method; the default null keeps nothing
        // across a configuration change.
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Detail screens never start a parent, so for them Up only finishes the screen.
            String parent = isDetailActivity() ? null : findParentClassName();
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                // CLEAR_TOP reuses an existing parent in the task and drops the screens above it,
                // rather than stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs even when no parent is found, so Up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** First parent class that is an activity of this app other than this one, or null. */
    String findParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager pm = getPackageManager();
        for (String name : names) {
            // Skipping the screen's own class keeps Up from restarting the same screen.
            if (name == null || name.equals(getClass().getName())) {
                continue;
            }
            try {
                // getActivityInfo throws NameNotFoundException for a component this app does not
                // declare, so returning normally is the test.
                pm.getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not an activity of this app.
            }
        }
        return null;
    }
}
