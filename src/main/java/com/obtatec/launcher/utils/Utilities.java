/*
 * Static helpers shared across the launcher: reading the XML data files (the device's copy under
 * G.sProjConfPath first, else the res/raw file of the same name), icon bitmaps (thumbnail, base
 * image, the shared default icon, the pressed glow), package queries, configured strings,
 * vibration on long press and a few conversions.
 */
package com.obtatec.launcher.utils;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.TypedValue;

import com.obtatec.launcher.LauncherApplication;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.R;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.manager.DataModel;
import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.GnBasicInfo;
import com.obtatec.launcher.sview.AppIconSView;
import com.obtatec.launcher.sview.SView;
import com.obtatec.launcher.sview.TextSView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Utilities {
    private static final int LONG_PRESS_VIBRATE_DURATION = 40;
    /**
     * Holo blue of the glow around a pressed icon.
     */
    private static final int PRESS_GLOW_COLOR = 0xff33b5e5;
    /**
     * Room around a pressed icon's snapshot for its glow.
     */
    private static final int PRESS_GLOW_PADDING = 8;

    /**
     * The one default icon; G.isDefaultIcon compares icons with it by reference.
     */
    private static CDrawable sSysDefaultIcon;

    /**
     * Feeds the parser the data file name: G.sProjConfPath/name.xml when the device has one, else
     * the res/raw resource called name.
     */
    public static void autoInput(XmlPullParser parser, String name, Resources resources)
            throws XmlPullParserException, IOException {
        File file = new File(G.sProjConfPath, name + ".xml");
        if (file.exists()) {
            FileReader reader = new FileReader(file);
            try {
                StringWriter content = new StringWriter();
                char[] buf = new char[4096];
                for (int n; (n = reader.read(buf)) != -1; ) {
                    content.write(buf, 0, n);
                }
                parser.setInput(new StringReader(content.toString()));
            } finally {
                reader.close();
            }
        } else {
            int id = resources.getIdentifier(name, "raw", G.mLauncherApp.getPackageName());
            parser.setInput(resources.openRawResource(id), null);
        }
    }

    /**
     * Reads the string arrays listed in arrays from the data file name, laid out as in a values
     * resource:
     * <pre>
     * &lt;resources&gt;
     *     &lt;string-array name="need_list"&gt;
     *         &lt;item&gt;com.android.browser&lt;/item&gt;
     *     &lt;/string-array&gt;
     * &lt;/resources&gt;
     * </pre>
     * The map holds one list per listed array found in the file; arrays not found are absent.
     */
    public static HashMap<String, ArrayList<String>> loadStringArray(String name,
            List<String> arrays) throws XmlPullParserException, IOException {
        HashMap<String, ArrayList<String>> result = new HashMap<String, ArrayList<String>>();
        XmlPullParser xpp = android.util.Xml.newPullParser();
        autoInput(xpp, name, G.sRes);

        ArrayList<String> current = null;
        int type = xpp.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if ("string-array".equals(tag)) {
                    String arrayName = xpp.getAttributeValue(null, "name");
                    if (arrays.contains(arrayName)) {
                        current = new ArrayList<String>();
                        result.put(arrayName, current);
                    } else {
                        current = null;
                    }
                } else if ("item".equals(tag) && current != null) {
                    current.add(xpp.nextText().trim());
                }
            } else if (type == XmlPullParser.END_TAG && "string-array".equals(xpp.getName())) {
                current = null;
            }
            type = xpp.next();
        }
        return result;
    }

    /**
     * "true" in any case, around spaces, is true; anything else is false.
     */
    public static boolean getBoolean(String value) {
        return Boolean.parseBoolean(value.trim());
    }

    /**
     * A reference "@string/name" is resolved to this package's string of that name; other text,
     * and a reference to no such string, comes back unchanged.
     */
    public static String getConfiguredString(Context context, String value) {
        String result = value;
        if (value != null && value.startsWith("@string/")) {
            Resources res = context.getResources();
            String resName = value.substring("@string/".length());
            int id = res.getIdentifier(resName, "string", context.getPackageName());
            if (id != 0) {
                result = res.getString(id);
            }
        }
        return result;
    }

    /**
     * The label of the launcher activity pkg/cls from a map keyed by package name plus class name,
     * or null when the map has no such activity.
     */
    public static String getAppLabel(String pkg, String cls, Context context,
            HashMap<String, ResolveInfo> pknRiMap) {
        ResolveInfo ri = pknRiMap.get(pkg + cls);
        if (ri == null) {
            return null;
        }
        CharSequence label = ri.loadLabel(context.getPackageManager());
        return label != null ? label.toString() : cls;
    }

    /**
     * The launcher activities (MAIN, LAUNCHER) of one package.
     */
    public static List<ResolveInfo> findActivitiesForPackage(String packageName) {
        PackageManager pm = G.mLauncherApp.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.setPackage(packageName);
        return pm.queryIntentActivities(mainIntent, 0);
    }

    /**
     * A package the package manager no longer knows at all, so items pointing at it are dead.
     */
    public static boolean isGhost(String packageName, PackageManager pm) {
        try {
            pm.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * A package that is installed but cannot run now: it lives on external storage (which may be
     * unmounted) or is disabled. Its items are kept with the default icon until it comes back.
     */
    public static boolean isHalfLife(String packageName, PackageManager pm) {
        try {
            android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(packageName,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES
                            | PackageManager.MATCH_DISABLED_COMPONENTS);
            return (ai.flags & android.content.pm.ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
                    || !ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An available app or app shortcut whose package is a system package; anything else is not.
     */
    public static boolean isSystemApp(GnBasicInfo info) {
        Intent intent = null;
        boolean available = false;
        if (info instanceof ApplicationInfo) {
            ApplicationInfo app = (ApplicationInfo) info;
            intent = app.mIntent;
            available = app.isAvailable();
        } else if (info instanceof AppShortcut) {
            AppShortcut shortcut = (AppShortcut) info;
            intent = shortcut.mIntent;
            available = shortcut.isAvailable();
        }
        if (intent == null || !available) {
            return false;
        }
        ComponentName cn = intent.getComponent();
        return cn != null && DataModel.isSystemApp(cn.getPackageName());
    }

    /**
     * The default application icon, created once and shared.
     */
    public static CDrawable getSysDefaultIcon(Resources res) {
        if (sSysDefaultIcon == null) {
            sSysDefaultIcon = CDrawable.createCDrawable(res.getDrawable(R.drawable.gn_default_app_icon));
        }
        return sSysDefaultIcon;
    }

    /**
     * The icon scaled, keeping its aspect ratio, to fit a square of LauncherSettings.mTrayIconSize
     * and centred in it.
     */
    public static Drawable createIconThumbnail(Drawable icon, Context context) {
        final int size = LauncherSettings.mTrayIconSize;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        int w = icon.getIntrinsicWidth();
        int h = icon.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            w = size;
            h = size;
        } else if (w >= h) {
            h = Math.max(1, h * size / w);
            w = size;
        } else {
            w = Math.max(1, w * size / h);
            h = size;
        }
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        Rect old = icon.copyBounds();
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
        icon.setBounds(old);
        return new CDrawable(bitmap);
    }

    /**
     * The icon centred on the common base image (R.drawable.gn_icon_bg).
     */
    public static CDrawable addBaseMap(Drawable icon) {
        return addBaseMap(icon, G.getDrawable(R.drawable.gn_icon_bg));
    }

    /**
     * The icon, at its own size but no larger than an icon cell, centred on base, which fills an
     * ICON_WIDTH x ICON_HEIGHT bitmap.
     */
    public static CDrawable addBaseMap(Drawable icon, Drawable base) {
        final int width = LauncherSettings.ICON_WIDTH;
        final int height = LauncherSettings.ICON_HEIGHT;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (base != null) {
            Rect old = base.copyBounds();
            base.setBounds(0, 0, width, height);
            base.draw(canvas);
            base.setBounds(old);
        }

        int w = Math.min(icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : width, width);
        int h = Math.min(icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : height, height);
        int left = (width - w) / 2;
        int top = (height - h) / 2;
        Rect old = icon.copyBounds();
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
        icon.setBounds(old);
        return new CDrawable(bitmap);
    }

    /**
     * The drawable stretched over a new width x height bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect old = drawable.copyBounds();
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(old);
        return bitmap;
    }

    /**
     * Draws the drawable into the given part of an existing bitmap.
     */
    public static void renderDrawableToBitmap(Drawable drawable, Bitmap bitmap, int x, int y,
            int w, int h) {
        Canvas canvas = new Canvas(bitmap);
        Rect old = drawable.copyBounds();
        drawable.setBounds(x, y, x + w, y + h);
        drawable.draw(canvas);
        drawable.setBounds(old);
    }

    public static Drawable toDrawable(Bitmap bitmap) {
        return new BitmapDrawable(G.sRes, bitmap);
    }

    public static CDrawable toCDrawable(Bitmap bitmap) {
        return new CDrawable(bitmap);
    }

    /**
     * A flat colour of the bitmap's top-left pixel.
     */
    public static Drawable createColorDrawable(BitmapDrawable drawable) {
        return new ColorDrawable(drawable.getBitmap().getPixel(0, 0));
    }

    /**
     * True when the wallpaper is no wider than the display, so it cannot scroll with the pages.
     */
    public static boolean isSingleWallpaper(LauncherApplication app) {
        Drawable wallpaper = WallpaperManager.getInstance(app).getDrawable();
        return wallpaper == null || wallpaper.getIntrinsicWidth() <= G.mDisplayWidth;
    }

    /**
     * The seats from start to end inclusive, counting up or down: (2, 4) gives {2, 3, 4}, (4, 2)
     * gives {4, 3, 2}. In a seat change list the player at seat i+1 moves to seat i.
     */
    public static int[] generateSequenceChanges(int start, int end) {
        final int dir = end >= start ? 1 : -1;
        int[] seqs = new int[Math.abs(end - start) + 1];
        for (int i = 0, seat = start; i < seqs.length; i++, seat += dir) {
            seqs[i] = seat;
        }
        return seqs;
    }

    /**
     * Vibrates briefly: always when always is true, otherwise only while the system's haptic
     * feedback setting is on.
     */
    public static void vibratorForLongPress(boolean always) {
        if (always || Settings.System.getInt(G.mLauncherApp.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0) {
            G.S.vibrate(LONG_PRESS_VIBRATE_DURATION);
        }
    }

    /**
     * Wipes the launcher's own data (database, preferences); the system then stops the process and
     * starts the home screen again from nothing.
     */
    public static void clearSelfDataAndRestart(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }

    /**
     * The text size in pixels of the theme's small, medium or large text appearance
     * (TextSView.TEXT_SIZE_SMALL, _MEDIUM, _LARGE); LauncherSettings.TEXT_SIZE when the theme
     * gives none.
     */
    public static float getThemeTextSize(Resources.Theme theme, Context context, int which) {
        int attr;
        if (which == TextSView.TEXT_SIZE_SMALL) {
            attr = android.R.attr.textAppearanceSmall;
        } else if (which == TextSView.TEXT_SIZE_LARGE) {
            attr = android.R.attr.textAppearanceLarge;
        } else {
            attr = android.R.attr.textAppearanceMedium;
        }
        float size = LauncherSettings.TEXT_SIZE;
        TypedValue tv = new TypedValue();
        if (theme.resolveAttribute(attr, tv, true) && tv.resourceId != 0) {
            TypedArray a = context.obtainStyledAttributes(tv.resourceId,
                    new int[] { android.R.attr.textSize });
            size = a.getDimension(0, size);
            a.recycle();
        }
        return size;
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * While an icon cell is pressed, its icon is drawn from a snapshot with a blue glow around it.
     * Views other than icon cells, and an icon already glowing, are left alone.
     */
    public static void decorIconWithBlueOuterBlurIfPossible(SView view) {
        if (!(view instanceof AppIconSView)) {
            return;
        }
        SView icon = ((AppIconSView) view).getIconView();
        if (icon == null || icon.getDrawW() <= 0 || icon.getDrawH() <= 0
                || icon.getCurDrawDelegate() instanceof PressGlowDelegate) {
            return;
        }
        PressGlowDelegate delegate = new PressGlowDelegate(icon);
        delegate.pushDecor(new BlueOuterBlurDecor());
        icon.pushDrawDelegate(delegate);
        icon.invalidate();
    }

    /**
     * Takes away the glow that decorIconWithBlueOuterBlurIfPossible put on, if it is on top.
     */
    public static void rmIconDecorIfPossible(SView view) {
        if (!(view instanceof AppIconSView)) {
            return;
        }
        SView icon = ((AppIconSView) view).getIconView();
        if (icon != null && icon.getCurDrawDelegate() instanceof PressGlowDelegate) {
            icon.popDrawDelegate();
            icon.invalidate();
        }
    }

    /**
     * Marks the delegates that the press glow pushes, so that only those are popped again.
     */
    private static class PressGlowDelegate extends BitmapDrawDelegate {
        PressGlowDelegate(SView s) {
            super(s, PRESS_GLOW_PADDING);
        }
    }

    private static class BlueOuterBlurDecor implements BitmapDrawDelegate.BitmapDecor {
        private final HolographicOutlineHelper mHelper = new HolographicOutlineHelper();

        @Override
        public void apply(BitmapDrawDelegate who) {
            mHelper.applyOuterBlur(who.mBitmap, PRESS_GLOW_COLOR);
        }

        @Override
        public void revert() {
        }
    }
}
