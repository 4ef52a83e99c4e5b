/*
 * The rules the app search matches by: HanziToPinyin's tokens, and FuzzyMatcher's keys against an
 * app's spelling (Latin letters and pinyin, in order, any case, full syllables or initials) or,
 * for keys with Chinese characters, against the title itself.
 */
package com.obtatec.launcher.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PinyinMatchTest {
    @Before
    public void setUp() {
        // A search screen closed in an earlier test cleared the matcher's tables (clear).
        FuzzyMatcher.init();
    }

    static boolean matches(String key, String title) {
        FuzzyMatcher.MatcherInfo app = new FuzzyMatcher.MatcherInfo();
        app.appTitle = title;
        app.appSpellName = FuzzyMatcher.getPinyin(title);
        return FuzzyMatcher.matches(FuzzyMatcher.getKeyInfo(key), app);
    }

    @Test
    public void tokensSplitLatinRunsAndGiveEachHanziItsPinyin() {
        ArrayList<String> tokens = new ArrayList<String>();
        for (HanziToPinyin.Token t : HanziToPinyin.getInstance().get("QQ音乐 2 女")) {
            tokens.add(t.type + ":" + t.source + ">" + t.target);
        }
        // ü is spelled V; whitespace only ends a run.
        assertEquals("[1:QQ>QQ, 2:音>YIN, 2:乐>LE, 1:2>2, 2:女>NV]", tokens.toString());
        assertEquals("QQYINLE2NV", FuzzyMatcher.getPinyin("QQ音乐 2 女"));
    }

    @Test
    public void latinKeyMatchesLettersInOrderInAnyCase() {
        assertTrue(matches("cal", "Calendar"));
        assertTrue(matches("CLDR", "Calendar"));
        assertFalse(matches("rdlc", "Calendar"));
        assertFalse(matches("calx", "Calendar"));
        // Regex characters in the key are matched as themselves.
        assertTrue(matches("o?", "Who?"));
    }

    @Test
    public void pinyinKeyMatchesFullSyllablesOrInitials() {
        assertTrue(matches("jisuanqi", "计算器"));
        assertTrue(matches("JiSuan", "计算器"));
        assertTrue(matches("jsq", "计算器"));
        assertTrue(matches("qqyl", "QQ音乐"));
        assertFalse(matches("jqs", "计算器"));
        assertFalse(matches("jisuanji", "计算器"));
    }

    @Test
    public void hanziKeyMatchesOnlyAContiguousRunOfTheTitle() {
        assertTrue(matches("计算", "计算器"));
        assertTrue(matches("计 算", "计算器"));
        assertFalse(matches("计器", "计算器"));
        // Not through the spelling: 记 is also JI.
        assertFalse(matches("记算", "计算器"));
    }

    @Test
    public void regexCharactersInTheKeyAreLiteral() {
        assertTrue(matches("c++", "C++ Notes"));
        assertFalse(matches("a.c", "abc"));
        assertFalse(matches("(", "Calendar"));
        assertTrue(matches("(", "Maps (beta)"));
    }

    @Test
    public void blankOrNullKeyMatchesNothing() {
        assertFalse(matches("  ", "Calendar"));
        assertTrue(FuzzyMatcher.getKeyInfo(" \n").isBlank);
        assertFalse(matches(null, "Calendar"));
    }
}
