package com.jalrivel.app043;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook, then
 * makes the layout's toolbar the action bar, with an Up arrow when the screen has a parent. Up
 * finishes a detail screen and takes any other screen back to the root dashboard.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The layout's toolbar, or null when the screen has none. */
    protected Toolbar toolbar;

    /** Whether the window runs content transitions (API 21+ and the theme asks for them). */
    protected boolean transitionsEnabled;

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    /** Whether the screen has a parent to go Up to; true shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** The class names of the parent dashboard's tiles, relative to the package. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen's Up returns to the list below it. */
    protected abstract boolean isDetailActivity();

    /** Whether the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        transitionsEnabled = Build.VERSION.SDK_INT >= 21
                && getWindow().hasFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Sets the screen's title and the action bar's title; without an action bar only the first. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends each screen's onCreateOptionsMenu(Menu). With tintIcons, the menu's icons take the
     * toolbar's foreground colour, so the black icons stay visible on a dark toolbar. Returns true,
     * so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int toolbarTheme = ThemeUtils.resolveThemeAttribute(this, R.attr.toolbar_theme);
            int tint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return true;
    }

    /** Up: a detail screen finishes; any other screen opens the root dashboard and finishes. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent intent = Dashboard_000.createIntent(this);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called with colours taken from the app bar's image; no screen here has one, so never called. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Hook for loading ads after creation; ads are a stand-in (PlaybackStopHelper), so never called. */
    public void onDelayedAdLoad() {
    }

    /** Tells whether a screen has a parent dashboard to go Up to. */
    public static class NavigationHelper {

        /** True when the screen names a parent dashboard; style is the dashboard template. */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.getParentClassNamesArray().length > 0;
        }

        public boolean canReachParent(AndromoActivity activity, String style) {
            return isReachable(activity, style);
        }
    }

    /** The same check, under the name the list screen uses. */
    public static class ParentChecker extends NavigationHelper {
    }
}
