/*
 * Base activity for the audio screens. onCreate calls the subclass's layout hook, installs the
 * toolbar, shows Up only when isParentReachable says so, and posts delayedAdLoad to the main
 * handler. onPostCreate then reports the colours -1, -1 to the subclass. Up looks up the first
 * loadable parent class through ParentChecker.findParent and reopens it with CLEAR_TOP. onDestroy
 * removes the pending ad-load runnable, so onDelayedAdLoad does not run after destruction if it
 * has not run yet. Subclasses override the boolean hooks; all of them default to false except
 * isToolbarEnabled.
 */
package com.lormelin.korayavcinewsong;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: sets the layout through the {@link #setContentView()} hook, installs
 * the toolbar as the action bar, reports the theme colours once and posts one delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether one of the activity's parent class names is an activity that can be opened.
     */
    public static class ParentChecker {

        /**
         * True if a name in {@code a.getParentClassNamesArray()} loads as an activity other than
         * {@code a}'s own class. The navigation style is not used.
         */
        public boolean isReachable(AndromoActivity a, String navigationStyle) {
            return findParent(a) != null;
        }

        /** The first parent activity class that loads, or null. */
        static Class<?> findParent(AndromoActivity a) {
            // getParentClassNamesArray is public and can be overridden, so a subclass may return
            // null; that is treated the same as having no parent.
            String[] names = a.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                try {
                    // Class.forName(String) also initialises the class it loads. A name that does
                    // not exist throws, and the loop moves on to the next name.
                    Class<?> c = Class.forName(name);
                    // Classes that are not activities, and this activity's own class, are skipped,
                    // so Up never restarts the current screen. For example, the names {plain
                    // helper class, this class, SomeListActivity} give SomeListActivity.
                    if (Activity.class.isAssignableFrom(c) && c != a.getClass()) {
                        return c;
                    }
                } catch (ClassNotFoundException e) {
                    // Not part of this app; try the next name.
                }
            }
            return null;
        }
    }

    /**
     * The handler is bound to the main looper, so the posted runnable runs on the UI thread in a
     * later message, after onCreate has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the layout through the hook, then the toolbar and its Up button, and posts the one
     * delayed ad load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout here, because the toolbar is looked up by R.id.toolbar
        // in the next steps.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // The Up arrow follows isParentReachable, which is false in the base class, so by
                // default no arrow is shown.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // The load is posted once per creation; the same Runnable instance is removed in
        // onDestroy.
        handler.post(delayedAdLoad);
    }

    /**
     * Reports no custom colours (-1, -1), so the subclass takes its colours from the theme. It runs
     * after the subclass onCreate, so the controls exist by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onDestroy() {
        // removeCallbacks only drops the post if it is still pending; if it has already run,
        // nothing happens.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up goes to the parent activity, only when one is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the hook and the lookup must agree. When findParent returns null, the item falls
        // through to super.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                // CLEAR_TOP brings back an existing instance of the parent and drops the screens
                // above it. finish() then closes this screen.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends the subclass's menu set-up; the inflater and the flag are not used here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // This overload does not override Activity's onCreateOptionsMenu(Menu); a subclass must
        // call it explicitly.
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the activity title and the action bar title. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Layout hook: the subclass calls setContentView(int) here. */
    protected abstract void setContentView();

    /** The toolbar colours; -1 means the theme's. Nothing in the base. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * The hooks below are defaults for subclasses to override; only isToolbarEnabled starts as
     * true.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent activities; none by default. */
    public String[] getParentClassNamesArray() {
        // An empty array rather than null, so findParent loops zero times and returns null.
        return new String[0];
    }

    /** Runs once, posted after onCreate. Nothing in the base. */
    public void onDelayedAdLoad() {
    }
}
