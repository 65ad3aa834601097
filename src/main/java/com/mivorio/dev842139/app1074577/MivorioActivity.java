package com.mivorio.dev842139.app1074577;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's pages. onCreate lets the page inflate its layout through the setContentView()
 * hook and makes the layout's R.id.toolbar the action bar. Once the page's own onCreate has run,
 * the page gets the toolbar's colors through onToolbarSwatchReady, and a moment later
 * onDelayedAdLoad. Up leads to the first class in getParentClassNamesArray that this app declares,
 * when isParentReachable says so.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Time between the page's creation and onDelayedAdLoad. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    private Toolbar toolbar;

    /** The parent Up leads to; null when there is none. */
    private String parentClassName;

    /** Inflates the page's layout. Called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled())
                setSupportActionBar(toolbar);
            else
                toolbar.setVisibility(View.GONE);
        }

        parentClassName = isParentReachable() ? findParentClassName() : null;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled((parentClassName != null) || isDetailActivity());
    }

    /**
     * Runs after the page's onCreate (and onStart), so the page's controls exist when it gets the
     * toolbar's colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if ((toolbar != null) && isToolbarEnabled()) {
            int bgColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int titleColor = -1;
            int toolbarTheme = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));

            if (!getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP))
                getWindow().setStatusBarColor(bgColor);

            onToolbarSwatchReady(bgColor, titleColor);
        }

        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);

        super.onDestroy();
    }

    /** Shows the page's title in the toolbar. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The toolbar's background and title colors, called once the page has inflated its controls.
     * -1 stands for a color the theme does not give.
     */
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
    }

    /** Whether the page shows its toolbar as the action bar. */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether Up may lead to a parent named by getParentClassNamesArray. */
    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the page's possible parents, the first one this app declares wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** A detail page offers Up even without a parent; Up then closes it. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True when the page colors the status bar itself; otherwise it gets the toolbar's color. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called a moment after the page is created, for the page to load its ad. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Finishes a page's options menu after the page has inflated it. Unless keepIconColors is
     * set, the items' icons are tinted with the toolbar's title color, so they show on the
     * toolbar's background.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        int toolbarTheme = ThemeUtils.getThemeAttrRes(this, R.attr.toolbar_theme);
        if (!keepIconColors && (toolbarTheme != 0)) {
            int color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                Drawable icon = item.getIcon();
                if (icon != null) {
                    icon = DrawableCompat.wrap(icon.mutate());
                    DrawableCompat.setTint(icon, color);
                    item.setIcon(icon);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (parentClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parentClassName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
            if (isDetailActivity()) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name that names an activity of this app, or null. */
    private String findParentClassName() {
        String[] names = getParentClassNamesArray();
        if (names == null)
            return null;

        for (String name : names) {
            try {
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // Not part of this app; try the next one.
            }
        }

        return null;
    }
}
