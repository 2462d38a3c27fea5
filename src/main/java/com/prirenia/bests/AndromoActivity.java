/*
 * Base activity whose lifecycle calls subclass hooks in a fixed order. onCreate calls
 * setContentView() and, when isToolbarEnabled() allows it, installs the layout's toolbar as the
 * action bar. onPostCreate reads the toolbar theme's colours and passes them to
 * onToolbarSwatchReady. The first onStart posts onDelayedAdLoad to the main thread. The remaining
 * methods are defaults for subclasses to override.
 */
package com.prirenia.bests;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the app's screens. A subclass supplies its layout through setContentView() and may
 * override the hooks below; only the ones the screen uses are called from here.
 */
public class AndromoActivity extends AppCompatActivity {
    /**
     * Bound to the main looper, so the posted ad load runs on the UI thread after onStart has
     * returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first onStart and never cleared, so restarting the same instance does not post
     * the ad load again.
     */
    private boolean adLoadPosted;

    /**
     * Matches the app's theme by name: true when the theme's resource name contains the given
     * word, ignoring case.
     */
    public static class ThemeHelper {
        public boolean matchesTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            // A zero theme id means the application declares no theme, and its name is not looked
            // up. As an example, an entry named "AppThemeDark" matches "dark" because both sides
            // are lower-cased.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be set before findViewById can see R.id.toolbar.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without that view simply gets no support action bar from here.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so the views it inflated exist when the toolbar
     * colours are handed over.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.themeAttr(this, R.attr.toolbar_theme);
        // A zero result is treated as having no toolbar theme, so both colours are reported as -1.
        if (toolbarTheme == 0) {
            onToolbarSwatchReady(-1, -1);
        } else {
            // Wrapping layers the toolbar theme over this activity's theme, so colorPrimary and
            // colorAccent resolve as that theme defines them.
            Context themed = new ContextThemeWrapper(this, toolbarTheme);
            onToolbarSwatchReady(ThemeUtils.resolveColor(themed, R.attr.colorPrimary),
                    ThemeUtils.resolveColor(themed, R.attr.colorAccent));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The post can run after finish() was called, and the hook is skipped then.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    public void setToolbarTitle(int titleRes) {
        // With no support action bar, for example when the toolbar was never installed, the window
        // title is set instead.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        } else {
            setTitle(titleRes);
        }
    }

    /** Finishes a subclass's menu; the result says whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        return show;
    }

    /** Sets the screen's layout; called once from onCreate. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** The toolbar theme's primary and accent colours, each -1 when there is none. */
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    }

    /** Called once, after the first start, to fill the ad space. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        // getTitle() may be null, and String.valueOf then yields "null".
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }
}
