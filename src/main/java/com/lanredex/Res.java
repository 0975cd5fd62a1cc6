package com.lanredex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Looks resources up by name, so the SDK works in whatever package it is built into.
 */
public class Res {
    public static int getResId(Context context, String name, String type) {
        // getIdentifier gives 0 when no resource has this name and type, and callers get that 0
        // back.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int Id(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int layout(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int style(Context context, String name) {
        return getResId(context, name, "style");
    }

    public static int drawable(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    /**
     * An unknown name gives "".
     */
    public static String getString(Context context, String name) {
        int id = getResId(context, name, "string");
        // Checked first because getString(0) throws Resources.NotFoundException.
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * The application meta-data value as text, or null when it is missing.
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || !info.metaData.containsKey(name)) return null;
            // String.valueOf turns numeric and boolean meta-data values into text as well.
            return String.valueOf(info.metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
