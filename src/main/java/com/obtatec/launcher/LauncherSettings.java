/*
 * Holds the launcher's global layout and behavior settings as mutable static fields, plus the
 * column names, URIs and type codes of its content tables. loadConfig is the entry point. It
 * records the display metrics and scales the menu sizes by density. It then overrides the layout
 * fields from a per-resolution integer array when one exists, recomputes the derived sizes, and
 * finally calls loadLauncherSettings. That method parses config.xml into a name-to-text map and
 * turns each entry into a boolean, integer or string field, using a fallback when the name is
 * absent. Code that reads a field before loadConfig runs sees its compiled default.
 */
package com.obtatec.launcher;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obtatec.launcher.manager.G;
import com.obtatec.launcher.utils.Utilities;
import com.obtatec.launcher.utils.debug.Debug;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Settings related to the Launcher, read from config.xml and the resources,
 * and the column definitions of the Launcher's tables.
 */
public class LauncherSettings {

   public static final String VERSION = "P20120802";

   /**
    * Authority part of every CONTENT_URI below, so all three tables are addressed through the same
    * content provider authority.
    */
   public static final String AUTHORITY = "com.obtatec.launcher.settings";

   public static final int HOTSEAT_SCREEN = 1111; // HotSeat标示符

   public static final int MAIN_MENU_SCREEN = 2222; // MainMenu标示符

   public static final int EDITMODE_SCREEN = 3333;// 屏幕编辑标示符

   public static final String STK_PACKAGE ="com.android.stk"; // STK包名

   public static final String STK2_PACKAGE ="com.android.stk2"; // STK2包名：双卡设备

   public static final int PIXEL_FORMAT = -2; // 像素格式

   public static int CELL_WIDTH = 120; // Workspace中每个格子的宽度

   public static int CELL_HEIGHT = 160; // Workspace中每个格子的高度

   /**
    * Computed once from the initial 120 and 160, giving 120; it does not follow later changes to
    * the two fields, so loadConfig recomputes it after overriding them.
    */
   public static int CELL_SIZE = Math.min(CELL_WIDTH, CELL_HEIGHT); // Workspace中格子的大小

   public static int MAIN_MENU_CELL_WIDTH = 120; // Main_Menu中每个格子的宽度

   public static int MAIN_MENU_CELL_HEIGHT = 160; // Main_Menu中每个格子的高度

   public static int INDICATOR_HEIGHT = 11; // 指示器高度

   public static int HOT_SEAT_COLUMN_NUM = 5; // hotseat摆放图标的column数

   public static int HOT_SEAT_ROW_NUM = 1; // hotseat摆放图标的row数

   public static int HOT_SEAT_HEIGHT = 101; // 屏幕底部hotseat高度

   public static int HOT_SEAT_MIRROR_HEIGHT = 15; // hotseat镜子高度

   public static int HOT_SEAT_REFLECTION_HEIGHT = 15; //hotseat镜子倒影的高度

   public static int ICON_WIDTH = 90; // 图标宽度

   public static int ICON_HEIGHT = 90; // 图标高度

   /**
    * Starts as min(90, 90) = 90 and, like CELL_SIZE, is recomputed in loadConfig after ICON_WIDTH
    * and ICON_HEIGHT may have been replaced.
    */
   public static int ICON_SIZE = Math.min(ICON_WIDTH, ICON_HEIGHT); // 图标大小

   public static int COLUMN_NUM = 4; // 主屏摆放图标的column数，以4*4为例，column数为4

   public static int ROW_NUM = 4; // 主屏摆放图标的row数，以4*4为例，row数为4

   public static int SPACE_IN_ICON_TEXT = 10;

   /**
    * Default of 38, used until loadLauncherSettings reads the size from a framework dimension;
    * LauncherWindowOffsetFromNative is derived from it.
    */
   public static int STATUSBAR_HEIGHT = 38;

   public static int mCFDSnapShotW = 20;

   public static int mCFDSnapShotH = 20;

   public static int mCFDPadding = 2;

   public static boolean COLUMN_NUM_DETER = true;

   public static boolean ROW_NUM_DETER = true;

   public static final int YOFFSET_WHEN_DRAG = -20;

   public static int mTrayIconSize = 66;

   public static int mDialogWidth = 460;

   public static int mDialogHeight = 480;

   public static int FOLDER_NAMEAREA_HEIGHT = 56;

   public static int SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT = 75;

   // 编辑模式
   public static int EDITMODE_APP_COLUMN_NUM = 4; // APP摆放图标的column数，以4*4为例，column数为4

   public static int EDITMODE_APP_ROW_NUM = 4; // APP摆放图标的row数，以4*4为例，row数为4

   public static int EDITMODE_WIDGET_COLUMN_NUM = 2; // widget摆放的column数，以2*3为例，column数为2

   public static int EDITMODE_WIDGET_ROW_NUM = 3; //widget摆放的row数，以2*3为例，row数为3

   public static int EDITMODE_SHORTCUT_COLUMN_NUM = 4; // SHORTCUT摆放图标的column数，以4*4为例，column数为4

   public static int EDITMODE_SHORTCUT_ROW_NUM = 4; // SHORTCUT摆放图标的row数，以4*4为例，row数为4

   public static int EDITMODE_BOTTOM_TAB_HEIGHT = 70; // 编辑模式底部TAB高度

   public static int EDITMODE_SCREEN_SNAP_HEIGHT = 194; // 编辑模式底部导航SnapShot的高度

   public static int EDITMODE_INDICATOR_HEIGHT = 9; // 编辑模式指示器的高度

   public static int EDITMODE_MAX_VISIBLE_SCREEN_SNAPS = 3; // 编辑模式下能显示的Snap的个数

   public static int EDITMODE_SCREEN_SNAP_CONTENT_HEIGHT = 150; // 编辑模式SnapShot内容图的高度

   public static int EDITMODE_SCREEN_SNAP_CONTENT_WIDTH = 170; // 编辑模式SnapShot内容图的宽度

   public static int EDITMODE_ICON_TEXT_SPACING = 0; // 编辑模式下Icon跟Text之间的间距

   public static int EDITMODE_SHORTCUT_ICON_HEIGHT = 72; // 编辑模式快捷方式icon的高度

   public static int EDITMODE_SCREEN_SNAP_LEFT_MARGIN = 5; // 编辑模式SnapShot的左边距

   public static int EDITMODE_SCREEN_SNAP_TOP_MARGIN = 5; // 编辑模式SnapShot的顶边距

   // miniDesktop
   public static final int MINI_SCREEN_COLNUM = 3;

   public static final int MINI_SCREEN_ROWNUM = 3;

   public static int mMiniDesktopItemTopValue = 24;

   public static int mMiniDesktopItemPadding = 5;

   public static int mFolderSnapShotRow = 3;

   public static int mFolderSnapShotCol = 3;

   // Workspace中并拥有者mainmenu中的文字是否需要阴影
   public static int TEXT_SHADOW_CONTROL = 3;

   public static int MAIN_MENU_COLUMN_NUM = 4; // MainMenu摆放图标的column数，以4*4为例，column数为4

   public static int MAIN_MENU_ROW_NUM = 4; // MainMenu摆放图标的row数，以4*4为例，row数为4

   public static int MAIN_MENU_SPACE_IN_ICON_TEXT =10;

   public static int MAIN_MENU_TAB_HEIGHT = 80; // mainmenu顶部TAB的高度

   //缺电、未接电话、未读消息大小
   public static int MISS_CALL_AND_Mms_Size = 9;

   public static float TEXT_SIZE = 20;

   // 文字颜色及其阴影颜色
   public static int mTextColor = 0xffFFFFFF;

   /**
    * XOR with 0x00FFFFFF flips the red, green and blue bits and keeps alpha, so the white default
    * 0xFFFFFFFF yields opaque black 0xFF000000; it is computed once here and does not follow later
    * changes to mTextColor.
    */
   public static int mTextShadowColor = mTextColor ^ 0x00FFFFFF;

   public static int GN_MENU_ITEM_WIDTH = 187;

   public static int GN_MENU_ITEM_HEIGHT = 44;

   public static int GN_MENU_ITEM_TEXT_SIZE = 17;

   public static float SCALERATE_ON_LONGPRESS = 1.0f; // 长按后的缩放效果

   public static boolean mIsThemeOpen = false;

   /**
    * Initialized to -38 from the default STATUSBAR_HEIGHT; loadLauncherSettings reassigns it after
    * reading the real height so the two stay matched.
    */
   public static int LauncherWindowOffsetFromNative = -STATUSBAR_HEIGHT; //Launcher窗口相对于底层窗口的位置

   public static int DRAG_BG_COLOR = 0xFF33B5E5;// 拖拽时图标摆放的格子背景颜色

   public static int DEL_BG_COLOR = 0xDAFF0000;// 拖拽到删除按钮后的背景颜色

   public static int DEL_LAYER_HEIGHT = 38;// 拖拽到删除按钮后的删除按钮高度

   /**
    * Starts false, but loadLauncherSettings sets it to true whenever config.xml has no
    * fault_tolerant_on entry, because the fallback string there is "true".
    */
   public static boolean FAULT_TOLERANT_ON = false; // 容错模式开关

   /**
    * Null until loadLauncherSettings runs; after that it holds the raw config text, or "1" when
    * the key is absent.
    */
   public static String DESKTOP_EFFECT_TYPE;// 用户选择的效果

   public static String[] mDesktopEffects;// 用户选择的效果

   /**
    * Replaced in loadLauncherSettings by the number of entries in the desktop_effects_entries
    * string array, which also sets the length of mDesktopEffects.
    */
   private static int DESKTOP_EFFECTS_COUNT = 5;

   public static String CONTACTS_DIALTACTS_CLN = "com.android.contacts.activities.DialtactsActivity"; //电话图标控件所属类

   public static String MMS_CLN = "com.android.mms.ui.BootActivity"; //消息图标控件所属类
   
   public static float SHRUNK_BG_WIDTH = -1;// 缩小单元下的整个背景

   public static float SHRUNK_BG_HEIGHT = -1;// 缩小单元下的整个背景
   
   public static boolean ENABLE_TAOBAO_MARKET = false;
   
   public static boolean bEnableUnicomeSpec  = false;//联通定制

   /**
    * Switches below are read from config.xml in loadLauncherSettings().
    */
   public static boolean isVibrateForDragStart = false;

   public static boolean isVibrateForDragDrop = false;

   public static boolean isVibrateForRecycling = false;

   public static boolean isVibrateForUninstalling = false;

   public static boolean isVibrateForScreenChange = false;

   public static boolean isVibrateForDragging = false;

   public static boolean isOpenSystemVibrate = true;

   public static boolean showOverScrollGlow = true;

   public static boolean isDesktopLoop = false;

   public static boolean bEnableGestureUp = true;

   public static boolean bEnableGestureDown = true;

   public static boolean bEnableWallpaperScroll = true;

   public static boolean isDebugVersion = false;

   /**
    * Replaced in loadLauncherSettings from config.xml with Integer.parseInt, falling back to 5.
    */
   public static int DEFAULT_SCREEN_COUNT = 5;

   public static int DEFAULT_HOME_SCREEN = 2;

   /**
    * loadLauncherSettings replaces this 2 with the config value, whose fallback when the key is
    * missing is 1, not 2.
    */
   public static int DEFALUT_TAOBAO_MARKET_SCREEN = 2;
   
   public static boolean bEnableMainMenuLoop = false;
   
   public static boolean bEnableEnterMainMenuAnimator = true;
   
   /**
    * Parsed with Integer.valueOf from config_wallPaperpos in loadLauncherSettings; non-numeric
    * text throws NumberFormatException out of that method.
    */
   public static int DEFAULT_WALLPAPER_POS =0;

    /**
     * Cache for loadWallpapers; it stays null until the first call.
     */
    private static ArrayList<String> sWallpapers = null;

    private static ArrayList<String> sExtraWallpapers = null;

    public static final byte STATE_BEGINNING = 1;

    public static final byte STATE_FINISHED = 2;

    public static final byte STATE_CANCEL = 3;

    /**
     * Holds one parse of config.xml. The map key is the name attribute of a bool, integer or
     * string element, and the value is that element's raw text, left unconverted until
     * loadLauncherSettings interprets it.
     */
    private static class Settings
    {
        HashMap<String/**name attribute of bool, integer or string node */, String> resolutionIndependent;
        Settings()
        {
            resolutionIndependent = new HashMap<String, String>();
        }
    }

    /**
     * Pulls events from G.sProjConfPath + "/config.xml" and records only start tags of the
     * accepted types whose first attribute is name. nextText consumes the element text, so the
     * following next() moves past its end tag. A repeated name overwrites the earlier value. If
     * parsing stops on an error, such as an element with child tags, the entries gathered so far
     * are still returned and callers use defaults for the rest.
     */
    private static Settings readLauncherSettings()
    {
        Settings settings = new Settings();
        FileReader reader = null;
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            String path = G.sProjConfPath + "/config.xml";
            Log.d("parse-xml", "path="+path);
            reader = new FileReader(path);
            xpp.setInput(reader);
            int eventType = xpp.getEventType();
            HashMap<String, String> resolutionIndependent = settings.resolutionIndependent;

            // Only these three element names are collected; array elements and any other tags are
            // passed over.
            HashSet<String> validConfigTypeSet = new HashSet<String>();
            validConfigTypeSet.add("bool");
            validConfigTypeSet.add("integer");
            validConfigTypeSet.add("string");
            do
            {
                if (XmlPullParser.START_TAG == eventType)
                {
                    String tagName = xpp.getName();
                    int count = xpp.getAttributeCount();
                    if (validConfigTypeSet.contains(tagName))
                    {
                        // Elements without attributes are skipped silently; only attribute index 0
                        // is examined, so name must come first.
                        if (count > 0)
                        {
                            String attrName = xpp.getAttributeName(0);
                            if ("name".equals(attrName))
                            {
                                String val = xpp.getAttributeValue(0);
                                // Example: <integer name="config_default_screen">3</integer>
                                // stores config_default_screen -> "3".
                                resolutionIndependent.put(val, xpp.nextText());
                            }
                            else
                            {
                                Log.d("parse-xml", "invalid attr="+attrName);
                                Debug.asserts(false);
                            }
                        }
                    }
                }
                eventType = xpp.next();
            }
            while (eventType != XmlPullParser.END_DOCUMENT);
        }
        catch(Exception ex)
        {
            // Catching Exception also covers a missing or unreadable file, in which case an empty
            // map is returned and every setting keeps its fallback.
            Log.d("parse-xml", "Exception", ex);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    Log.d("parse-xml", "close", e);
                }
            }
        }

        return settings;
    }

    /**
     * Logs every parsed name and value pair under the parse-xml tag; iteration follows HashMap
     * order, so the log order is not the file order.
     */
    private static void debugSettings(Settings settings)
    {
        HashMap<String, String> in = settings.resolutionIndependent;
        Set<Map.Entry<String, String>> entries = in.entrySet();
        for (Map.Entry<String, String> entry : entries)
        {
            Log.d("parse-xml", "["+entry.getKey()+","+entry.getValue()+"]");
        }
    }

    /**
     * Advances the parser from its current position and appends the text of each item element as
     * an int. It stops at the next integer-array start tag or at the end of the document. A parser
     * or I/O error is logged and leaves the items added so far in outItemList.
     */
    private static void readIntegerArray(XmlPullParser xpp, List<Integer> outItemList)
    {
        try
        {
            int eventType = xpp.next();
            while (XmlPullParser.END_DOCUMENT != eventType)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String tagName = xpp.getName();
                    if ("integer-array".equals(tagName))
                    {
                        break;
                    }
                    else if ("item".equals(tagName))
                    {
                        String nextText = xpp.nextText();
                        if (!nextText.startsWith("0x") && !nextText.startsWith("0X"))
                        {
                            // Text without a 0x or 0X prefix is read as decimal; malformed text
                            // throws NumberFormatException, which is not caught here.
                            outItemList.add(Integer.valueOf(nextText));
                        }
                        else
                        {
                            // hexadecimal values may exceed the int range, so parse them as long
                            long val = Long.valueOf(nextText.substring("0x".length()), 16);
                            // The cast keeps the low 32 bits, so "0xFFFFFFFF" parses to 4294967295
                            // and is stored as -1.
                            outItemList.add((int )val);
                        }
                    }
                }
                eventType = xpp.next();
            }
        }
        catch (XmlPullParserException e)
        {
            Log.d("parse-xml", "readIntegerArray", e);
            Debug.asserts(false);
        }
        catch (IOException e)
        {
            Log.d("parse-xml", "readIntegerArray", e);
            Debug.asserts(false);
        }
    }

    /**
     * Returns the cached list once the field is non-null. The field is set to an empty list before
     * the lookup, so if Utilities.loadStringArray throws, that empty list is kept and returned on
     * every later call. If the lookup yields null instead, the field stays null and the next call
     * tries again. A non-ArrayList result raises ClassCastException, which the same catch absorbs.
     */
    public static ArrayList<String> loadWallpapers()
    {
        if(sWallpapers != null)
            return sWallpapers;
        sWallpapers = new ArrayList<String>();
        List<String> arrayResIds = new ArrayList<String>();
        arrayResIds .add("wallpapers");
        try
        {
            sWallpapers = (ArrayList<String>) Utilities.loadStringArray("wallpapers", arrayResIds).get("wallpapers");
        }
        catch (Exception e)
        {
            Log.w("parse-xml", "", e);
        }
        return sWallpapers;
    }

    /**
     * Same caching and failure behavior as loadWallpapers, for the extra_wallpapers array, with
     * its own cache field.
     */
    public static ArrayList<String> loadExtraWallpapers()
    {
        if (sExtraWallpapers != null)
            return sExtraWallpapers;
        sExtraWallpapers = new ArrayList<String>();
        List<String> arrayResIds = new ArrayList<String>();
        arrayResIds .add("extra_wallpapers");
        try
        {
            sExtraWallpapers = (ArrayList<String>) Utilities.loadStringArray("extra_wallpapers", arrayResIds)
                    .get("extra_wallpapers");
        }
        catch (Exception e)
        {
            Log.w("parse-xml", "", e);
        }
        return sExtraWallpapers;
    }

    /**
     * Returns the stored text for key, or defaultValue when the key is absent; every caller passes
     * a non-null default, so the result is never null there. Example: with no
     * config_default_screen entry, "2" comes back.
     */
    private static Object getConfigValue(HashMap<String, String> conf, Object key, Object defaultValue)
    {
        Object value = conf.get(key);
        return null != value ? value : defaultValue;
    }

    /**
     * Re-parses config.xml on every call and overwrites the fields, so calling it again reloads
     * them. Integer entries go through Integer.parseInt or valueOf, so non-numeric text throws
     * NumberFormatException out of this method and leaves the fields after the failing one
     * unchanged. G.sRes must already be set; loadConfig calls this as its last step.
     */
    public static void loadLauncherSettings()
    {
        Settings settings = readLauncherSettings();
        debugSettings(settings);

        Resources rs = G.sRes;

        HashMap<String, String> conf = settings.resolutionIndependent;
        // read each of boolean switch from config.xml to replace sourcecode control.
        {
            isVibrateForDragStart = Utilities.getBoolean((String)getConfigValue(conf, "isVibrateForDragStart", "false"));
            isVibrateForDragDrop = Utilities.getBoolean((String)getConfigValue(conf, "isVibrateForDragDrop", "false"));
            isVibrateForRecycling = Utilities.getBoolean((String)getConfigValue(conf, "isVibrateForRecycling", "false"));
            isDesktopLoop = Utilities.getBoolean((String)getConfigValue(conf, "config_desktopLoop", "false"));
            bEnableGestureUp = Utilities.getBoolean((String)getConfigValue(conf, "config_gestureUp", "true"));
            bEnableGestureDown = Utilities.getBoolean((String)getConfigValue(conf, "config_gestureDown", "true"));
    		bEnableWallpaperScroll = Utilities.getBoolean((String)getConfigValue(conf, "config_wallpaper_scroll", "true"));
    		isDebugVersion = Utilities.getBoolean((String)getConfigValue(conf, "config_debug_versions", "false"));
    		isVibrateForUninstalling = Utilities.getBoolean((String)getConfigValue(conf, "isVibrateForUninstalling", "false"));
            isVibrateForScreenChange  = Utilities.getBoolean((String)getConfigValue(conf, "isVibrateForScreenChange", "false"));
            isVibrateForDragging = Utilities.getBoolean((String)getConfigValue(conf, "isVibrateForDragging", "false"));
            isOpenSystemVibrate = Utilities.getBoolean((String)getConfigValue(conf, "isOpenSystemVibrate", "true"));
            FAULT_TOLERANT_ON  = Utilities.getBoolean((String)getConfigValue(conf, "fault_tolerant_on", "true"));
            ENABLE_TAOBAO_MARKET = Utilities.getBoolean((String)getConfigValue(conf, "config_enable_taobao_market", "false"));
            bEnableUnicomeSpec = Utilities.getBoolean((String)getConfigValue(conf, "bEnableUnicomeSpec", "false"));
            bEnableMainMenuLoop = Utilities.getBoolean((String)getConfigValue(conf, "config_mainMenuLoop", "false"));
            showOverScrollGlow = Utilities.getBoolean((String)getConfigValue(conf, "showOverScrollGlow", "true"));
            String defaultWallpaperPos = (String)getConfigValue(conf,"config_wallPaperpos","0");
            if(null!=defaultWallpaperPos) {
                DEFAULT_WALLPAPER_POS = Integer.valueOf(defaultWallpaperPos);
            }
        }
        // framework dimension resource id
        STATUSBAR_HEIGHT = rs.getDimensionPixelSize(17104908);
        // These class names come from this package's string resources, not from config.xml, so
        // changing them requires a resource change.
        CONTACTS_DIALTACTS_CLN = rs.getString(R.string.miss_call_cls);
        MMS_CLN = rs.getString(R.string.miss_mms_cls);
        // Kept as raw text with no parsing, so any string in config.xml is accepted.
        DESKTOP_EFFECT_TYPE = (String) getConfigValue(conf, "config_desktop_effects_type", "1");
        DEFAULT_SCREEN_COUNT = Integer.parseInt((String) getConfigValue(conf, "config_default_sreeen_number", "5"));
        DEFAULT_HOME_SCREEN = Integer.parseInt((String) getConfigValue(conf, "config_default_screen", "2"));
        DEFALUT_TAOBAO_MARKET_SCREEN  = Integer.parseInt((String) getConfigValue(conf, "config_default_taobao_market_screen", "1"));

        // Must follow the STATUSBAR_HEIGHT read above; assigning it earlier would keep the offset
        // of the default 38.
        LauncherWindowOffsetFromNative = -STATUSBAR_HEIGHT;

        DESKTOP_EFFECTS_COUNT = rs.getStringArray(R.array.desktop_effects_entries).length;
        Debug.m("DESKTOP_EFFECTS_COUNT = " + DESKTOP_EFFECTS_COUNT);
        // Allocated fresh on each call with one null slot per effect entry; nothing in this method
        // fills the slots.
        mDesktopEffects = new String[DESKTOP_EFFECTS_COUNT];
        // A value of 0 is the fallback and keeps the current TEXT_SIZE, which loadConfig may
        // already have set from the resolution array; any other value wins because this runs
        // afterwards. Example: config_special_font_height 24 sets TEXT_SIZE to 24.0.
        int specialFontHeight = Integer.parseInt((String) getConfigValue(conf, "config_special_font_height", "0"));
        Log.d("launcher-config", "specialFontHeight = " + specialFontHeight);
        if (specialFontHeight != 0) {
            TEXT_SIZE = specialFontHeight;
        }
    }

    /**
     * Call once per process before the fields are read. The three menu sizes are multiplied by
     * density in place, so a second call scales them again: 187 at density 1.5 becomes 280, then
     * 420. G.sRes and G.mLauncherApp must be set first.
     */
    public static void loadConfig()
    {
        DisplayMetrics dm = G.sRes.getDisplayMetrics();
        G.mDisplayWidth = dm.widthPixels;
        G.mDisplayHeight = dm.heightPixels;
        G.mDensity = dm.density;
        
        Resources rs = G.sRes;
        String packageName = G.mLauncherApp.getPackageName();
        // The int cast truncates: 187 * 1.5 = 280.5 becomes 280, and 44 * 1.5 = 66.
        GN_MENU_ITEM_WIDTH = (int) (GN_MENU_ITEM_WIDTH * G.mDensity);
        GN_MENU_ITEM_HEIGHT = (int) (GN_MENU_ITEM_HEIGHT * G.mDensity);
        GN_MENU_ITEM_TEXT_SIZE = (int) (GN_MENU_ITEM_TEXT_SIZE * G.mDensity);
        // Builds the resource name from the pixel size; a 480 by 800 display looks up the integer
        // array config_480_800 in this package.
        String flag = "config_" + G.mDisplayWidth + "_" + G.mDisplayHeight;
        int i = rs.getIdentifier(flag, "array", packageName);
        Log.d("launcher-config", "i = " + i + "; flag = " + flag);
        // getIdentifier returns 0 when no such array exists, and then every layout field keeps its
        // compiled default.
        if ( i > 0) {
            int[] phoneConfig = rs.getIntArray(i);
            // The reads below use indices 0 to 51, so the entry order in the resource must match
            // these assignments exactly. An array shorter than 52 entries fails with
            // ArrayIndexOutOfBoundsException once an index past its end is read.
            Debug.asserts(phoneConfig.length >= 52,"size="+phoneConfig.length);
            CELL_WIDTH = phoneConfig[0];
            CELL_HEIGHT = phoneConfig[1];
            COLUMN_NUM = phoneConfig[2];
            ROW_NUM = phoneConfig[3];
            SPACE_IN_ICON_TEXT = phoneConfig[4];
            HOT_SEAT_COLUMN_NUM = phoneConfig[5];
            HOT_SEAT_ROW_NUM = phoneConfig[6];
            HOT_SEAT_HEIGHT = phoneConfig[7];
            HOT_SEAT_MIRROR_HEIGHT = phoneConfig[8];
            HOT_SEAT_REFLECTION_HEIGHT = phoneConfig[9];
            mCFDSnapShotW = phoneConfig[10];
            mCFDSnapShotH = phoneConfig[11];
            mCFDPadding = phoneConfig[12];
            FOLDER_NAMEAREA_HEIGHT = phoneConfig[13];
            MAIN_MENU_COLUMN_NUM = phoneConfig[14];
            MAIN_MENU_ROW_NUM = phoneConfig[15];
            MAIN_MENU_CELL_WIDTH = phoneConfig[16];
            MAIN_MENU_CELL_HEIGHT = phoneConfig[17];
            MAIN_MENU_SPACE_IN_ICON_TEXT = phoneConfig[18];
            MAIN_MENU_TAB_HEIGHT = phoneConfig[19];
            EDITMODE_APP_COLUMN_NUM = phoneConfig[20];
            EDITMODE_APP_ROW_NUM = phoneConfig[21];
            EDITMODE_WIDGET_COLUMN_NUM = phoneConfig[22];
            EDITMODE_WIDGET_ROW_NUM = phoneConfig[23];
            EDITMODE_SHORTCUT_COLUMN_NUM = phoneConfig[24];
            EDITMODE_SHORTCUT_ROW_NUM = phoneConfig[25];
            EDITMODE_SCREEN_SNAP_HEIGHT = phoneConfig[26];
            EDITMODE_BOTTOM_TAB_HEIGHT =  phoneConfig[27];
            EDITMODE_INDICATOR_HEIGHT = phoneConfig[28];
            EDITMODE_MAX_VISIBLE_SCREEN_SNAPS = phoneConfig[29];
            EDITMODE_SCREEN_SNAP_CONTENT_HEIGHT = phoneConfig[30];
            EDITMODE_SCREEN_SNAP_CONTENT_WIDTH = phoneConfig[31];
            EDITMODE_ICON_TEXT_SPACING = phoneConfig[32];
            EDITMODE_SHORTCUT_ICON_HEIGHT = phoneConfig[33];
            EDITMODE_SCREEN_SNAP_LEFT_MARGIN = phoneConfig[34];
            EDITMODE_SCREEN_SNAP_TOP_MARGIN = phoneConfig[35];
            mMiniDesktopItemTopValue = phoneConfig[36];
            mMiniDesktopItemPadding = phoneConfig[37];
            INDICATOR_HEIGHT = phoneConfig[38];
            ICON_WIDTH = phoneConfig[39];
            ICON_HEIGHT = phoneConfig[40];
            TEXT_SIZE = phoneConfig[41];
            mTrayIconSize = phoneConfig[42];
            MISS_CALL_AND_Mms_Size = phoneConfig[43];
            // Colors are stored as plain ints in the array, so an opaque color with a high alpha
            // byte appears there as a negative number.
            DEL_BG_COLOR= phoneConfig[44];
            DRAG_BG_COLOR= phoneConfig[45];
            DEL_LAYER_HEIGHT= phoneConfig[46];
            // These two fields are floats; the int entries are widened, so they only receive whole
            // pixel values from here.
            SHRUNK_BG_WIDTH = phoneConfig[47];
            SHRUNK_BG_HEIGHT = phoneConfig[48];
            mFolderSnapShotRow = phoneConfig[49];
            mFolderSnapShotCol = phoneConfig[50];
        	SUPER_FOLDER_BOTTOM_SHORTCUT_HEIGHT = phoneConfig[51];
        }

        // Recomputed here because the static initializers used the compiled defaults, not the
        // values just loaded.
        ICON_SIZE =  Math.min(ICON_HEIGHT, ICON_WIDTH);
        CELL_SIZE = Math.min(CELL_HEIGHT, CELL_WIDTH);

        int screen_Widget_Height = dm.heightPixels;
        // The content height is the full display height, with nothing subtracted for the status
        // bar.
        G.mContentHeight = screen_Widget_Height;
        // densityDpi divided by DENSITY_DEFAULT (160) is expected to equal density, e.g. 240 / 160
        // = 1.5; the check compares the floats exactly.
        float ratio = dm.densityDpi * 1F / DisplayMetrics.DENSITY_DEFAULT;
        boolean b = (ratio == dm.density);
        Debug.asserts(b);

        // Runs last so that config.xml values, such as the special font height, override what the
        // resolution array set.
        loadLauncherSettings();
    }

    /**
     * Column names, URI and type codes for the favorites table. _ID comes from BaseColumns and
     * drives DEFAULT_SORT_ORDER, which returns rows by descending _id. Item types 0 to 5 are the
     * basic kinds, while 500, 1000 to 1002 and 2000 sit apart from them.
     */
    public static final class Favorites implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/favorites");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * favorites.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.launcher.favorite";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a single favorite.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.launcher.favorite";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

        /**
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The intent URL of the application.
         * <P>
         * Type: TEXT (URI)
         * </P>
         */
        public static final String INTENT = "intent";

        /**
         * The type of the item.
         * <P>
         * Type: INTEGER
         * </P>
         *
         * @see #ITEM_TYPE_APPLICATION
         * @see #ITEM_TYPE_SHORTCUT
         */
        public static final String ITEM_TYPE = "itemType";

        /**
         * The application container.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CONTAINER = "container";

        /**
         * The icon of the item.
         * <P>
         * Type: BLOB
         * </P>
         */
        public static final String ICON = "icon";

        /**
         * The screen (id of screen) holding the application.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SCREEN = "screen";

        /**
         * The X position of the cell that the application is in.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CELLX = "cellX";

        /**
         * The Y position of the cell that the application is in.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CELLY = "cellY";

        /**
         * The X span of the cell that the application is in. Could use
         * {@link #CELLX}.{@link #CELLY} to denote a start position
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SPANX = "spanX";

        /**
         * The Y span of the cell that the application is in. Could use
         * {@link #CELLX}.{@link #CELLY} to denote a start position
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SPANY = "spanY";

        /**
         * The type of the custom icon.
         * <P>
         * Type: INTEGER
         * </P>
         *
         * @see #ICON_TYPE_RESOURCE
         * @see #ICON_TYPE_BITMAP
         */
        public static final String ICON_TYPE = "iconType";

        /**
         * The custom icon package.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ICON_PACKAGE = "iconPackage";

        /**
         * The custom icon resource.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String ICON_RESOURCE = "iconResource";

        /**
         * The appWidget id holding the application.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String APPWIDGET_ID = "appWidgetId";

        /**
         * A boolean value indicating whether this application is a shortcut.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String IS_SHORTCUT = "isShortcut";

        /**
         * The application item.
         */
        public static final int ITEM_TYPE_APPLICATION = 0;

        /**
         * The shortcut item.
         */
        public static final int ITEM_TYPE_SHORTCUT = 1;

        /**
         * The folder.
         */
        public static final int ITEM_TYPE_USER_FOLDER = 2;

        /**
         * The Superfolder.
         */
        public static final int ITEM_TYPE_SUPER_FOLDER = 3;

        /**
         * The appWidget
         */
        public static final int ITEM_TYPE_APPWIDGET = 4;

        /**
         * The shortcut container for MainMenu
         */
        public static final int ITEM_TYPE_MSHORTCUT = 5;

        /**
         * The shortcut item of Downloading application.
         */
        public static final int ITEM_TYPE_DOWNLOADING_APP = 500;

        /**
         * The shortcut item of main item.
         */
        public static final int ITEM_TYPE_MAIN = 2000;

        /**
         * The shortcut item of clock widget.
         */
        public static final int ITEM_TYPE_WIDGET_CLOCK = 1000;

        /**
         * The shortcut item of search widget.
         */
        public static final int ITEM_TYPE_WIDGET_SEARCH = 1001;

        /**
         * The shortcut item of photo frame widget.
         */
        public static final int ITEM_TYPE_WIDGET_PHOTO_FRAME = 1002;

        /**
         * The container that specifies a container is none.
         */
        public static final int CONTAINER_DEFAULT = -1;

        /**
         * The icon is a resource identified by a package name and an integer
         * id.
         */
        public static final int ICON_TYPE_RESOURCE = 0;

        /**
         * The icon is a bitmap.
         */
        public static final int ICON_TYPE_BITMAP = 1;

        /**
         * Private constructor, so no instance can be created outside the class; only the constants
         * are used.
         */
        private Favorites() {
        }
    }

    /**
     * Constants for the main_menus table. Besides position and icon columns, it names its table,
     * records class and package names, and carries an IS_HIDE flag.
     */
    public static final class MainMenu implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/main_menus");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * main menu items.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.launcher.main_menus";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a single main menu item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.launcher.main_menus";

        /**
         * The table in database.
         */
        public static final String TABLE_NAME = "main_menus";

        /**
         * The title of the item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        public static final String RATE = "rate";

        /**
         * The class name of the item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String CLASS_NAME = "className";

        /**
         * The package name of the item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PACKAGR_NAME = "packageName";

        /**
         * The type of the item.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String ITEM_TYPE = "itemType";

        /**
         * The item container, such as folder.
         * <P>
         * INTEGER
         * </P>
         */
        public static final String CONTAINER = "container";

        /**
         * Item in which screen.
         * <P>
         * INTEGER
         * </P>
         */
        public static final String SCREEN = "screen";

        /**
         * The position in x axis.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CELLX = "cellX";

        /**
         * The position in y axis.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String CELLY = "cellY";

        /**
         * The width of the cell that the item is in.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SPANX = "spanX";

        /**
         * The height of the cell that the item is in.
         * <P>
         * Type: INTEGER
         * </P>
         */
        public static final String SPANY = "spanY";

        /**
         * The custom icon.
         * <P>
         * Type: BLOB
         * </P>
         */
        public static final String ICON = "icon";

        public static final String ACTION = "action";

        /**
         * The intent URL of the application.
         * <P>
         * Type: TEXT (URI)
         * </P>
         */
        public static final String INTENT = "intent";

        /**
         * Whether this main item is hide.
         * <P>
         * Type: INTEGER (boolean)
         * </P>
         */
        public static final String IS_HIDE = "isHide";

        public static final String DATA = "data";

        /**
         * These are the two values written to the IS_HIDE INTEGER column: 1 for hidden, 0 for
         * shown.
         */
        public static final int HIDE_YES = 1;

        public static final int HIDE_NO = 0;
    }

    /**
     * Constants for the downloadApps table, reached through a URI under the meta/superfolder path
     * of the same authority.
     */
    public static final class DownloadApps implements BaseColumns {
        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/meta/superfolder/downloadApps");

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * download apps.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.launcher.downloadApps";

        /**
         * The MIME type of {@link #CONTENT_URI} providing a single download app.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.launcher.downloadApps";

        /**
         * The table in database.
         */
        public static final String TABLE_NAME = "downloadApps";

        /**
         * The title of the item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String TITLE = "title";

        /**
         * The package name of the item.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String PACKAGE_NAME = "packageName";

        /**
         * The custom icon.
         * <P>
         * Type: BLOB
         * </P>
         */
        public static final String ICON = "icon";

        /**
         * The folder Title.
         * <P>
         * Type: TEXT
         * </P>
         */
        public static final String FOLDER_TITLE = "folderTitle";
    }
}
