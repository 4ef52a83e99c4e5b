/*
 * Holds the launcher's process-wide state in static fields and offers static helpers over it.
 * initAtApplication builds the application-level parts: audio manager, resources, icon cache,
 * config and the required-app set. It needs mLauncherApp set first. initAtActivity binds
 * per-activity singletons such as the data model, layer manager, event handler and controller, and
 * reset tears them down, so those two calls must alternate. Icon lookups go through the private
 * IconCache and are wrapped as CDrawable, while screen queries delegate to the desktop layer from
 * LayerManager.
 */
package com.obtatec.launcher.manager;

import android.app.ThemeManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obtatec.launcher.Controller;
import com.obtatec.launcher.EasySurfaceView;
import com.obtatec.launcher.GNLauncherActivity;
import com.obtatec.launcher.LauncherAppWidgetHost;
import com.obtatec.launcher.LauncherApplication;
import com.obtatec.launcher.LauncherSettings;
import com.obtatec.launcher.animation.SValueAnimatorManager;
import com.obtatec.launcher.cache.CDrawable;
import com.obtatec.launcher.cache.IconCache;
import com.obtatec.launcher.extra.LinearVibrator;
import com.obtatec.launcher.heavywidget.GnWidgetManager;
import com.obtatec.launcher.heavywidget.HeavyWidgetHostManager;
import com.obtatec.launcher.heavywidget.ResourceApplicant;
import com.obtatec.launcher.layers.CategoryMainMenuLayer;
import com.obtatec.launcher.layers.DesktopLayer;
import com.obtatec.launcher.layers.MainMenuLayer;
import com.obtatec.launcher.layers.WallpaperProxy;
import com.obtatec.launcher.model.Notifications;
import com.obtatec.launcher.structs.AppShortcut;
import com.obtatec.launcher.structs.ApplicationInfo;
import com.obtatec.launcher.structs.StartActivityUtils;
import com.obtatec.launcher.sview.MissCallnMmsViewProvider;
import com.obtatec.launcher.sview.TaoBaoMarketSView;
import com.obtatec.launcher.utils.IconHighlights;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class G {
    /**
     * Activity-scoped singletons: initAtActivity assigns them from their getInstance methods and
     * reset disposes and nulls them, so they are null between a reset and the next initAtActivity.
     */
    public static DataModel mDataModel = null;
    public static LayerManager mLayerManager = null;
    public static EventHandler mEventHandler = null;
    public static Controller mController = null;
    public static IconHighlights mIconHighlights = null;
    /**
     * Application object used for services, resources and context by initAtApplication, the theme
     * lookup, S and GnToast; reset never clears it.
     */
    public static LauncherApplication mLauncherApp = null;
    public static LauncherAppWidgetHost mLauncherAppWidgetHost = null;
    public static ResourceApplicant mResourceApplicant;
    public static GnWidgetManager mGnWidgetManager;
    public static HeavyWidgetHostManager mHeavyWidgetHostManager;
    public static EasySurfaceView mSurfaceCanvas = null;
    public static GNLauncherActivity mLauncherActivity = null;
    /**
     * Display size in pixels; getCurScreenX multiplies the page index by mDisplayWidth, and
     * getScreenRect captures mDisplayWidth and mContentHeight on its first call.
     */
    public static int mDisplayWidth = 0;
    public static int mDisplayHeight = 0;
    public static int mContentHeight = 0;
    public static float mDensity = 1.0f;
    public static float sScreenDensity;
    /**
     * Created once here and only emptied by reset, never replaced.
     */
    public static Notifications mNotification = new Notifications();
    public static boolean mInited = false;
    /**
     * Slots granted by applyForCacheSucceed, capped at MAX_CACHE_NUM_OF_ICON and zeroed by reset.
     */
    public static int mCacheNumOfIcon = 0;
    public static Resources sRes = null;
    public static RectF sScreenRect = null;
    public static int sIconDpi;
    public static boolean sIsScreenLarge;
    /**
     * Built by initAtApplication with the density from initIconDpi; every icon helper dereferences
     * it, so none may run before that call.
     */
    private static IconCache mIconCache;
    public static int mHomeScreen = 1;
    public static AudioManager mAudioManager = null;
    public static boolean sMainMenuLayerMenuOwnStyle = false;
    public static boolean mIsWallpaperScroll = true;
    public static boolean mIsDeskTopLoop = false;
    public static boolean mIsMainMenuLoop = false;
    public static boolean mIsGestureUp = true;
    public static boolean mIsGestureDown = true;
    public static final int MAX_SCREEN_NUM = 9;
    public static final int MAX_CACHE_NUM_OF_ICON = 32;
    public static String sProjConfPath;
    private static HashSet<String> sNet3G2GRequiredApps;
    public static int mMissedCallCount = 0;
    public static int mMissMmsCount = 0;
    public static OTAUpdateInfo sOTAUpdateInfo = null;
    public static float mCloseWallpaperScrollPosX = 0;
    public static int mTaoBaoMarketScreen = 1;
    public static int mCurWallpaperPosition = 0;
    // 是否是工程模式
    public static boolean isEngType = false;
    // 是否是手势打开菜单屏，一次性
    public static boolean mOpenningByGesture = false;
    public static boolean mUpdateDeprecatedWidget = false;
    public static boolean mUpdateDeprecatedAppshortcut = false;
    // 访客模式状态， true 标识当前处于访客模式，false标识当前处于普通模式
    public static boolean mGioneeGuestModeEnabled = false;
    public static boolean mVibrationOpen = false;
    public static boolean sSystemLinearVibrator = false;
    public static LinearVibrator mLinearVibrator;
    /**
     * Shared no-op for callers that need a Runnable but have nothing to run.
     */
    public static Runnable sEmptyRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
    public static boolean isHotseatReflectionNeed = false;
    public static boolean isSystemThemeWhite = false;

    /**
     * Returns the cached height, where 0 means not yet computed, which is the state reset leaves.
     * On the first call it asks the theme service. A result of -1 means the lookup failed, and
     * LauncherSettings.ICON_SIZE is used instead. Example: the theme reports 96, so 96 is stored
     * and later calls skip reflection. A theme result of 0 stays 0, so the lookup repeats on every
     * call.
     */
    public static int getIconHeightWithDefaultValue() {
        if (sIconHeight > 0) {
            Log.d("s", "sIconHeight=" + sIconHeight);
            return sIconHeight;
        } else {
            sIconHeight = getIconHeightFromThemeManager();
            Log.d("G", "sIconHeight=" + sIconHeight);
            if (sIconHeight == -1) {
                sIconHeight = LauncherSettings.ICON_SIZE;
            }
            return sIconHeight;
        }
    }

    public static Drawable getIconFromCache(ResolveInfo info) {
        return mIconCache.getFullResIcon(info);
    }
    
    /**
     * 获取主题的图标高宽数据
     */
    private static int sIconHeight;

    /**
     * Calls getIconSize on the theme service through reflection; any failure, such as a missing
     * method, a null service or a non-Integer result, is logged and becomes -1, the sentinel the
     * caller checks.
     */
    private static int getIconHeightFromThemeManager() {
        try {
            ThemeManager tm = (ThemeManager) mLauncherApp.getSystemService("theme");
            java.lang.reflect.Method m = ThemeManager.class.getMethod("getIconSize");
            return ((Integer) m.invoke(tm)).intValue();
        } catch (NoSuchMethodException e) {
            Log.d("G", "", e);
        } catch (Exception e) {
            Log.d("G", "", e);
        }
        return -1;
    }

    /**
     * Tears down activity-scoped state so initAtActivity can run again. Each manager is reset or
     * disposed before its field is nulled, and the icon cache and notifications are emptied in
     * place. The widget host stops listening, and sIconHeight goes back to 0 so the theme size is
     * read again. mLauncherApp, sRes, mIconCache and sScreenRect are kept.
     */
    public static void reset() {
        if (StartActivityUtils.mDialog != null) {
            if (StartActivityUtils.mDialog.isShowing()) {
                StartActivityUtils.mDialog.dismiss();
            }
        }
        SValueAnimatorManager.reset();
        if (mHeavyWidgetHostManager != null) {
            mHeavyWidgetHostManager.reset();
            mHeavyWidgetHostManager = null;
        }
        if (mGnWidgetManager != null) {
            mGnWidgetManager.reset();
            mGnWidgetManager = null;
        }
        if (mResourceApplicant != null) {
            mResourceApplicant.reset();
            mResourceApplicant = null;
        }
        if (mLayerManager != null) {
            mLayerManager.reset();
            mLayerManager = null;
        }
        if (mController != null) {
            mController.dispose();
            mController = null;
        }
        WallpaperProxy.reset();
        mDataModel = null;
        mInited = false;
        mIconHighlights = null;
        mSurfaceCanvas = null;
        mLauncherActivity = null;
        if (mNotification != null) {
            mNotification.clear();
        }
        if (mIconCache != null) {
            mIconCache.clear();
        }
        mCacheNumOfIcon = 0;

        // unbind from appwidget host, it would unbind all widget.
        if (G.mLauncherAppWidgetHost != null) {
            G.mLauncherAppWidgetHost.stopListening();
            G.mLauncherAppWidgetHost = null;
        }

        if (mEventHandler != null) {
            mEventHandler.reset();
            mEventHandler = null;
        }
        mLinearVibrator = null;
        sIconHeight = 0;
        MissCallnMmsViewProvider.reset();
    }

    /**
     * The asserts expect every field to be null, so a second call needs reset in between.
     */
    public static void initAtActivity() {
        Debug.asserts(mDataModel == null);
        Debug.asserts(mLayerManager == null);
        Debug.asserts(mEventHandler == null);
        Debug.asserts(mController == null);
        Debug.asserts(mIconHighlights == null);
        Debug.asserts(mHeavyWidgetHostManager == null);
        Debug.asserts(mGnWidgetManager == null);

        mDataModel = DataModel.getInstance();
        mLayerManager = LayerManager.getInstance();
        mEventHandler = EventHandler.getInstance();
        mController = Controller.getInstance();
        mIconHighlights = IconHighlights.getInstance();
        mHeavyWidgetHostManager = HeavyWidgetHostManager.getInstance();
        mGnWidgetManager = GnWidgetManager.getInstance();
    }

    /**
     * Must run after mLauncherApp is set. sRes is assigned before initIconDpi because that method
     * reads G.sRes for the screen layout. The getNet3G2GRequiredApps call only fills its cache
     * early; its result is ignored.
     */
    public static void initAtApplication() {
        mAudioManager = (AudioManager) mLauncherApp
                .getSystemService(Context.AUDIO_SERVICE);

        sRes = mLauncherApp.getResources();

        int iconDpi = initIconDpi();
        mIconCache = new IconCache(mLauncherApp, iconDpi);
        sProjConfPath = Environment.getRootDirectory() + "/etc/GN_Launcher";

        LauncherSettings.loadConfig();

        getNet3G2GRequiredApps();
        LauncherSettings.loadWallpapers();
        LauncherSettings.loadExtraWallpapers();

        DataModel.preparePreferedAppSeat();
        DataModel.deleteHiddenAppCreatedShortcuts();
    }

    /**
     * Picks the density for icon resources. Large and extra-large screens go one bucket up: low to
     * medium, medium to high, high to extra-high, and extra-high stays. Example: a large 160 dpi
     * screen gets 240. A large screen with any other density keeps the previous sIconDpi, which is
     * 0 on the first run. Other screens use their own densityDpi.
     */
    private static int initIconDpi() {
        // This local shadows the sRes field; the layout is read through G.sRes, which holds the
        // same resources once initAtApplication has set it.
        Resources sRes = mLauncherApp.getResources();
        // Unlisted densities on large screens keep the previous value
        int iconDpi = G.sIconDpi;
        // We only need one of the icon from huge resource
        int num = sRes.getDisplayMetrics().densityDpi;
        int screenSize = G.sRes.getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        sIsScreenLarge = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (sIsScreenLarge) {
            if (num == DisplayMetrics.DENSITY_LOW) {
                iconDpi = DisplayMetrics.DENSITY_MEDIUM;
            } else if (num == DisplayMetrics.DENSITY_MEDIUM) {
                iconDpi = DisplayMetrics.DENSITY_HIGH;
            } else if (num == DisplayMetrics.DENSITY_HIGH) {
                iconDpi = DisplayMetrics.DENSITY_XHIGH;
            } else if (num == DisplayMetrics.DENSITY_XHIGH) {
                iconDpi = DisplayMetrics.DENSITY_XHIGH;
            }
        } else {
            iconDpi = sRes.getDisplayMetrics().densityDpi;
        }
        sIconDpi = iconDpi;
        Log.d("judgeIconDpi", "sIconDpi=" + sIconDpi);
        return iconDpi;
    }

    /**
     * Loads the need_list array once and caches it. The set exists before parsing, so any
     * exception leaves an empty set cached for good. That includes a missing entry making addAll
     * fail.
     */
    public static HashSet<String> getNet3G2GRequiredApps() {
        if (sNet3G2GRequiredApps != null) {
            return sNet3G2GRequiredApps;
        } else {
            sNet3G2GRequiredApps = new HashSet<String>();

            try {
                List<String> category = new ArrayList<String>();
                category.add("need_list");

                HashMap<String, ArrayList<String>> rs = Utilities
                        .loadStringArray("need", category);

                sNet3G2GRequiredApps.addAll(rs.get("need_list"));

            } catch (Exception e) {
                Log.w("parse-xml", "", e);
            }

            return sNet3G2GRequiredApps;
        }
    }

    /**
     * Left pixel offset of the current page, e.g. page 2 on a 720-pixel display gives 1440.
     */
    public static int getCurScreenX() {
        return getCurScreenIndex() * mDisplayWidth;
    }

    /**
     * Grants and counts a slot while fewer than 32 have been granted; from the 33rd call it
     * returns false until reset zeroes the counter, since nothing here releases slots.
     */
    public static boolean applyForCacheSucceed() {
        boolean ans = false;
        if (mCacheNumOfIcon < MAX_CACHE_NUM_OF_ICON) {
            mCacheNumOfIcon++;
            ans = true;
        }
        return ans;
    }

    /**
     * Wraps the cached icon as a CDrawable, or returns null when the cache has none; the
     * getDrawableByFullRes overloads do the same for another Resources object or a package name.
     */
    public static CDrawable getDrawable(int iconId) {
        CDrawable ans = null;
        Drawable dr = mIconCache.getFullResIcon(sRes, iconId);
        if (dr != null) {
            ans = CDrawable.createCDrawable(dr);
        }
        return ans;
    }

    public static void removeIconCache(ComponentName cn) {
        if (cn != null) {
            mIconCache.remove(cn);
        }
    }

    public static CDrawable getDrawableByFullRes(Resources resources, int iconId) {
        CDrawable ans = null;
        Drawable dr = mIconCache.getFullResIcon(resources, iconId);
        if (dr != null) {
            ans = CDrawable.createCDrawable(dr);
        }
        return ans;
    }
    
    public static CDrawable getDrawableByFullRes(String packageName, int iconId) {
        CDrawable ans = null;
        Drawable dr = mIconCache.getFullResIcon(packageName, iconId);
        if (dr != null) {
            ans = CDrawable.createCDrawable(dr);
        }
        return ans;
    }

    /**
     * Reference comparison: only the exact instance from Utilities.getSysDefaultIcon counts as
     * default.
     */
    public static boolean isDefaultIcon(CDrawable icon) {
        return icon == Utilities.getSysDefaultIcon(sRes);
    }

    public static CDrawable getFullResIcon(ResolveInfo info) {
        CDrawable ans = null;
        Drawable dr = mIconCache.getFullResIcon(info);
        if (dr != null) {
            ans = CDrawable.createCDrawable(dr);
        }
        return ans;
    }

    /**
     * The cache fills in the title and icon from the resolve info, with null as the third
     * argument; upTitleAndIcon does the same for a shortcut.
     */
    public static void updateTitleAndIcon(ApplicationInfo application,
            ResolveInfo info) {
        mIconCache.getTitleAndIcon(application, info, null);
    }

    public static void upTitleAndIcon(AppShortcut shortcut, ResolveInfo info) {
        mIconCache.getTitleAndIcon(shortcut, info, null);
    }

    /**
     * Built once from the sizes at the first call; later size changes and reset leave it
     * unchanged.
     */
    public static RectF getScreenRect() {
        if (sScreenRect == null) {
            sScreenRect = new RectF(0, 0, mDisplayWidth, mContentHeight);
        }
        return sScreenRect;
    }

    /**
     * Asserts initialisation before asking the desktop layer; setCurScreen below has no such
     * assert.
     */
    public static int getCurScreenIndex() {
        Debug.asserts(mInited);

        return LayerManager.getDesktopLayer().getCurPageIndex();
    }

    public static void setCurScreen(int index) {
        LayerManager.getDesktopLayer().setPageIndex(index);
    }

    public static int getScreenCount() {
        Debug.asserts(mInited);

        return LayerManager.getDesktopLayer().getPageCount();
    }

    /**
     * vibrate needs mLauncherActivity, which is null after reset, and playSoundEffect needs
     * mAudioManager from initAtApplication.
     */
    public static class S {
        public static void vibrate(int duration) {
            Vibrator vibrator = (Vibrator) mLauncherActivity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(duration);
        }

        public static void playSoundEffect(int effectType) {
            mAudioManager.playSoundEffect(effectType);
        }

        public static ContentResolver getContentResolver() {
            return G.mLauncherApp.getContentResolver();
        }

        public static MainMenuLayer getMainMenu() {
            CategoryMainMenuLayer c = LayerManager.getCategoryMainMenuLayer();
            return c.getMainMenu();
        }

        public static TaoBaoMarketSView getTaobaoBaoMarket() {
            DesktopLayer desktop = LayerManager.getDesktopLayer();
            return desktop.getTaoBaoMarket();
        }

    }

    /**
     * Reads the system property through reflection on SystemProperties.get(key, default). It takes
     * the part after the last underscore and drops that part's first character. Example: X_Y_V3.2
     * yields 3.2. Any exception, including substring on an empty last part, is printed, and an
     * empty string is returned.
     */
    public static String getRomVersionNum() {
        String verNum = "";
        Class<?> systemPropertiesClass = null;
        try {
            systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getMethod("get", new Class<?>[]{String.class, String.class});
            String version = (String) getMethod.invoke(null, new Object[]{"ro.gn.gnznvernumber", ""});
            String[] splitStr = version.split("_");
            verNum = splitStr[splitStr.length - 1].substring(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verNum;
    }

    /**
     * Names a component plus an install-or-update flag; toString joins the three fields for
     * logging.
     */
    public static class OTAUpdateInfo {
        public String mPackageName;
        public String mClassName;
        // false means install,true means update.
        public boolean mIsUpdate;

        @Override
        public String toString() {
            String info = "PackageName = " + mPackageName + "; ClassName = " + mClassName + "; IsUpdate = " + mIsUpdate;
            return info;
        }

    }
}
