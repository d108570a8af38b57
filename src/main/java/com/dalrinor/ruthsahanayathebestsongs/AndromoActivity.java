/*
 * Gives the app's screens a shared lifecycle. onCreate calls the subclass's setContentView, then
 * either hides the action bar or turns on its Up arrow. It also colours the status bar from
 * colorPrimaryDark on Lollipop and later, unless the subclass colours the window itself.
 * onPostCreate runs after onCreate has finished: it reads colorPrimary and the toolbar theme's
 * text colour, passes both to onToolbarSwatchReady, then calls onDelayedAdLoad. Up navigation in
 * onOptionsItemSelected and findParent both depend on getParentClassNamesArray, which subclasses
 * override; with the default empty array no parent is ever found and Up stays off.
 */
package com.dalrinor.ruthsahanayathebestsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets their layout, runs the action bar and Up navigation, and hands
 * the action bar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the parent screen that Up leads to. */
    public static class ParentNavigationHelper {
        /** True when the activity's theme shows Up and one of its parent screens exists. */
        public boolean isReachable(Activity activity, String theme) {
            // Both parts must hold. Only the exact theme string "material" counts, and findParent
            // must load at least one listed class, so a screen whose list names no loadable
            // Activity shows no Up arrow.
            return "material".equals(theme) && findParent(activity) != null;
        }
    }

    /**
     * Walks the names in order and returns the first one that loads as an Activity class other
     * than the caller's own class. It returns null for callers that are not AndromoActivity, for
     * an empty array, and when every name fails to load. Example: with ["a.Missing", "a.Home"],
     * where only a.Home loads and is an Activity, the result is a.Home.
     */
    static Class<?> findParent(Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    // Skipping the caller's own class keeps Up from relaunching the same screen,
                    // and the isAssignableFrom test keeps an Intent from being built for a class
                    // that is not an Activity.
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app.
                }
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getSupportActionBar returns null when the theme has no action bar; both the hide and the
        // Up steps are then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            } else if (isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Window.setStatusBarColor exists only from API 21 (Lollipop), hence the version check
        // that comes after the subclass's opt-out.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now, so its controls can take the action bar's colours.
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        // A toolbar_theme of 0 means the theme sets none. In that case -1 tells
        // onToolbarSwatchReady that no text colour was found.
        int textColor = toolbarTheme != 0
                ? ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), textColor);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout; onCreate calls it before returning. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Ends a screen's options menu, which the screen inflated. The base adds no items of its own
     * whether or not the menu is a detail screen's.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detailMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is taken here, and only when isParentReachable agrees; other items, and Up on a
        // screen without a reachable parent, go to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (isDetailActivity()) {
                finish();
            } else {
                // With FLAG_ACTIVITY_CLEAR_TOP, an instance of the parent already in the task has
                // the screens above it closed rather than a second copy being stacked; this screen
                // then finishes.
                startActivity(new Intent(this, findParent(this)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours the window itself; otherwise the base colours the status bar. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens that Up may lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail screen goes back to the screen that opened it on Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Called once the screen is up, when its ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    /** The action bar's colour and its text colour, -1 for none. */
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }
}
