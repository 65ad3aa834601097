/*
 * Opens each activity of this app's package that the manifest declares for MAIN and LAUNCHER,
 * through a PageTestSupport host, and prints per page a "== name" line, its toolbar title, the
 * text of every list row and the visible music controls. texts and controls walk the view tree
 * depth-first and build one flat string each. The host is closed in a finally block, so it is
 * closed even when a page fails to open or a view lookup throws.
 */
package com.mivorio.dev842139.app1074577;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts each LAUNCHER page that the manifest names, as the
 * launcher would, and prints what its screen shows. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PageTestSupport host = new PageTestSupport();
        // setPackage restricts the query to this app, so activities of other installed packages
        // are never opened.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        try {
            for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // The class name from the manifest is loaded by reflection; asSubclass throws
                // ClassCastException if it does not name an Activity.
                Activity page = host.open(Class.forName(info.activityInfo.name).asSubclass(Activity.class));
                System.out.println("== " + info.activityInfo.name);
                System.out.println("title: " + ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());
                RecyclerView list = host.list();
                // The row count comes from the adapter, not from the laid-out children, and each
                // row is read back through host.row(i).
                for (int i = 0; i < list.getAdapter().getItemCount(); ++i)
                    System.out.println("row " + i + ": " + texts(host.row(i)));
                System.out.println("controls: " + controls(page.findViewById(R.id.music_controls)));
            }
        } finally {
            host.close();
        }
    }

    /**
     * A TextView gives its text plus one trailing space, a group gives its children's results in
     * order, and any other view gives nothing; a row holding TextViews "A" and "B" prints "A B ".
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                text.append(texts(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }

    /**
     * A view that is not VISIBLE is dropped together with its whole subtree. Text views print as
     * "[text] ", and any other leaf, such as an image button, prints its id's resource entry name.
     */
    private static String controls(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return "[" + ((TextView) view).getText() + "] ";
        StringBuilder shown = new StringBuilder();
        if (!(view instanceof ViewGroup))
            shown.append(view.getResources().getResourceEntryName(view.getId())).append(' ');
        else
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                shown.append(controls(((ViewGroup) view).getChildAt(i)));
        return shown.toString();
    }
}
