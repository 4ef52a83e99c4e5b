/*
 * Builds case-insensitive regular expressions from search keys and matches them against app
 * spellings or titles. getKeyInfo turns a key into a KeyInfo, flagging blank keys and keys that
 * produced pinyin tokens. matches then runs the pattern over a spelling, or for such keys looks
 * the whitespace-stripped key up in the title. Static state is built by the static initializer
 * through init, and clear drops it, so init must run again before further use.
 */
package com.obtatec.launcher.search;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FuzzyMatcher {
	private static HashMap<String, String> sEscapes;
	private static MiniDict sMiniDict;
	
	static {
		init();
	}
	
	public static void init() {
		sEscapes = new HashMap<String, String>();
		sMiniDict = new MiniDict();
		
	      sEscapes.put(".", "\\.");
	      sEscapes.put("*", "\\*");
	      sEscapes.put("^", "\\^");
	      sEscapes.put("$", "\\$"); 
	      sEscapes.put("]", "\\]");
	      sEscapes.put("[", "\\[");
	      sEscapes.put("(", "\\(");
	      sEscapes.put(")", "\\)");
	      sEscapes.put("}", "\\}");
	      sEscapes.put("{", "\\{");
	      sEscapes.put("|", "\\|");
	      sEscapes.put("\\", "\\\\");
	      sEscapes.put("+", "\\+");
	      sEscapes.put("?", "\\?");
	}
	
	/**
	 * Each pinyin token, and each escaped character of other tokens, is followed by a lazy
	 * wildcard after a leading one. So ab becomes .*?a.*?b.*? and matches any text containing a
	 * then b in order, such as xAyB.
	 */
	public static Pattern toFuzzyKey(String key, KeyInfo keyInfo) {
		HashMap<String, String> escapes = sEscapes;
		StringBuilder sb = new StringBuilder();
		sb.append(".*?");
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(key);
		for (HanziToPinyin.Token token : tokens) {
			if (token.type == 2) { // pinyin token
				keyInfo.hasHanzi = true;
				sb.append(token.target + ".*?");
			} else { //unicode or latin
				final String target = token.target;
				final int len = target.length();
				for (int i = 0; i < len; i++) {
					final String c = Character.toString(target.charAt(i));
					String conv = escapes.get(c);
					if (conv == null) {
						conv = c;
					}
					sb.append(conv + ".*?");
				}
			}
		}
		
		final String fuzzyKey = sb.toString();
        Log.d("s1", "fuzzyKey=" + fuzzyKey);        
        Pattern pattern = null;
        try {
            pattern = Pattern.compile(fuzzyKey, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            Log.d("s1", "compile patt failed,fuzzyKey=" + fuzzyKey);            
        }
        
        return pattern;
	}
	
	public static class KeyInfo {
		public String originKey;
		public Pattern fuzzyKey;
		public boolean hasHanzi;
		public boolean isBlank;
	}
		
	public static String getPinyin(String str) {
		if (str == null) {
			return "";
		}
		
		str = sMiniDict.convert(str);
		ArrayList<HanziToPinyin.Token> tokens = HanziToPinyin.getInstance().get(str);
		StringBuilder sb = new StringBuilder(); 
		for (HanziToPinyin.Token token : tokens) {
			sb.append(token.target);
		}
		
		return sb.toString();
	}
	
	public static KeyInfo getKeyInfo(String key) {
		KeyInfo keyInfo = new KeyInfo();
		keyInfo.originKey = key;
		
		if (key != null) {
			// The expression strips every run of whitespace, so a key of only spaces or line
			// breaks leaves nothing and is flagged blank without a pattern. A null key leaves both
			// flags false and the pattern null.
			if (key.replaceAll("\\s*|[\n\r]*", "").length() == 0) {
				keyInfo.isBlank = true;
			} else {
				keyInfo.fuzzyKey = toFuzzyKey(key, keyInfo);
			}
		}
		
		return keyInfo;
	}
	
	public static boolean matches(KeyInfo key, String cntnt) {
		if (key.isBlank || key.fuzzyKey == null) {
			return false;
		}
		
		Pattern fuzzyKey = key.fuzzyKey;
		Matcher m = fuzzyKey.matcher(cntnt);
		// matches requires the whole content to match, which the leading and trailing wildcards
		// turn into an ordered subsequence test.
		return m.matches();
	}
	
	public static class MatcherInfo {
		public String appSpellName; //pinyin + some english
		public String appTitle;
	}
	
	public static boolean matches(KeyInfo key, MatcherInfo cntntInfo) {
		if (key.isBlank 
				|| key.fuzzyKey == null
				|| cntntInfo.appTitle == null) {
			return false;
		}
		
		boolean ret = false;
		if (key.hasHanzi) {
			//如果关键字带中文的话，就只按原始程序名称去匹配
			String key1 = key.originKey.replaceAll("\\s*", "");
			// indexOf is case-sensitive and needs the stripped key as one contiguous run in the
			// title.
			if (cntntInfo.appTitle.indexOf(key1) != -1) {
				ret = true;
			}
		} else {
			ret = matches(key, cntntInfo.appSpellName);
		}
		
		return ret;
		
	}
	
	static class MiniDict {
		HashMap<String, String> dict;
		MiniDict() {
			dict = new HashMap<String, String>();
			dict.put("旅行","LVXING");
			dict.put("无","WU");
		}
		
		public String convert(String str) {
			String ret = str;
			Set<Map.Entry<String, String>> entrySet = dict.entrySet();
			for (Map.Entry<String, String> entry : entrySet) {
				// replaceAll treats each key as a regex, and HashMap order is unspecified.
				// Overlapping entries would therefore make the result depend on iteration order.
				ret = ret.replaceAll(entry.getKey(), entry.getValue());
			}
			
			return ret;
		}
		
	}
	
	
	public static void  clear(){
		sEscapes = null;
		sMiniDict = null;
	}
}
