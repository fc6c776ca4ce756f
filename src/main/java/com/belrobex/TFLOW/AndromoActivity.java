package com.belrobex.TFLOW;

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
 * Base of the audio screens. The app theme supplies the action bar (there is no Toolbar view);
 * the screen sets its layout in {@link #setContentView()} and its title with
 * {@link #setToolbarTitle(int)}. Ads and analytics are not rebuilt: the ad hook only tells the
 * screen when to load its (stand-in) ad, and nothing sends what the analytics hooks return.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        DeviceState.init(this);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    /**
     * Runs after the screen's own onCreate, once its controls are inflated: the action bar's
     * colour is the toolbar swatch (the title colour, -1, is left to the screen's toolbar theme),
     * and the ad may load.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null && isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
        onDelayedAdLoad();
    }

    /** Sets the layout of the screen; called from onCreate. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Fully qualified class names of the activities that Up may lead to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** The toolbar colours are known; -1 means none. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Ads may load now. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /** The base has no menu items of its own to add; true keeps the screen's menu shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = findParent(this, getParentClassNamesArray());
            if (parent != null) {
                parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(parent);
                finish();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An intent for the first of the class names that is an activity of this app, or null. */
    private static Intent findParent(Activity activity, String[] classNames) {
        if (classNames != null) {
            for (String className : classNames) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
        }
        return null;
    }

    /** Tells whether a screen has a parent to go Up to. Keeps no Context, as screens hold it statically. */
    public static class ParentChecker {

        /** The navigation style ("material") does not matter here. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            return activity instanceof AndromoActivity
                    && findParent(activity, ((AndromoActivity) activity).getParentClassNamesArray()) != null;
        }
    }
}
