/*
 * Loads application icons at the icon density chosen by G and keeps the title and icon bitmap of
 * each launcher activity by component, so that the main menu, the desktop and the hot seat share
 * one load per app. remove drops one component after its package changed, clear drops all.
 * The getFullResIcon lookups read resources directly and are not kept.
 */
package com.obtatec.launcher.cache;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.utils.ImageUtil;

import java.util.HashMap;

public class IconCache {
    private static class CacheEntry {
        public String title;
        public Bitmap icon;
    }

    private final PackageManager mPackageManager;
    private final int mIconDpi;
    private final HashMap<ComponentName, CacheEntry> mCache = new HashMap<ComponentName, CacheEntry>();

    public IconCache(Context context, int iconDpi) {
        mPackageManager = context.getPackageManager();
        mIconDpi = iconDpi;
    }

    /**
     * The framework's default activity icon, for an activity whose own icon cannot be loaded.
     */
    public Drawable getFullResDefaultActivityIcon() {
        return getFullResIcon(Resources.getSystem(), android.R.mipmap.sym_def_app_icon);
    }

    /**
     * Null when the resource does not exist.
     */
    public Drawable getFullResIcon(Resources resources, int iconId) {
        Drawable d;
        try {
            d = resources.getDrawableForDensity(iconId, mIconDpi);
        } catch (Resources.NotFoundException e) {
            d = null;
        }
        return d;
    }

    /**
     * Null when the package or the resource is not found.
     */
    public Drawable getFullResIcon(String packageName, int iconId) {
        Resources resources;
        try {
            resources = mPackageManager.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        if (resources != null && iconId != 0) {
            return getFullResIcon(resources, iconId);
        }
        return null;
    }

    /**
     * The activity's icon (or its application's), else the default activity icon.
     */
    public Drawable getFullResIcon(ResolveInfo info) {
        Drawable d = null;
        Resources resources;
        try {
            resources = mPackageManager.getResourcesForApplication(
                    info.activityInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        if (resources != null) {
            int iconId = info.activityInfo.getIconResource();
            if (iconId != 0) {
                d = getFullResIcon(resources, iconId);
            }
        }
        if (d == null) {
            d = getFullResDefaultActivityIcon();
        }
        return d;
    }

    public synchronized void remove(ComponentName componentName) {
        mCache.remove(componentName);
    }

    public synchronized void clear() {
        mCache.clear();
    }

    /**
     * Sets the title and a new icon drawable over the cached bitmap.
     */
    public synchronized void getTitleAndIcon(ApplicationInfo application, ResolveInfo info,
            HashMap<Object, CharSequence> labelCache) {
        CacheEntry entry = cacheLocked(info, labelCache);
        application.setTitle(entry.title);
        application.mIcon = new CDrawable(entry.icon);
    }

    public synchronized void getTitleAndIcon(AppShortcut shortcut, ResolveInfo info,
            HashMap<Object, CharSequence> labelCache) {
        CacheEntry entry = cacheLocked(info, labelCache);
        shortcut.mTitle = entry.title;
        shortcut.mIcon = new CDrawable(entry.icon);
    }

    /**
     * Loads the entry on first use. A label cache, when given, is keyed by component and both
     * read and filled; a missing label falls back to the activity's class name.
     */
    private CacheEntry cacheLocked(ResolveInfo info, HashMap<Object, CharSequence> labelCache) {
        ComponentName componentName = new ComponentName(info.activityInfo.packageName,
                info.activityInfo.name);
        CacheEntry entry = mCache.get(componentName);
        if (entry == null) {
            entry = new CacheEntry();

            CharSequence label;
            if (labelCache != null && labelCache.containsKey(componentName)) {
                label = labelCache.get(componentName);
            } else {
                label = info.loadLabel(mPackageManager);
                if (labelCache != null) {
                    labelCache.put(componentName, label);
                }
            }
            entry.title = label != null ? label.toString() : info.activityInfo.name;
            entry.icon = ImageUtil.drawableToBitmap(getFullResIcon(info));

            mCache.put(componentName, entry);
        }
        return entry;
    }
}
