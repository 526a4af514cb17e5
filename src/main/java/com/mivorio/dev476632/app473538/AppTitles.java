package com.mivorio.dev476632.app473538;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens named in the activity class array.
 */
public final class AppTitles {
    /**
     * The label of the activity at index in activity_000_classes, or the app's name.
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.app_name);
    }

    /**
     * The index of the context's own class in activity_000_classes, or 0.
     */
    public static int getDefaultIndex(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int index = 0; index < classNames.length; index++) {
            if ((context.getPackageName() + "." + classNames[index]).equals(context.getClass().getName())) return index;
        }
        return 0;
    }
}
