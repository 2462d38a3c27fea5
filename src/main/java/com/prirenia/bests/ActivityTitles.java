/*
 * Resolves a screen's label from its position in a string array. The class name at the index,
 * joined to the package name, forms a ComponentName whose label the package manager loads; any
 * miss uses the application label instead.
 */
package com.prirenia.bests;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Looks up the labels of the app's screens. */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the activity at that index of activity_000_classes (class names relative to
     * the package), or the app's label when the index or the activity is unknown.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                // The array holds names relative to the package, so "Main" becomes
                // "<package>.Main". A name with no matching activity throws NameNotFoundException
                // and falls through.
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        // Reached for an index such as -1 or the array's length, and after a failed lookup.
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
