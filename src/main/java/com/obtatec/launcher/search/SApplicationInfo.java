/*
 * Caches every launchable activity as an SApplicationInfo keyed by its pinyin spelling, and
 * searches that cache with FuzzyMatcher. init fills the shared static map on first use or when a
 * refresh is requested, then sets sInitDone. Both search methods return early until that flag is
 * set, and then fill the caller's result list in place. destroy drops the cache and the matcher's
 * static state together.
 */
package com.obtatec.launcher.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.obtatec.launcher.manager.G;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SApplicationInfo {
	public static final String GION_LAUNCHER_PKN = "com.obtatec.launcher";
	public static final String GION_LAUNCHER_CLS = "com.obtatec.launcher.GNLauncherActivity";
	
	public CharSequence mTitle;
	public Drawable mIcon;
	public String mPackageName;
	public String mClassName;
	private String mSpellName;
	
	private static HashMap<String, SApplicationInfo> sAllApps;
	public static boolean sInitDone = false;
	
	public static Map<String, SApplicationInfo> all(Context cxt, boolean refresh){  //是否需要返回一个copy？
		init(cxt, refresh);
		// The live static map is returned, so a caller's changes show in the cache, and a later
		// refresh swaps in a different map.
		return sAllApps;
	}
	
	public static void init(Context cxt, boolean refresh) {
		// A non-null map without refresh returns at once. Otherwise the old map is replaced by a
		// new empty one, and the matcher's state, which destroy drops, is built again before
		// querying.
		if (sAllApps == null || refresh) {
			sAllApps = new HashMap<String, SApplicationInfo>();
			FuzzyMatcher.init();
		} else {
		    return;
		}
		
		List<ResolveInfo> appInfoList  = getLaunchableApps(cxt);
		Log.d("s", "appInfoList.size=" + appInfoList.size());
		
		for (ResolveInfo resolveInfo : appInfoList) {
    		SApplicationInfo sInfo = new SApplicationInfo();
    		
    		CharSequence title = getTitle(resolveInfo, cxt);
    		Drawable icon = getIcon(resolveInfo);
    		
    		// Activities without a label or a cached icon are left out of the cache.
    		if (title == null || icon == null) {
    		    continue;
    		}
    		
    		String spellName = toSpell(title.toString());
    		sInfo.mSpellName = spellName;
    		
    		// Colliding spellings get trailing spaces until unique, so two apps spelling ABC are
    		// stored as ABC and ABC followed by a space. mSpellName keeps the unpadded form, and
    		// the trailing wildcard of a search pattern still matches the padded key.
    		while (sAllApps.get(spellName) != null) {
    			Log.d("s", "******found same name app possibly");
    			spellName += " ";
    		}
    		
    		sInfo.mTitle = title; 
    		sInfo.mIcon = icon; 
    		sInfo.mPackageName = resolveInfo.activityInfo.packageName; 
    		sInfo.mClassName = resolveInfo.activityInfo.name;
    		
    		//过滤自己
    		if (!sInfo.mPackageName.equals(GION_LAUNCHER_PKN) 
    				|| !sInfo.mClassName.equals(GION_LAUNCHER_CLS)) {
    			sAllApps.put(spellName, sInfo);
    		}
    	}
		
		sInitDone = true;
		Log.d("s","init done,sallapp.size=" + sAllApps.size());
	}
	
	private static CharSequence getTitle(ResolveInfo resolveInfo, Context cxt){
		PackageManager pm = cxt.getPackageManager();
		return resolveInfo.loadLabel(pm);
	}
	
	private static Drawable getIcon(ResolveInfo resolveInfo) {
        return G.getIconFromCache(resolveInfo);
	}
	
	public static String toSpell(String str) {
		return FuzzyMatcher.getPinyin(str);
	}
	
	/**
	 * 
	 * @param result 返回结果集
	 * @param context Context
	 * @param key		关键字
	 */
	@Deprecated
	public static void search(List<SApplicationInfo> result, Context context, CharSequence key) {
		final boolean initDone = SApplicationInfo.sInitDone;
		if (!initDone) {
		    return;
		}
		
		result.clear();
		Map<String, SApplicationInfo> allAppByMap = SApplicationInfo.all(context, false);
		
		String skey = key.toString();
		FuzzyMatcher.KeyInfo keyInfo = FuzzyMatcher.getKeyInfo(skey);
		Set<Map.Entry<String, SApplicationInfo>> entries = allAppByMap.entrySet(); 
		for (Map.Entry<String, SApplicationInfo> el : entries) {
		    // Only the spelling key is tested here. search1 also checks titles for keys that
		    // produced pinyin tokens.
		    if (FuzzyMatcher.matches(keyInfo, el.getKey())) {
		    	result.add(el.getValue());
		    }
		}
	}
	
	private static List<ResolveInfo> getLaunchableApps(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		return pm.queryIntentActivities(mainIntent, 0);
	}
	
    public static void search1(List<SApplicationInfo> result, Context context,
            CharSequence key) {
        final boolean initDone = SApplicationInfo.sInitDone;
        if (!initDone || key == null) {
            Log.d("doSearch", "returned;sInitDone=" + initDone + ";key="
                    + key);
            return;
        }

        result.clear();
        Map<String, SApplicationInfo> allAppByMap = SApplicationInfo.all(
                context, false);

        String skey = key.toString();
        // Keys over 256 characters are cut to their first 255 before a pattern is built from them.
        if (skey.length() > 256) {
            Log.d("s", "key length>256,len=" + skey.length());
            skey = skey.substring(0, 255);
        }

        FuzzyMatcher.KeyInfo keyInfo = FuzzyMatcher.getKeyInfo(skey);
        // One MatcherInfo is reused for every entry. matches reads it only during the call, so
        // overwriting both fields on each pass is enough.
        FuzzyMatcher.MatcherInfo matcherInfo = new FuzzyMatcher.MatcherInfo();

        Set<Map.Entry<String, SApplicationInfo>> entries = allAppByMap
                .entrySet();
        for (Map.Entry<String, SApplicationInfo> el : entries) {
            matcherInfo.appTitle = el.getValue().mTitle.toString();
            matcherInfo.appSpellName = el.getKey();
            if (FuzzyMatcher.matches(keyInfo, matcherInfo)) {
                result.add(el.getValue());
            }
        }
    }
    
    /**
     * Clearing sInitDone makes both searches return early until init runs again.
     */
    public static void destroy(){
        sAllApps = null;
        FuzzyMatcher.clear();
        sInitDone = false;
    }
}
